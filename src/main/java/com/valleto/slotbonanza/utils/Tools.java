/*
 * Static glue between the Cocos2d-x native game and Android. It finds the running store build's
 * activity and stores it in shared static fields, then uses it to show styled dialogs and toasts,
 * set a local notification alarm, open web pages, route purchases, copy, unzip and delete files,
 * and restore preferences from an XML backup. Most entry points first call getInstance, which
 * refreshes instance and context from activityRunning, so activityRunning must be set before the
 * first such call. Any work that touches views or starts activities is posted through
 * runOnUiThread. Results go back to native code through the native methods, and many of those
 * calls are posted the same way.
 */
package com.valleto.slotbonanza.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valleto.slotbonanza.AssyncUnzip;
import com.valleto.slotbonanza.MyNotificationService;
import com.valleto.slotbonanza.R;
import com.valleto.slotbonanza.SlotBonanzaActivity;
import com.valleto.slotbonanza.SlotBonanzaAmazonActivity;
import com.valleto.slotbonanza.WebWindow;
import com.onesignal.shortcutbadger.ShortcutBadger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every field and method is static, so all callers share one instance, context, badge count, alarm
 * manager and dialog flag for the life of the process.
 */
@SuppressLint("ApplySharedPref")
@SuppressWarnings("CanBeFinal")
public class Tools {

    /**
     * Request code given to startActivityForResult for the all-files-access settings screen, so
     * the activity's result handler can tell that result apart.
     */
    static final int APP_STORAGE_ACCESS_REQUEST_CODE = 501;

    /**
     * Values compared against activityRunning; GOOGLE holds "ANDROID", so compare by these
     * constants rather than by their names.
     */
    public static final String AMAZON = "AMAZON";
    public static final String GOOGLE = "ANDROID";
    private static final String TAG = "TOOLS";
    /**
     * Name of the SharedPreferences file read and restored here; it is also the base name of the
     * backup XML file and of the hand-built prefs file path.
     */
    private static final String PREFS_NAME = "Cocos2dxPrefsFile";
    /**
     * Categories already given to unzip. An entry is added before the unzip task starts, so a
     * second call for the same category returns at once in this process, whatever the first call's
     * outcome.
     */
    public static ArrayList<String> alreadyUnzippedThemes = new ArrayList<>();
    /**
     * Application context and current activity, both filled by getInstance; they stay null until
     * its first successful run.
     */
    private static Context context;
    private static Cocos2dxActivity instance;
    /**
     * Badge value last set or changed; it is updated even when context is null and nothing reaches
     * the launcher, and decrementing does not stop at zero.
     */
    private static int totalBadgeCount;
    private static AlarmManager alarmManager;
    /**
     * Last tournament-exit dialog created, kept so dismissExitTournamentDialog can close it from
     * another call.
     */
    private static AlertDialog exitTournamentDialog;
    /**
     * Passing this value to programNotification cancels the pending alarm without setting a new
     * one.
     */
    private static final int CANCELL_ALL_NOTIFICATIONS = 0;
    /**
     * True while the storage-permission dialog is up; it is cleared only by that dialog's single
     * button, because the dialog cannot be cancelled.
     */
    private static boolean showingRequest = false;

    /**
     * Either "ANDROID" or "AMAZON", assigned outside this class. It chooses which activity
     * singleton getInstance reads and which activity purchaseItem calls.
     */
    public static String activityRunning;

    /*
        Get the instance of the current activity.
     */
    public static void getInstance() {
        // The two checks are independent: when activityRunning matches neither value, instance
        // keeps its previous value. A null activity is only logged, so the context lookup below
        // needs a non-null instance to succeed.
        if (activityRunning.equals(GOOGLE)) {
            instance = SlotBonanzaActivity.getInstance();
            if (instance == null) {
                Log.e(TAG, "SlotBonanzaActivity instance is null");
            }
        }
        if (activityRunning.equals(AMAZON)) {
            instance = SlotBonanzaAmazonActivity.getInstance();
            if (instance == null) {
                Log.e(TAG, "SlotBonanzaAmazonActivity instance is null");
            }
        }
        // Application context is used for intents, toasts, preferences and system services that do
        // not need the activity itself.
        context = instance.getApplicationContext();
    }

    /**
     * Returns the cached activity without calling getInstance, so it is null until some other
     * method has resolved it.
     */
    public static Activity getActivityInstance() {
        return instance;
    }

