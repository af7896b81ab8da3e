// Stand-in for ShortcutBadger as bundled in the OneSignal SDK: the badge belongs to the device's
// launcher, so this keeps the count the app last gave it.
package com.onesignal.shortcutbadger;

import android.content.Context;
import android.util.Log;

public final class ShortcutBadger {

    private static int count;

    private ShortcutBadger() {
    }

    public static void applyCount(Context context, int badgeCount) {
        count = badgeCount;
        Log.d("ShortcutBadger", "Badge of " + context.getPackageName() + " set to " + badgeCount);
    }

    // For tests: the count the launcher badge shows.
    public static int getCount() {
        return count;
    }
}
