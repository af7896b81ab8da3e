package com.valleto.slotbonanza.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.valleto.slotbonanza.R;
import com.onesignal.OSMutableNotification;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

/**
 * Handling of custom notification layouts
 * based on data provided in the notification 'additionalData' object
 */
public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {

    private static final String TAG = "NotifServiceExt";

    // true by default; updated by the extender depending on whether customizations were applied
    private boolean shouldCustomizeNotification = true;

    /**
     * The extender only stores its result in the field. complete() shows the mutable copy while
     * the field is true and the untouched original while it is false. The field starts true for
     * each push, so one push left uncustomized does not stop the extender for later ones.
     */
    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event) {
        shouldCustomizeNotification = true;
        OSNotification notification = event.getNotification();
        OSMutableNotification mutableNotification = notification.mutableCopy();

        // The extender must return the builder it was given, since that builder produces the
        // displayed notification.
        mutableNotification.setExtender(builder -> {
            Log.d(TAG, "Setting OneSignal notification extender! (preparation for additional data handling and layout customization)");

            // additional data handling and layout customization
            shouldCustomizeNotification = handleAdditionalData(notification, builder, context);
            return builder;
        });

        // customize notification only if necessary
        event.complete(shouldCustomizeNotification ? mutableNotification : notification);
    }

    /**
     * Handling of additionalData
     * @param notification The notification with additionalData
     * @param builder Customization builder
     *
     * @return true if it needs to show a customized or expanded view
     */
    public static boolean handleAdditionalData(OSNotification notification,
                                               NotificationCompat.Builder builder,
                                               Context context) {

        // Returns false and leaves the builder untouched when additionalData is absent,
        // small_image is empty, or its download fails; every later key is optional.
        JSONObject additionalData = notification.getAdditionalData();
        String body = notification.getBody();

        if (additionalData == null) {
            Log.d(TAG, "additionalData was not provided, aborting layout customization");
            return false;
        }

        String smallImage = additionalData.optString("small_image", ""); // background image of the collapsed view
        if (smallImage.isEmpty()) {
            Log.d(TAG, "small_image (collapsed bg) was not provided, aborting layout customization");
            return false;
        }

        // Downloads on the calling thread. Only this image gates the whole customization.
        Bitmap collapsedBgImage = getBitmapFromURL(smallImage);
        if (collapsedBgImage == null) {
            Log.d(TAG, "small_image (collapsed bg) was provided, but could not be downloaded, aborting customization");
            return false;
        }

        String bigImage = additionalData.optString("big_image", ""); // image of the expanded view
        // A missing or failed big_image only drops the expanded view; the empty default makes
        // getBitmapFromURL return null without any network call.
        Bitmap expandedImage = getBitmapFromURL(bigImage);

        int coins = additionalData.optInt("coins", 0);

        // Only the exact value 1 turns a flag on; a missing key or any other number means off.
        boolean showText = (additionalData.optInt("show_text", 0) == 1);
        boolean showExpandedOnly = (additionalData.optInt("show_only_expanded", 0) == 1);

        String collapseId = notification.getCollapseId();

        /**
         * Customizing collapsed view
         */
        RemoteViews collapsedView = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed_layout);
        collapsedView.setImageViewBitmap(R.id.image_view_collapsed, collapsedBgImage);

        Bitmap iconBitmap = null;
        Log.d(TAG, "Fetching app icon");
        Drawable icon = Tools.getApplicationIcon(context);
        if (icon != null) {
            iconBitmap = getBitmapFromDrawable(icon);
            // DENSITY_NONE keeps the icon at its pixel size instead of rescaling it for screen
            // density.
            iconBitmap.setDensity(Bitmap.DENSITY_NONE);
            collapsedView.setImageViewBitmap(R.id.image_view_appicon, iconBitmap);
        }

        // notification text (title and body) customization
        if (showText) {
            Log.d(TAG, "showing text on top of the collapsed image");
            String title = notification.getTitle();

            // setting text (it will show on top of the collapsed bg image)
            collapsedView.setTextViewText(R.id.bgimage_notif_title, title);
            collapsedView.setTextViewText(R.id.bgimage_notif_body, body);
        }
        else { // if show_text is set to 0
            Log.d("CustomNotifLayout", "Collapsed view with bg image only");
            collapsedView.setTextViewText(R.id.bgimage_notif_title, "");
            collapsedView.setTextViewText(R.id.bgimage_notif_body, "");
        }

        Log.d(TAG, "Setting custom collapsed view");
        // The same view goes to both setContent and setCustomContentView, so the older and the
        // newer builder paths get the collapsed layout.
        builder.setContent(collapsedView)
                .setCustomContentView(collapsedView);

        /**
         * Adding expanded (big version) view
         */
        if (expandedImage != null) {
            RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_expanded_layout);
            expandedView.setImageViewBitmap(R.id.image_view_expanded, expandedImage);

            // Add app icon to the bottom
            if (iconBitmap != null) {
                expandedView.setImageViewBitmap(R.id.image_view_expanded_appicon, iconBitmap);
            }

            // show_only_expanded takes effect only on Android 9 (P) and up, where the expanded
            // layout replaces the collapsed one. On older versions, or with the flag off, it
            // becomes the big view.
            if (showExpandedOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Log.d(TAG, "Setting custom collapsed view as the expanded view");
                builder.setContent(expandedView)
                        .setCustomContentView(expandedView);
            }
            else { // default
                builder.setCustomBigContentView(expandedView);
            }
        }

        // random group key for each notification
        Log.d(TAG, "notificationCollapseId: " + collapseId);
        // nextInt(1000) yields 0 to 999, for example "GROUP_417". Two notifications share a group
        // only when they draw the same number.
        Random random = new Random();
        String groupKey = "GROUP_" + random.nextInt(1000);
        builder.setGroup(groupKey);

        // clear any style so only the custom views are used
        builder.setStyle(null);

        return true;
    }

    /**
     * Converts a Drawable to a Bitmap, so it can be used on an image view
     * @param drawable the Drawable that you want to convert to a Bitmap
     *
     * @return Bitmap with the data from the drawable file
     */
    private static Bitmap getBitmapFromDrawable(Drawable drawable) {
        // Uses the drawable's intrinsic size. A drawable without one reports -1, and createBitmap
        // throws for sizes of zero or less.
        Bitmap bmp = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * Transform URL to Bitmap
     * @param src URL to the Bitmap image
     * @return Decoded URL image as a Bitmap
     */
    private static Bitmap getBitmapFromURL(String src) {
        String trimmedSrc; // raw URL can have white spaces
        if (src != null) {
            trimmedSrc = src.trim();
        }
        else {
            return null;
        }

        // Only http and https URLs are fetched; an empty string or any other scheme returns null.
        if (!trimmedSrc.startsWith("http://") && !trimmedSrc.startsWith("https://")) {
            return null;
        }

        // Catching Throwable turns any failure, including out-of-memory while decoding, into null.
        // decodeStream also yields null for data it cannot decode.
        try {
            URL url = new URL(src);
            try (InputStream in = url.openConnection().getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Throwable e) {
            Log.e(TAG, "error: could not download image: " + src);
            return null;
        }
    }
}
