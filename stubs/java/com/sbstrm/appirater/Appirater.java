// Stand-in for the Appirater rating prompt (the library is not served): counts launches and days
// since the first one in the SharedPreferences file "apprater" and, once both reach their
// thresholds, asks the player to rate the app, to be reminded later or never to be asked again.
package com.sbstrm.appirater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public final class Appirater {

    private static final String TAG = "Appirater";

    private static final String PREFS_NAME = "apprater";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
    private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private Appirater() {
    }

    /**
     * Counts this launch; the first launch's time is kept in milliseconds. Once the app has been
     * launched LAUNCHES_UNTIL_PROMPT times and DAYS_UNTIL_PROMPT days have passed since the first
     * launch, the prompt is shown on the context when it is an activity (otherwise only counted).
     * After "Rate" or "No, thanks" nothing is counted or asked again.
     */
    public static void appLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }

        long now = System.currentTimeMillis();
        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        prefs.edit()
                .putLong(KEY_LAUNCH_COUNT, launchCount)
                .putLong(KEY_FIRST_LAUNCH, firstLaunch)
                .apply();

        boolean due = launchCount >= LAUNCHES_UNTIL_PROMPT
                && now - firstLaunch >= DAYS_UNTIL_PROMPT * DAY_MILLIS;
        if (due && context instanceof Activity && !((Activity) context).isFinishing()) {
            showRateDialog((Activity) context, prefs);
        }
    }

    private static void showRateDialog(Activity activity, SharedPreferences prefs) {
        CharSequence label = activity.getPackageManager()
                .getApplicationLabel(activity.getApplicationInfo());

        new AlertDialog.Builder(activity)
                .setTitle("Rate " + label)
                .setMessage("If you enjoy playing " + label + ", would you mind taking a moment to "
                        + "rate it? Thanks for your support!")
                .setPositiveButton("Rate", (dialog, which) -> rate(activity, prefs))
                .setNeutralButton("Remind me later", (dialog, which) -> remindLater(prefs))
                .setNegativeButton("No, thanks", (dialog, which) -> neverAskAgain(prefs, "declined"))
                // Closing the dialog without a choice counts as "later".
                .setOnCancelListener(dialog -> remindLater(prefs))
                .show();
        Log.d(TAG, "rating prompt shown");
    }

    private static void rate(Activity activity, SharedPreferences prefs) {
        neverAskAgain(prefs, "rated");
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "no store app to open the rating page");
        }
    }

    /**
     * Starts the counting again from this moment.
     */
    private static void remindLater(SharedPreferences prefs) {
        prefs.edit()
                .putLong(KEY_LAUNCH_COUNT, 0)
                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
                .apply();
        Log.d(TAG, "rating prompt: remind later");
    }

    private static void neverAskAgain(SharedPreferences prefs, String choice) {
        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
        Log.d(TAG, "rating prompt: " + choice);
    }
}
