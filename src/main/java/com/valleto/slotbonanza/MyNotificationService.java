/*
 * Shows a notification when this broadcast arrives and opens the game when the user taps it.
 * onReceive fills a custom collapsed layout with the app icon, which getBitmapFromDrawable draws
 * into a bitmap. It uses the "activityRunning" extra to pick the Amazon activity or the standard
 * one as the tap target. It then posts to DEFAULT_CHANNEL under id 0, so a new notification
 * replaces the one already shown. On Android O and later that channel must be registered through
 * createNotificationChannel before posting.
 */
package com.valleto.slotbonanza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.valleto.slotbonanza.utils.Tools;

public class MyNotificationService extends BroadcastReceiver {
    private static final String CHANNEL_ID = "DEFAULT_CHANNEL";
    private static final String CHANNEL_NAME = "SLOT_BONANZA";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same RemoteViews is passed to both setCustomContentView and setContent, so the
        // custom layout is used as the collapsed view.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed_hourly_collect_layout);
        Drawable appIcon = Tools.getApplicationIcon(context);
        if (appIcon != null) {
            Bitmap iconBitmap = getBitmapFromDrawable(appIcon);
            // With DENSITY_NONE the icon bitmap is not rescaled for screen density when the layout
            // shows it.
            iconBitmap.setDensity(Bitmap.DENSITY_NONE);
            views.setImageViewBitmap(R.id.image_view_appicon, iconBitmap);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_onesignal_large_icon_default))
                .setCustomContentView(views).setContent(views)
                .setDefaults(NotificationCompat.DEFAULT_SOUND).setVibrate(null)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
        // Only the exact value "AMAZON" selects the Amazon activity; any other value, including a
        // missing extra, opens SlotBonanzaActivity.
        String activityType = intent.getExtras().getString("activityRunning");
        Log.d("MyNotificationService", "got notification for activity of type: '" + activityType + "'");
        Intent activityToLaunch;
        if ("AMAZON".equals(activityType)) {
            activityToLaunch = new Intent(context, SlotBonanzaAmazonActivity.class);
        } else {
            activityToLaunch = new Intent(context, SlotBonanzaActivity.class);
        }
        // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TOP with
        // SINGLE_TOP brings an existing instance forward instead of adding another copy.
        activityToLaunch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and replaces its
        // target intent; Android 12 and later require a mutability flag, which IMMUTABLE provides.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, activityToLaunch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = builder.build();
        // The legacy contentView field can be null on the built notification, so the icon swap
        // only runs when it exists.
        if (notif.contentView != null) {
            notif.contentView.setImageViewResource(android.R.id.icon, R.drawable.ic_onesignal_large_icon_default);
        }
        // A fixed id of 0 means each broadcast replaces the previous notification rather than
        // stacking a new one.
        notificationManager.notify(0, notif);
    }

    /**
     * Channels exist only from API 26, so older devices skip this. Registering a channel that
     * already exists with the same values changes nothing, so repeat calls are harmless.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelFactory.create(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    
    /**
     * Draws the drawable into an ARGB_8888 bitmap at its intrinsic size. createBitmap rejects zero
     * or negative sizes, and drawables with no intrinsic size report -1, so the drawable must have
     * a real width and height.
     */
    private static Bitmap getBitmapFromDrawable(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Without bounds the drawable would draw at zero size; matching the canvas makes it fill
        // the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }
}
