/*
 * Builds a NotificationChannel from an id, a display name and an importance level, passing them
 * straight to the constructor.
 */
package com.valleto.slotbonanza;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    public static NotificationChannel create(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }
}