    /**
     * Same value as activityRunning, with a debug log line.
     */
    public static String getTypeActivity() {
        Log.d(TAG, activityRunning);
        return activityRunning;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Same value as getTypeActivity, without logging.
     */
    public static String getPlatform() {
        return activityRunning;
    }

    /*
     *  === Local Notifications ===
     *   Cancels any scheduled notification alarm and, unless in_seconds is 0,
     *   schedules a new one in_seconds from now.
     */
    @SuppressWarnings("SameParameterValue")
    public static void programNotification(int in_seconds) {
        Log.d(TAG, "programNotification - seconds: " + in_seconds);
        getInstance();

        // The manager is kept in a static field, although each call fetches it again before use.
        alarmManager = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);

        // Explicit intent for the MyNotificationService broadcast receiver; the channel is created
        // before scheduling so the receiver has a channel to post to.
        Intent intent = new Intent(context, MyNotificationService.class);

        // Create notification channel
        MyNotificationService.createNotificationChannel(context);

        intent.putExtra("activityRunning", activityRunning);
        // Same context, request code 0 and the same explicit intent on every call, so this
        // PendingIntent matches the one from any earlier call. Extras are ignored when intents are
        // matched, so the cancel below removes the previously set alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);

        try {
            // Cancelling first keeps at most one alarm pending: a new call replaces the old
            // trigger time instead of adding a second one.
            alarmManager.cancel(pendingIntent);
            Log.d(TAG, "AlarmManager was successfully canceled. ");
        } catch (Exception e) {
            Log.e(TAG, "AlarmManager was not canceled. " + e.toString());
        }

        // Example: in_seconds 3600 sets the trigger at now plus 3,600,000 ms. The 1000L literal
        // makes the product a long, so large second counts cannot overflow int. RTC_WAKEUP wakes
        // the device when the alarm is due.
        if (in_seconds != CANCELL_ALL_NOTIFICATIONS) {
            try {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000L * in_seconds), pendingIntent);
                Log.d(TAG, "AlarmManager was successfully programed. ");
            } catch (Exception e) {
                Log.e(TAG, "AlarmManager was not programed. ");
            }
        }

    }

    /**
     * Logs the value returned by getAvailableMemory, in mebibytes.
     */
    public static void showAvailableMemory() {
        Log.d(TAG, "Available RAM in Megs -> " + getAvailableMemory());
    }

    /**
     * availMem is in bytes; dividing by 1048576 (1024 × 1024) truncates to whole MiB. For example,
     * 1,610,612,736 bytes gives 1536.
     */
    public static long getAvailableMemory() {
        getInstance();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem / 1048576L;
    }

    /**
     * Returns the system's own low-memory flag from the same MemoryInfo query, not a threshold
     * computed here.
     */
    public static boolean isLowMemory() {
        getInstance();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.lowMemory;
    }

    /**
     * The base URL is the last value the game stored under lastBaseApiUrlGlobalValue, or the
     * built-in default. The query carries both ids, the version name from getVersionName and the
     * log file name, and the page opens in the in-app WebWindow.
     */
    public static void showFeedbackScreen(String in_identification, String in_facebookID, String logFileName) {
        getInstance();

        Log.d(TAG, "Identification = " + in_identification + " FaceBook ID = " + in_facebookID);
        String base_url = Cocos2dxHelper.getStringForKey("lastBaseApiUrlGlobalValue", "https://www.game.example/mobile/");

        openURLActivityBrowser(base_url + "feedbackform.php?deviceid=" + in_identification + "&fbid=" + in_facebookID
                + "&appversion=" + getVersionName() + "&logfilename=" + logFileName);
    }

    /**
     * Opens a fixed policy page in the in-app WebWindow, not in the system browser.
     */
    public static void showPrivacyPolicyScreen() {
        getInstance();
        Log.d(TAG, "showPrivacyPolicyScreen");
        String base_url = "https://s3.amazonaws.com/app-privacy-policy/globalpolicy/policy.html";
        openURLActivityBrowser(base_url);
    }

    /**
     * Uses getActivityInstance without refreshing it, so instance must already be set. The market:
     * scheme is tried first. If no app handles it, ActivityNotFoundException picks a store web
     * page by device manufacturer, and that second startActivity is not guarded.
     */
    public static void openPlayStore() {
        String id = getActivityInstance().getPackageName();
        try {
            Log.d("openPlayStore()", "Attempting to open play store using market app");
            getActivityInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException anfe) {
            Log.d("openPlayStore()", "Market app could not be found");
            if (Build.MANUFACTURER.equals("Amazon")) {
                Log.d("TopenPlayStore()", "Opening play store using webview for amazon");
                getActivityInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=" + id)));
            } else {
                Log.d("TopenPlayStore()", "Opening play store using webview for android");
                getActivityInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
            }
        }
    }

    /**
     * Same flow as showFeedbackScreen, but it opens the VIP feedback form.
     */
    public static void showVipFeedbackScreen(String in_identification, String in_facebookID, String logFileName) {
        getInstance();

        Log.d(TAG, "Identification = " + in_identification + " FaceBook ID = " + in_facebookID);
        String base_url = Cocos2dxHelper.getStringForKey("lastBaseApiUrlGlobalValue", "https://www.game.example/mobile/");

        openURLActivityBrowser(base_url + "feedbackformvip.php?deviceid=" + in_identification + "&fbid=" + in_facebookID
                + "&appversion=" + getVersionName() + "&logfilename=" + logFileName);
    }

    /**
     * The intent starts WebWindow and passes the page in a Bundle under the key "url". It is
     * posted to the UI thread because callers may be on the native game thread.
     */
    public static void openURLActivityBrowser(final String url) {
        getInstance();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, WebWindow.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                intent.putExtras(bundle);
                instance.startActivity(intent);
            }
        });
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it, usually the system browser, rather
     * than WebWindow.
     */
    public static void openURLDefaultBrowser(final String url) {
        getInstance();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                instance.startActivity(intent);
            }
        });
    }

    /**
     * Displays a modal dialog allowing user to enable full storage permission.
     */
    public static void onShowRequestStorageManagerDialog(Activity activity) {
        // Repeated calls while the dialog is up return here, so requests from several places do
        // not stack dialogs.
        if (showingRequest) return;
        showingRequest = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Storage Permission")
                .setMessage("Slot Bonanza needs to access your storage for backup and restore the game's data.")
                .setIcon(getApplicationIcon(activity))
                .setCancelable(false)
                .setNeutralButton("Grant permission", (dialog, which) -> {
                    try {
                        // The package-specific settings screen is tried first so the result comes
                        // back with APP_STORAGE_ACCESS_REQUEST_CODE. If it cannot be launched, the
                        // general all-files-access list opens with no result callback.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:com.valleto.slotbonanza"));
                        activity.startActivityForResult(intent, APP_STORAGE_ACCESS_REQUEST_CODE);
                    } catch (Exception ex) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        activity.startActivity(intent);
                    }
                    showingRequest = false;
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The window is styled after show, once it is attached.
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.getWindow().setDimAmount(0.5f);
        changeDialogBackground(dialog, R.drawable.custom_dialog_background);

        int alphaColor = Color.parseColor("#2ac5b3");


        // AlertDialog buttons exist only after show, which is why the colour is set after the
        // dialog appears.
        Button btnAccept = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        btnAccept.setTextColor(alphaColor);

    }

    public static void showRequestStorageManagerDialog() {
        // Before Android 11 (API R) the all-files permission does not exist, and once it is
        // granted there is nothing to ask, so nothing is shown in either case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
            return;
        }

        getInstance();
        // getInstance runs again inside the runnable, so the dialog attaches to whichever activity
        // is current when the UI thread runs it.
        instance.runOnUiThread(() -> {
            getInstance();
            onShowRequestStorageManagerDialog(instance);
        });
    }

    /**
     * Lets other code check whether the storage-permission dialog is still waiting for its button.
     */
    public static boolean isShowingRequest() {
        return showingRequest;
    }

    /**
     * Confirms leaving the game. Exit records the choice and calls nativeClose; "No way!" only
     * plays the close sound. The dialog stays cancelable, so a back press or outside tap dismisses
     * it with no sound and no native call.
     */
    public static void showBackDialog() {

        getInstance();

        instance.runOnUiThread(() -> {
            getInstance();

            AlertDialog.Builder builder = new AlertDialog.Builder(instance);
            builder.setTitle("Exiting Slot Bonanza").setMessage("Are you sure you want to exit?")
                    .setIcon(getApplicationIcon(context))
                    .setPositiveButton("Exit",
                            (dialog, which) -> instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag is stored before nativeClose so it is saved while
                                    // the game is still running.
                                    Cocos2dxHelper.setBoolForKey("didExitThroughBackDialog", true);
                                    nativeClose();
                                }
                            })).setNegativeButton("No way!",
                    (dialog, which) -> {
                        getInstance();
                        instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playEffect("Sound/AllSound/dialog_close.mp3");
                            }
                        });
                    }
            );
            // The same create, show, position, dim and background sequence is shared by the styled
            // dialogs below.
            AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            dialog.getWindow().setDimAmount(0.5f);
            changeDialogBackground(dialog, R.drawable.custom_dialog_background);

            int alphaColor = Color.parseColor("#2ac5b3");
            int alphaColor2 = Color.parseColor("#fe6f6b");

            // Exit and "No way!" get different text colours, applied only after show because the
            // buttons do not exist before that.
            Button btnAccept = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnAccept.setTextColor(alphaColor2);

            Button btnCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnCancel.setTextColor(alphaColor);

            playEffect("Sound/AllSound/dialog_open.mp3");

        });
    }

    /**
     * Styled one-button message box. OK only plays the close sound; nothing is reported to native
     * code.
     */
    public static void displayMessage(final String title, final String message) {
        getInstance();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance();
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                builder.setTitle(title).
                        setMessage(message).
                        setIcon(getApplicationIcon(context)).
                        setNeutralButton("OK",
                                (dialog, which) -> {
                                    getInstance();
                                    instance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            playEffect("Sound/AllSound/dialog_close.mp3");
                                        }
                                    });
                                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                dialog.getWindow().setDimAmount(0.5f);
                changeDialogBackground(dialog, R.drawable.custom_dialog_background);

                int alphaColor = Color.parseColor("#2ac5b3");
                Button btnCancel = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                btnCancel.setTextColor(alphaColor);

                playEffect("Sound/AllSound/dialog_open.mp3");
            }
        });
    }

    /**
     * The choice goes to native code as true (exit) or false (cancel). The dialog is cancelable by
     * default, so dismissing it without a button sends no result at all.
     */
    public static void showExitTournamentDialog() {
        getInstance();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                builder.setTitle("Exiting Tournament").
                        setMessage("You will lose your score if you exit the tournament. Are you sure that you want to exit?");
                builder.setPositiveButton("Exit Tournament", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Exit Tournament Dialog - True ");
                                saveExitTournamentResult(true);
                            }
                        });
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Exit Tournament Dialog - False ");
                                saveExitTournamentResult(false);
                            }
                        });
                    }
                });
                // Stored so dismissExitTournamentDialog can close it; each call replaces the
                // reference with the newest dialog.
                exitTournamentDialog = builder.create();
                exitTournamentDialog.show();
            }
        });
    }

    /**
     * Does nothing when no tournament dialog has been created yet.
     */
    public static void dismissExitTournamentDialog() {
        if (exitTournamentDialog != null)
            exitTournamentDialog.dismiss();
    }

    /**
     * Native receiver for the tournament-exit choice.
     */
    private static native void saveExitTournamentResult(boolean isOk);

    /**
     * Blocking notice: setCancelable(false) together with the empty cancel listener leaves RESTART
     * as the only way to close it.
     */
    public static void showUserDataRestoreDialog() {
        getInstance();

        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance();
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                builder.setCancelable(false);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // do nothing
                    }
                });

                builder.setTitle("Server update").
                        setMessage("Slot Bonanza's server has completed an update.\nPlease restart to continue.").
                        setIcon(getApplicationIcon(context)).
                        setNeutralButton("RESTART", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The restart itself is handled by native code through
                                // onDataRestoreDialogConfirmed; this side only reports the click.
                                onDataRestoreDialogConfirmed();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                dialog.getWindow().setDimAmount(0.5f);
                Tools.changeDialogBackground(dialog, R.drawable.custom_dialog_background);

                int alphaColor = Color.parseColor("#2ac5b3");
                Button btnCancel = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                btnCancel.setTextColor(alphaColor);

                playEffect("Sound/AllSound/dialog_open.mp3");
            }
        });
    }

    /**
     * Debug confirmation before wiping all app data. The toast is posted first, because the shell
     * command clears the package and ends its process.
     */
    public static void onDebugClearAppData() {
        getInstance();

        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(instance);

                builder.setTitle("Clear Application's data").
                        setMessage("All of this application's data will be deleted permanently.\nThis includes all files, settings, accounts, databases etc.").
                        setIcon(getApplicationIcon(context)).
                        setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            playEffect("Sound/AllSound/dialog_close.mp3");
                                            Log.d(TAG, "Debug menu's clear app data has been confirmed!");
                                            showToast("Clearing data...");
                                            // "pm clear" removes all of the package's data and
                                            // stops its process. A failure to start the command is
                                            // caught and only printed.
                                            Runtime.getRuntime().exec("pm clear com.valleto.slotbonanza");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                dialog.getWindow().setDimAmount(0.5f);
                Tools.changeDialogBackground(dialog, R.drawable.custom_dialog_background);

                Tools.playEffect("Sound/AllSound/dialog_open.mp3");

                int alphaColor = Color.parseColor("#2ac5b3");
                int alphaColor2 = Color.parseColor("#fe6f6b");

                Button btnAccept = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnAccept.setTextColor(alphaColor2);

                Button btnCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnCancel.setTextColor(alphaColor);
            }
        });
    }

    /**
     * Plain unstyled dialog with no sound; OK just closes it.
     */
    public static void showInfoDialog(final String title, final String message) {
        getInstance();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                builder.setTitle(title).setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Shortcut for a long toast.
     */
    public static void showToast(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    /**
     * The toast is posted to the UI thread and uses the application context, so callers on other
     * threads can use it.
     */
    @SuppressWarnings("SameParameterValue")
    public static void showToast(final String message, final int length) {
        getInstance();

        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, length).show();
            }
        });
    }

    /**
     * Unstyled two-button dialog; pressing either button closes it and reports nothing back.
     */
    public static void showUpdateAvailableDialog(final String title, final String message) {
        getInstance();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                builder.setTitle(title).setMessage(message);
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * The count is stored even when context is null, so getBadgeCount and later increments start
     * from it; the launcher badge is only updated once context is set.
     */
    public static void setBadgeNumber(int count) {
        totalBadgeCount = count;
        if (context != null) {
            ShortcutBadger.applyCount(context, count);
        }
    }

    /**
     * Example: after setBadgeNumber(3), this stores 4 and applies 4 to the launcher badge.
     */
    public static void incrementBadgeNumber() {
        ++totalBadgeCount;
        if (context != null) {
            ShortcutBadger.applyCount(context, totalBadgeCount);
        }
    }

    /**
     * Works the same way as incrementBadgeNumber in the other direction; the result is applied as
     * is.
     */
    public static void decrementBadgeNumber() {
        --totalBadgeCount;
        if (context != null) {
            ShortcutBadger.applyCount(context, totalBadgeCount);
        }
    }

    public static int getBadgeCount() {
        return totalBadgeCount;
    }

    /**
     * VIP e-mail prompt that cannot be cancelled. OK sends the typed text and Cancel sends the
     * literal "cancel-pressed". Both pass mode back unchanged so native code knows which flow
     * asked.
     */
    public static void showEmailDialog(final int mode) {
        getInstance();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(instance);

                final EditText edt = new EditText(instance);

                //set maximum number of lines the user can enter
                edt.setMaxLines(1);

                //set hint for display in which the user enters data
                edt.setHint("Enter email");

                //set the input mode to text
                edt.setInputType(InputType.TYPE_CLASS_TEXT);

                //set padding to account for drawable padding, so that spacing between
                //text and line does not look out of place
                edt.setPadding(30, 20, 30, 20);

                //set background to avoid ugly underline drawable used by default
                edt.setBackgroundResource(R.drawable.custom_edit_text_field_background);

                builder.setCancelable(false).
                        setView(edt).
                        setTitle("VIP Registration").
                        setIcon(getApplicationIcon(context)).
                        setPositiveButton("Ok",
                                (dialog, which) -> instance.runOnUiThread(() -> {
                                    playEffect("Sound/AllSound/dialog_close.mp3");
                                    // The text is read when OK is pressed and forwarded as typed,
                                    // which can be an empty string; no format check happens here.
                                    emailCallback(edt.getText().toString(), mode);
                                })
                        ).setNegativeButton("Cancel",
                        (dialog, which) -> instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playEffect("Sound/AllSound/dialog_close.mp3");
                                emailCallback("cancel-pressed", mode);
                                // The cancel call runs after the native callback, inside the
                                // posted runnable.
                                dialog.cancel();
                            }
                        }));
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                dialog.getWindow().setDimAmount(0.5f);
                changeDialogBackground(dialog, R.drawable.custom_dialog_background);
                playEffect("Sound/AllSound/dialog_open.mp3");

                int alphaColor = Color.parseColor("#2ac5b3");
                int alphaColor2 = Color.parseColor("#fe6f6b");

                Button btnAccept = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // On this dialog OK and Cancel take the reverse colours of the exit dialog's
                // buttons.
                btnAccept.setTextColor(alphaColor);

                Button btnCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnCancel.setTextColor(alphaColor2);

            }
        });
    }

    /**
     * Unstyled prompt pre-filled with defaultValue. OK sends the edited text to native code;
     * Cancel closes it without a callback.
     */
    public static void showEditTextServerIPDialog(final String alertMsg, final String defaultValue) {
        getInstance();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);

                final EditText edt = new EditText(instance);
                edt.setText(defaultValue);
                builder.setCancelable(false).
                        setView(edt).
                        setMessage(alertMsg).
                        setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        editTextServerIPCallback(edt.getText().toString());
                                    }
                                });
                            }
                        }).setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing.
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Search box at the bottom right. Native code gets the query on Enter and a separate dismiss
     * callback whenever the dialog closes.
     */
    public static void showEditTextSearchStageDialog(final String alertMsg, final String defaultValue) {

        getInstance();

        instance.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(instance);

            final EditText edt = new EditText(instance);

            edt.setText(defaultValue);

            edt.setHint("Enter stage contains query");

            edt.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);

            //sets the IME action to "go"
            edt.setImeOptions(EditorInfo.IME_ACTION_GO);

            //sets max number of lines to one
            edt.setMaxLines(1);

            //set the input mode to text
            edt.setInputType(InputType.TYPE_CLASS_TEXT);

            //set padding to account for drawable padding, so that spacing between
            //text and line does not look out of place
            edt.setPadding(30, 20, 30, 20);

            //set background to avoid ugly underline drawable used by default
            edt.setBackgroundResource(R.drawable.custom_edit_text_field_background);

            builder.setCancelable(true).
                    setView(edt).
                    setIcon(getApplicationIcon(context)).
                    setTitle(alertMsg);
            final AlertDialog dialog = builder.create();

            // sets the on dismiss listener.
            dialog.setOnDismissListener(dialogInterface -> editTextSearchStageOnDismissCallback());

            // The listener only reacts to a key event, not to the IME action code alone.
            edt.setOnEditorActionListener((v, actionId, event) -> {

                // Only a non-null ENTER key-down is handled. IME actions delivered without a
                // KeyEvent return false and are left to default handling. An empty query still
                // closes the dialog but sends no search callback.
                if (
                        event != null
                                && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                ) {

                    //dismiss the search dialog
                    dialog.dismiss();

                    //get the search string
                    String str = v.getText().toString();

                    //if we have a non empty search string
                    if (!str.equals("")) {

                        //show the searching toast
                        showToast("Searching keyword: \"" + str + "\"", Toast.LENGTH_SHORT);

                        //adds a soft button click sound
                        playEffect("Sound/AllSound/dialog_close.mp3");

                        //run the cpp callback
                        instance.runOnUiThread(() -> editTextSearchStageCallback(v.getText().toString()));
                    }

                    //the enter key press is consumed
                    return true;
                }

                //other events are not handled here
                return false;
            });

            // Positioning and dimming happen after show, when the window exists.
            dialog.show();

            // Bottom-right placement with lighter dimming keeps more of the stage list visible
            // behind the box.
            dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            dialog.getWindow().setDimAmount(0.35f);
            changeDialogBackground(dialog, R.drawable.custom_dialog_background);
        });
    }

    /**
     * Debug prompt for a numeric player value named by tag. Enter parses the text and, if it is
     * valid, sends tag and value to native code.
     */
    public static void showEditTextDebugSetPlayerDataDialog(final String alertMsg, final String tag) {
        getInstance();

        instance.runOnUiThread(() -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(instance);

            final EditText edt = new EditText(instance);

            edt.setHint("Enter new value");

            edt.setImeActionLabel("Set value", KeyEvent.KEYCODE_ENTER);

            //sets the IME action to "go"
            edt.setImeOptions(EditorInfo.IME_ACTION_GO);

            //sets max number of lines to one
            edt.setMaxLines(1);

            //set the input mode to number
            edt.setInputType(InputType.TYPE_CLASS_NUMBER);

            //set padding to account for drawable padding, so that spacing between
            //text and line does not look out of place
            edt.setPadding(30, 20, 30, 20);

            //set background to avoid ugly underline drawable used by default
            edt.setBackgroundResource(R.drawable.custom_edit_text_field_background);

            // These fixed layout params are set before setView hands the field to the dialog
            // layout.
            edt.setLayoutParams ( new ViewGroup.LayoutParams (20,30) );

            builder.setCancelable(true).
                    setView(edt).
                    setIcon(getApplicationIcon(context)).
                    setTitle("Set " + tag + " amount");

            final AlertDialog dialog = builder.create();

            edt.setOnEditorActionListener((v, actionId, event) -> {

                // Only a non-null ENTER key-down is handled. The dialog is dismissed before
                // validation, so a rejected value needs a new call to retry.
                if (
                        event != null
                                && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                ) {

                    //dismiss the dialog
                    dialog.dismiss();

                    //get the entered value
                    String str = v.getText().toString();

                    // Assigned exactly once on every path, so value is effectively final and the
                    // lambda below can capture it.
                    long value;

                    //if we have a non empty value
                    if (!str.isEmpty()) {

                        // Text that is not a number, or digits beyond the long range such as 20
                        // nines, throws here and aborts with a toast.
                        try {
                            value = Long.parseLong(str);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showToast("Aborting. Incorrect value entered: \"" + str + "\"");
                            return false;
                        }
                    } else {
                        // An empty field counts as 0, so pressing Enter on nothing sets the value
                        // to zero.
                        value = 0;
                    }

                    // Example: "250" sends (tag, 250) and returns true; "-5" shows the retry toast
                    // and falls through to return false.
                    if (value >= 0) {
                        showToast("Setting " + tag + ": " + value, Toast.LENGTH_SHORT);
                        instance.runOnUiThread(() -> editTextSetPlayerDataCallback(tag, value));
                        playEffect("Sound/AllSound/dialog_close.mp3");
                        return true;
                    } else {
                        showToast("Try again with a positive value");
                    }
                }

                //other events are not handled here
                return false;
            });

            dialog.show();

            // Placed at the top of the screen, unlike the search box at the bottom.
            dialog.getWindow().setGravity(Gravity.TOP);
            dialog.getWindow().setDimAmount(0.35f);
            changeDialogBackground(dialog, R.drawable.custom_dialog_background);
        });
    }

    /**
     * Sets the background now and again in an OnShowListener, so it applies even if the dialog is
     * shown later. This replaces any OnShowListener already set on the dialog.
     */
    public static void changeDialogBackground(AlertDialog alertDialog, int resId) {
        alertDialog.getWindow().getDecorView().setBackgroundResource(resId);

        alertDialog.setOnShowListener(dialog -> {
            View dialogPopup = ((AlertDialog) dialog).getWindow().getDecorView();
            dialogPopup.setBackgroundResource(resId);
        });
    }

    /**
     * Casts instance to the concrete activity type matching activityRunning and forwards all
     * arguments. If activityRunning matches neither value, nothing is bought.
     */
    public static void purchaseItem(String itemId, String saleType, String placement, long coinsPurchase, int gemsPurchase, long blackDiamondsPurchase) {

        getInstance();

        if (activityRunning.equals(GOOGLE)) {
            Log.d("Tools.java", "[Tools purchaseItem] " +
                    String.format("Calling SlotBonanzaActivity activity's purchaseItem - " +
                                    "coinAmount: %d, gemAmount: %d, blackDiamondsAmount: %d",
                            coinsPurchase, gemsPurchase, blackDiamondsPurchase)
            );
            SlotBonanzaActivity s = (SlotBonanzaActivity) instance;
            s.purchaseItem(itemId, saleType, placement, coinsPurchase, gemsPurchase, blackDiamondsPurchase);
        }
        if (activityRunning.equals(AMAZON)) {
            Log.d("Tools.java", "[Tools purchaseItem] " +
                    String.format("Calling SlotBonanzaAmazonActivity activity's purchaseItem - " +
                                    "coinAmount: %d, gemAmount: %d, blackDiamondsAmount: %d",
                            coinsPurchase, gemsPurchase, blackDiamondsPurchase)
            );
            SlotBonanzaAmazonActivity s = (SlotBonanzaAmazonActivity) instance;
            s.purchaseItem(itemId, saleType, placement, coinsPurchase, gemsPurchase, blackDiamondsPurchase);
        }
    }

    /**
     * Returns "empty" if the package lookup fails; otherwise it returns the manifest versionName.
     */
    public static String getVersionName() {
        String version = "empty";
        getInstance();

        PackageManager pm = instance.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(instance.getPackageName(), 0);

            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Does not call getInstance, so it relies on instance from an earlier call; a failed package
     * lookup returns 0.
     */
    public static int getVersionCode() {
        PackageManager pm = instance.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(instance.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Reports free space on the data partition in whole MiB.
     */
    public static long getFreeSpace() {

        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The cast makes the multiplication long. Example: 4096-byte blocks × 2,621,440 free
        // blocks = 10,737,418,240 bytes, which is 10240 after dividing by 1048576.
        long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks(); //get the number of free bytes
        return bytesAvailable / 1048576L;     //returns the no. of free space in MB
    }

    /**
     * Looks up the app's own icon for dialog headers; it returns null if the package lookup fails.
     */
    public static Drawable getApplicationIcon(Context pContext) {

        PackageManager pm = pContext.getPackageManager();
        try {
            ApplicationInfo aInfo = pm.getApplicationInfo(pContext.getPackageName(), 0); // search icon name in Application section
            return pm.getApplicationIcon(aInfo); // extract the icon
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Remembers the category before extraction starts. The AsyncTask-style AssyncUnzip is started
     * on the UI thread and gets all seven strings in parameter order. Errors thrown while starting
     * it are only logged.
     */
    public static void unzip(String from, String to, String category, String writablePath, String
            suffix, String version, String unzipFinishedEvent) throws IOException {
        Log.d(TAG, "unzip: " + category);
        getInstance();
        if (Tools.alreadyUnzippedThemes.contains(category)) {
            Log.d(TAG, "already unzipped: " + category);
            return;
        }
        Tools.alreadyUnzippedThemes.add(category);
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new AssyncUnzip().execute(from, to, category, writablePath, suffix, version, unzipFinishedEvent);
                } catch (Exception e) {
                    Log.e(TAG, "handleUnzipException");
                }
            }
        });
    }

    /**
     * Creates the folders above a file path. Example: "/x/y/z.dat" gives "/x/y", created with
     * mkdirs. A path with no slash leaves the parent empty, so nothing is created and only the
     * checks below log.
     */
    public static void createFullDirectory(String fullPath) {

        String parentPath = "";

        //searches for last slash and extracts the sub folder above the file level
        int slashIndex = fullPath.lastIndexOf('/');

        if (slashIndex != -1) {
            parentPath = fullPath.substring(0, slashIndex);
        }

        try {
            //the directory that we may want to create
            File dirToCreate = new File(parentPath);

            //create the directory
            if (!dirToCreate.isDirectory()) {
                // mkdirs returns false both on failure and when the folder appeared meanwhile, so
                // the check below is what decides.
                boolean result = dirToCreate.mkdirs();
                Log.d(TAG, "result " + result + " if the directory wasn't created or already exist");
            }

            //test that the folder was indeed created
            if (!dirToCreate.isDirectory()) {
                Log.d(TAG, "the directory isnt created " + parentPath);
            }

        } catch (Exception e) {
            Log.e(TAG, "createFullDirectory exception - folder creation failed", e);
        }
    }

    /**
     * Copies bytes from inputPath to outputPath, overwriting any existing output. It returns false
     * on any read, write or open error, such as a missing destination folder. Errors while closing
     * are logged and do not change the result.
     */
    public static boolean copyFile(String inputPath, String outputPath) {

        InputStream in = null;
        FileOutputStream out = null;

        try {

            //a missing source file is treated as nothing to copy
            File file = new File(inputPath);
            // Returns true without creating the output file, so callers see success.
            if( !file.exists() ) {
                return true;
            }

            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            byte[] buffer = new byte[1444];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

        } catch (Exception e) {
            Log.d(TAG, "Exception while running copyFile - " + e.getMessage());
            return false;
        } finally {
            try {
                if( in != null ) {
                    in.close();
                }
                if( out != null ) {
                    out.close();
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception while closing the file after running copyFile - " + e.getMessage());
            }
        }

        return true;
    }

    /**
     * Examples: "save.xml" gives "xml", "a.b.tar" gives "tar", ".hidden" gives "" because its only
     * dot is at index 0, and "README" gives "".
     */
    private static String getFileExtension(File file) {
        String fileName = file.getName();
        if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
            return fileName.substring(fileName.lastIndexOf(".") + 1);
        else return "";
    }

    /**
     * Empty arrays switch off both checks, so every entry in src is copied.
     */
    public static ArrayList<String> copyAllFilesAtFolder( String src, String dest ) {
        String[] empty = new String[0];
        return copyAllFilesAtFolder(src, dest, empty, empty);
    }

    /**
     * Copies each entry of src that passes both checks to dest plus its name, so dest needs a
     * trailing separator. It returns the destination paths that were written. Extensions match
     * exactly and case-sensitively; name filters match case-insensitively as substrings.
     */
    public static ArrayList<String> copyAllFilesAtFolder( String src, String dest, String[] extensions, String[] filters) {

        ArrayList<String> filesMovedTopath = new ArrayList<>();

        try {

            //create a file variable for the folder
            File folder = new File(src);

            //loop through all the files and folders at that location
            for (final File fileEntry : folder.listFiles()) {

                // Example: extensions {"xml"} and filters {"prefs"} let "Cocos2dxPrefsFile.xml"
                // through and reject "prefs.bak".
                boolean extensionPassed = extensions.length == 0
                        || arrayContains(extensions, getFileExtension(fileEntry));

                boolean filterPassed = filters.length == 0
                        || stringContainsOneOfTheArraysElements(filters, fileEntry.getName());

                //if the file passes the extension and name filters, attempt to copy it
                if( extensionPassed && filterPassed ) {

                    String destFilePath = dest + fileEntry.getName();

                    // A subfolder that passes the checks also goes through copyFile. Opening it as
                    // a stream fails there, so it takes the error branch.
                    boolean copyResult = copyFile(fileEntry.getPath(), destFilePath);

                    if( copyResult ) {
                        filesMovedTopath.add(destFilePath);
                    } else {
                        // A failed file is reported and skipped; the loop continues with the next
                        // entry.
                        Tools.reportSBEvent("ERROR", "parameters={\"errorMessage\":\"Failed to copy files\"}");
                        Log.d( TAG, "failed to copy backup files");
                    }
                }
            }
        } catch( Exception e ) {
            // Reached, for example, when src is not a readable folder and listFiles gives null.
            // The list is returned with whatever had been copied before the error.
            Tools.reportSBEvent("ERROR", "parameters={\"errorMessage\":\"Failed to copy files\"}");
            Log.d( TAG, "Exception while copying backup files "+ e.getMessage());
        }

        return filesMovedTopath;
    }

    /**
     * A null needle matches a null element. Otherwise an element matches by identity or equals, so
     * two equal strings from different sources still match.
     */
    public static <T> boolean arrayContains(T[] haystack, T needle) {
        if (needle == null) {
            for( T element : haystack ) {
                if( element == null )
                    return true;
            }
        }
        else {
            for( T element : haystack ) {
                if( element == needle || needle.equals(element) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Case-insensitive substring test. Example: array {"prefs"} and string "Cocos2dxPrefsFile.xml"
     * gives true, because the lower-cased name contains "prefs".
     */
    public static boolean stringContainsOneOfTheArraysElements(String[] array, String string) {
        if (string == null) {
            for( String element : array ) {
                if( element == null )
                    return true;
            }
        } else {

            String lowerStr = string.toLowerCase();

            for( String element : array ) {
                String lowerElement = element.toLowerCase();

                if( lowerStr.contains(lowerElement) ) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Debug helper that logs a text file line by line between markers; any error is logged instead
     * of thrown.
     */
    public static void printFile( String filePath ) {
        try {
            Log.d(TAG, "----------------------- FILE CONTENT: " );
            Scanner myReader = new Scanner(new File(filePath));
            while (myReader.hasNextLine()) {
                String data = myReader.nextLine();
                Log.d(TAG, data);
            }
            myReader.close();
            Log.d(TAG, "----------------------- END OF FILE CONTENT" );
        } catch (Exception e) {
            Log.d( TAG, "exception while printing file: " + e.getMessage() );
        }
    }

    public static void saveAdvertiseId() {
        getInstance();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The task runs with the activity as its only argument and is started on the UI
                // thread.
                new AssyncAdvertisementID().execute(instance);
            }
        });
    }


    /**
     * Removes a file or a whole folder tree given as a path string.
     */
    public static void deleteRecursive(String fileOrDirectory) {
        delete(new File(fileOrDirectory));
    }

    /**
     * Depth-first: children go first, and a folder is removed once it is empty. Results of delete
     * are not checked, so the log line appears even when the deletion failed.
     */
    public static void delete(File file) {

        if (file.isDirectory()) {
            // list() is null when the folder cannot be read; that case is treated like an empty
            // folder.
            if (file.list() == null || file.list().length == 0) {
                file.delete();
                Log.d("Files Deleted", file.getAbsolutePath());
            } else {
                for (String temp : file.list()) {
                    File fileDelete = new File(file, temp);
                    delete(fileDelete);
                }
                // The folder is listed again after the children are removed, so a folder that
                // still has entries is left in place.
                if (file.list() == null || file.list().length == 0) {
                    file.delete();
                    Log.d("Files Deleted", file.getAbsolutePath());
                }
            }

        } else {
            file.delete();
            Log.d("Files Deleted", file.getAbsolutePath());
        }
    }

    /**
     * Turns a product id into a zero-based pack index. Any id without "coinpack" is treated as a
     * gem pack. Example: "com.valleto.slotbonanza.coinpack3" gives suffix "3" and returns 2. A
     * non-numeric suffix throws NumberFormatException, and an id shorter than the prefix throws
     * StringIndexOutOfBoundsException.
     */
    public static int getNumberOfPurchaseItem(String productId){
        Log.d(TAG, "getNumberOfPurchaseItem: " + productId);
        String prefix = productId.contains("coinpack")
                ? "com.valleto.slotbonanza.coinpack"
                : "com.valleto.slotbonanza.gempack";
        String packNumber = productId
                .substring(prefix.length(),
                        productId.length());
        return Integer.parseInt(packNumber) - 1;
    }

    /**
     * Uses the same suffix parsing as getNumberOfPurchaseItem to pick a price string. Coin and gem
     * packs share one table.
     */
    public static String getProductValue(String productId){
        Log.d(TAG, "getProductValue: " + productId);
        String productValue;
        String prefix = productId.contains("coinpack")
                ? "com.valleto.slotbonanza.coinpack"
                : "com.valleto.slotbonanza.gempack";
        String packNumber = productId
                .substring(prefix.length(),
                        productId.length());
        // Example: "...gempack5" gives 5 and "USD0.99". Packs 7 and 18 share a price, and numbers
        // outside 1 to 26 return an empty string.
        switch (Integer.parseInt(packNumber)){
            case 1:
                productValue = "USD99.99";
                break;
            case 2:
                productValue = "USD49.99";
                break;
            case 3:
                productValue = "USD19.99";
                break;
            case 4:
                productValue = "USD4.99";
                break;
            case 5:
                productValue = "USD0.99";
                break;
            case 6:
                productValue = "USD79.99";
                break;
            case 7:
            case 18:
                productValue = "USD74.99";
                break;
            case 8:
                productValue = "USD69.99";
                break;
            case 9:
                productValue = "USD59.99";
                break;
            case 10:
                productValue = "USD39.99";
                break;
            case 11:
                productValue = "USD29.99";
                break;
            case 12:
                productValue = "USD24.99";
                break;
            case 13:
                productValue = "USD14.99";
                break;
            case 14:
                productValue = "USD9.99";
                break;
            case 15:
                productValue = "USD2.99";
                break;
            case 16:
                productValue = "USD89.99";
                break;
            case 17:
                productValue = "USD84.99";
                break;
            case 19:
                productValue = "USD64.99";
                break;
            case 20:
                productValue = "USD54.99";
                break;
            case 21:
                productValue = "USD44.99";
                break;
            case 22:
                productValue = "USD34.99";
                break;
            case 23:
                productValue = "USD21.99";
                break;
            case 24:
                productValue = "USD7.99";
                break;
            case 25:
                productValue = "USD5.99";
                break;
            case 26:
                productValue = "USD1.99";
                break;
            default:
                productValue = "";
                break;
        }
        return productValue;
    }

    /**
     * Returns true if the Wi-Fi network, the mobile network or the active network reports
     * connected, checked in that order.
     */
    @SuppressLint("MissingPermission")
    public static boolean isConnectedToInternet() {
        getInstance();
        ConnectivityManager conectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = conectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null && wifiInfo.isConnected()) return true;
        NetworkInfo mobileInfo = conectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null && mobileInfo.isConnected()) return true;
        NetworkInfo activeInfo = conectivityManager.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isConnected();
    }

    public static void purchasePromo(String promoCode) {
        getInstance();
    }

    /**
     * Local time with unpadded fields. For example, 09:05:07 comes out as "9:5:7", so the strings
     * do not sort or align as fixed-width times.
     */
    public static String currentTimeStamp() {
        Date d = new Date();
        return d.getHours() + ":" + d.getMinutes() + ":" + d.getSeconds();
    }

    /**
     * Full path of the preferences backup inside the backup folder.
     */
    public static String getExtStorageDefaultsBackupFilePath() {
        String p = getExtStorageDefaultsBackupFolderPath();
        return p + '/' + PREFS_NAME + ".xml";
    }

    public static String getExtStorageDefaultsBackupFolderPath() {
        // Dot-prefixed folder under the shared Pictures directory. It lies outside the app's own
        // data, so it is not removed when the app's data is cleared.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES ) + "/.SlotBonanza/";
    }

    // Path to the files folder inside the app's data directory. Has a trailing /
    public static String getDataFolderPath(){
        return context.getApplicationInfo().dataDir + "/files/";
    }

    /**
     * The path is built by hand from the package name and PREFS_NAME, matching where the
     * SharedPreferences file for that name is stored.
     */
    public static String getSharedPreferencesFilePath()
    {
        String p = "/data/data/" + context.getPackageName();
        p += ("/shared_prefs/");
        p += (PREFS_NAME);
        p += ".xml";

        return p;
    }

    /**
     * Sets a one-second RTC alarm that relaunches the current activity class, then kills this
     * process; the alarm fires after the process is gone. It uses context and instance without
     * getInstance, so both must already be set.
     */
    public static void restartApplication() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, getActivityInstance().getClass());
        PendingIntent pI = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pI);
        android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
    }

    /**
     * Merges the XML backup into the live preferences. It returns false and writes nothing if the
     * current preferences lack "level", if the backup is missing or unreadable, or if any value
     * fails to parse. Keys that are absent from the backup keep their current values.
     */
    public static boolean restoreUserPrefs() {

        Log.d(TAG, "restoreUserPrefs");

        File f = new File(getExtStorageDefaultsBackupFilePath());

        try {

            {
                // Precondition: the live file must already hold a "level" int; -1 is the absent
                // marker, and the method stops before the backup is opened.
                SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                int level = sp.getInt("level",-1);
                if (level == -1){
                    Log.d(TAG, "error: could not get current shared preferences (lvl -1) ");
                    return false;
                }
            }

            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            // A missing backup throws FileNotFoundException here, which the outer catch turns into
            // false.
            InputStream input = new FileInputStream(f);

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // the backup lives in shared storage, so entity references are not expanded and a
            // doctype is refused
            documentBuilderFactory.setExpandEntityReferences(false);
            try {
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Android's own parser takes no such feature and resolves no external entities
                Log.d(TAG, "doctype feature not supported: " + e.getMessage());
            }
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document;
            try {
                // The stream is closed in finally, so it is released even when parsing throws.
                document = documentBuilder.parse(input);
            } finally {
                input.close();
            }

            // Walks the direct children of the root element; text and other non-element nodes are
            // skipped. Example: an int element named "level" with value "12" becomes
            // putInt("level", 12).
            Element rootElement = document.getDocumentElement();
            Node childElement = rootElement.getFirstChild();

            while (childElement != null) {
                if (childElement.getNodeType() == Node.ELEMENT_NODE) {

                    Element currentElement = (Element) childElement;
                    String currentElementTag = currentElement.getNodeName();
                    String key = currentElement.getAttribute("name");
                    String value = currentElement.getAttribute("value");

                    if( currentElementTag.equals("string") ) {
                        // A string entry keeps its value as element text, while the other types
                        // use the value attribute.
                        value = currentElement.getTextContent();
                    }

                    // Tags other than the five handled here are skipped, so their keys keep their
                    // current values.
                    if( currentElementTag.equals("string") ) {
                        editor.putString(key, value);
                    } else if( currentElementTag.equals("boolean") ) {
                        // Any value other than exactly "true" restores as false.
                        editor.putBoolean(key, value.equals("true"));
                    } else if( currentElementTag.equals("int") ) {
                        // A non-numeric value throws here. Since commit is never reached, none of
                        // the staged edits are written.
                        editor.putInt(key, Integer.valueOf(value));
                    } else if( currentElementTag.equals("long") ) {
                        editor.putLong(key, Long.valueOf(value));
                    } else if( currentElementTag.equals("float") ) {
                        editor.putFloat( key, Float.valueOf(value));
                    }
                }
                childElement = childElement.getNextSibling();
            }

            // These two keys are overwritten after the loop, whatever the backup contains.
            editor.putString("fbid", "0");
            editor.putBoolean("didUserConnectToFacebook", false);
            // commit writes synchronously, so the file is on disk before true is returned and
            // before any process kill from restartApplication.
            editor.commit();

            Log.d( TAG, "restored user prefs successfully!");

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Log.d( TAG, "failed to restore user prefs");
            return false;
        }
    }

    /**
     * Stores the link for the game only when it contains the app's own URL scheme; null and other
     * links are ignored.
     */
    public static void saveDeepLinkUrlInDefaults( String deepLinkUrl ) {

        Log.d( TAG, "saveDeepLinkUrlInDefaults: " + deepLinkUrl );

        if( deepLinkUrl != null && deepLinkUrl.contains( "com.valleto.slotbonanza://" ) ) {
            Cocos2dxHelper.setStringForKey( "DEEP_LINK_URL", deepLinkUrl );
        }
    }

    public static void sendAppsFlyerPurchaseEvent(String strJsonData){
    }

    public static native boolean didFetchCoinStore();

    /**
     * Native close entry point, called only after the back dialog has stored its flag.
     */
    public static native void nativeClose();

    /**
     * Receives the typed e-mail or "cancel-pressed", plus the mode given to showEmailDialog.
     */
    public static native void emailCallback(String email, int mode);

    /**
     * Receives a non-empty search query from the stage search box.
     */
    public static native void editTextSearchStageCallback(String text);

    /**
     * Called on every dismissal of the search box, including the one right after a search.
     */
    public static native void editTextSearchStageOnDismissCallback();

    /**
     * Receives the tag and a value of zero or more from the debug prompt.
     */
    public static native void editTextSetPlayerDataCallback(String tag, long value);

    /**
     * Called when RESTART is pressed on the server-update notice.
     */
    private static native void onDataRestoreDialogConfirmed();

    public static native void startLoadingProgress(String progressId, int maxProgress);

    /**
     * Like the wrappers below it, this posts the native call to the UI thread, so calls from any
     * thread reach native code in the order they were posted.
     */
    public static void postNotification(String event_name,String notification_info){
        getInstance();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callPostNotification(event_name, notification_info);
            }
        });
    }

    /**
     * Unlike the wrappers around it, this calls native code directly on the caller's thread. The
     * dialog code above calls it from the UI thread.
     */
    public static void playEffect(String sound_name){
        callPlayEffect(sound_name);
    }

    /**
     * Forwards a purchase receipt and its coin, gem and black-diamond deltas for native
     * verification, posted to the UI thread.
     */
    public static void verifyPurchase(String receipt, String signature, String tag, int length, String sale_type, String placement, long deltaCoin, int deltaGems, long deltaBlackDiamonds){
        getInstance();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callVerifyPurchase(receipt, signature, tag, length, sale_type, placement, deltaCoin, deltaGems, deltaBlackDiamonds);
            }
        });
    }

    /**
     * Tells native code that a purchase was cancelled, posted to the UI thread.
     */
    public static void cancelledPurchase(){
        getInstance();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callCancelledPurchase();
            }
        });
    }

    /**
     * Sends an event name and payload string to native code; copyAllFilesAtFolder uses it to
     * report copy errors.
     */
    public static void reportSBEvent(String event, String payload){
        getInstance();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callReportSBEvent(event,payload);
            }
        });
    }

    /**
     * Posts the stop of the loading indicator to native code.
     */
    public static void stopLoadingProgress(){
        getInstance();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callStopLoadingProgress();
            }
        });
    }

    /**
     * Posts a progress value for the given progress id to native code.
     */
    public static void upgradeDownloadProgress(String progressId, int progressValue){
        getInstance();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callUpgradeDownloadProgress(progressId, progressValue);
            }
        });
    }



    /**
     * Receives the text confirmed in the server IP prompt.
     */
    public static native void editTextServerIPCallback(String editTextServerIP);

    /**
     * Native counterparts of the posted wrappers above; each takes the same arguments as its
     * wrapper.
     */
    public static native void callPostNotification(String event_name, String message);

    public static native void callPlayEffect(String sound_file);

    public static native void callVerifyPurchase(String receipt, String signature, String tag, int length, String sale_type, String placement, long deltaCoin, int deltaGems, long deltaBlackDiamonds);

    public static native void verifyAmazonPurchase(String receipt, String signature, String tag, int length, String sale_type, String placement, long deltaCoin, int deltaGems, long deltaBlackDiamonds);

    public static native void callCancelledPurchase();

    public static native void callReportSBEvent(String event, String payload);

    public static native void callStopLoadingProgress();

    public static native void callUpgradeDownloadProgress(String progressId, int progressValue);
}
