/*
 * Exercises the dialogs, toasts and screens that Tools opens on the Google Play game activity,
 * driving them through Robolectric shadows. Before each test a fresh game is started and the log
 * is cleared. The test then shows a dialog, acts on its buttons or text field, and compares the
 * ordered native calls with the expected list, including the dialog open and close sound effects.
 * The helpers settle pending work before reading, so that dialogs and their callbacks are in place
 * when checked.
 */
package com.valleto.slotbonanza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.valleto.slotbonanza.utils.Tools;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class DialogsTest extends GameTest {

    /**
     * OPEN and CLOSE are the sound-effect calls that some dialogs make when they open and close;
     * the expected lists show which dialogs play them.
     */
    private static final String OPEN = "callPlayEffect(Sound/AllSound/dialog_open.mp3)";
    private static final String CLOSE = "callPlayEffect(Sound/AllSound/dialog_close.mp3)";

    private SlotBonanzaActivity game;

    @Before
    public void game() {
        game = startGoogle().get();
        ShadowLog.clear();
    }

    private static AlertDialog shown() {
        // Settling first makes sure a dialog requested just before is the latest one when it is
        // read.
        settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        // Settling after the click lets the button's callback record its native calls before the
        // test asserts.
        shown().getButton(button).performClick();
        settle();
    }

    /** Types into the latest dialog's text field and presses Enter. */
    private static void enter(String text) {
        // Dialogs that ask for text set an EditText as their view, which makes this cast hold.
        EditText field = (EditText) shadowOf(shown()).getView();
        field.setText(text);
        // Only the ACTION_DOWN Enter key is sent, so these dialogs must act on Enter alone,
        // without a button press.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    private String nextUrl() {
        // getNextStartedActivity removes the intent it returns, so each call checks the next page
        // opened; that page must be WebWindow with a url extra.
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(WebWindow.class.getName(), page.getComponent().getClassName());
        return page.getStringExtra("url");
    }

    // Messages
    @Test
    public void messages() {
        Tools.displayMessage("Oops", "Try later");
        assertEquals("Oops", shadowOf(shown()).getTitle().toString());
        assertEquals("Try later", shadowOf(shown()).getMessage().toString());
        // The neutral button closes the message, which gives exactly one open sound followed by
        // one close sound.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(List.of(OPEN, CLOSE), nativeCalls());

        Tools.showInfoDialog("Info", "Saved");
        assertEquals("Info", shadowOf(shown()).getTitle().toString());
        assertEquals("Saved", shadowOf(shown()).getMessage().toString());
        Tools.showUpdateAvailableDialog("New version", "Get it");
        assertEquals("New version", shadowOf(shown()).getTitle().toString());
        // The update dialog labels its positive button "Update".
        assertEquals("Update", shown().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Tools.showToast("Welcome back");
        settle();
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
    }

    // Exit tournament
    @Test
    public void exitTournament() {
        Tools.showExitTournamentDialog();
        press(AlertDialog.BUTTON_POSITIVE);
        Tools.showExitTournamentDialog();
        press(AlertDialog.BUTTON_NEGATIVE);
        // The positive button reports true and the negative button reports false, in the order
        // pressed.
        assertEquals(List.of("saveExitTournamentResult(true)", "saveExitTournamentResult(false)"), nativeCalls());
        Tools.showExitTournamentDialog();
        assertTrue(shown().isShowing());
        // Dismissing hides the dialog that is showing, and the test reads it back through shown().
        Tools.dismissExitTournamentDialog();
        assertFalse(shown().isShowing());
    }

    // Server update restore dialog
    @Test
    public void serverUpdate() {
        Tools.showUserDataRestoreDialog();
        // The restore dialog cannot be cancelled, so its button is the only way out; its callback
        // follows the open sound with no close sound.
        assertFalse(shadowOf(shown()).isCancelable());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(List.of(OPEN, "onDataRestoreDialogConfirmed()"), nativeCalls());
    }

    // VIP e-mail
    @Test
    public void vipEmail() {
        Tools.showEmailDialog(1);
        ((EditText) shadowOf(shown()).getView()).setText("vip@mail.example");
        press(AlertDialog.BUTTON_POSITIVE);
        Tools.showEmailDialog(2);
        press(AlertDialog.BUTTON_NEGATIVE);
        // The typed address is passed back with the id given to showEmailDialog; the negative
        // button sends "cancel-pressed" in place of an address.
        assertEquals(List.of(OPEN, CLOSE, "emailCallback(vip@mail.example, 1)",
                OPEN, CLOSE, "emailCallback(cancel-pressed, 2)"), nativeCalls());
    }

    // Clear app data and server address debug dialogs
    @Test
    public void debugClearDataAndServer() {
        Tools.onDebugClearAppData();
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming shows a toast and plays only the open and close sounds, with no other native
        // call.
        assertEquals("Clearing data...", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(OPEN, CLOSE), nativeCalls());

        ShadowLog.clear();
        Tools.showEditTextServerIPDialog("Server", "dev.game.example");
        ((EditText) shadowOf(shown()).getView()).setText("qa.game.example");
        press(AlertDialog.BUTTON_POSITIVE);
        // The server dialog makes no sound calls: the only native call is the callback with the
        // edited text.
        assertEquals(List.of("editTextServerIPCallback(qa.game.example)"), nativeCalls());
    }

    // Search-stage dialog input checks
    @Test
    public void debugSearchStage() {
        Tools.showEditTextSearchStageDialog("Search stage", "");
        // A non-empty keyword gives a toast, the close sound, the search callback and then the
        // dismiss callback.
        enter("bonus");
        assertEquals("Searching keyword: \"bonus\"", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(CLOSE, "editTextSearchStageCallback(bonus)", "editTextSearchStageOnDismissCallback()"),
                nativeCalls());

        ShadowLog.clear();
        Tools.showEditTextSearchStageDialog("Search stage", "");
        // An empty keyword gives only the dismiss callback and no toast, so the toast count stays
        // at 1 from the first search.
        enter("");
        assertEquals(List.of("editTextSearchStageOnDismissCallback()"), nativeCalls());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    // Player-data dialog input checks
    @Test
    public void debugSetPlayerData() {
        Tools.showEditTextDebugSetPlayerDataDialog("Debug", "coins");
        enter("250");
        assertEquals("Setting coins: 250", ShadowToast.getTextOfLatestToast());
        Tools.showEditTextDebugSetPlayerDataDialog("Debug", "gems");
        enter("");
        // A valid number is reported before the close sound, and an empty entry is reported as 0.
        assertEquals(List.of("editTextSetPlayerDataCallback(coins, 250)", CLOSE,
                "editTextSetPlayerDataCallback(gems, 0)", CLOSE), nativeCalls());

        ShadowLog.clear();
        Tools.showEditTextDebugSetPlayerDataDialog("Debug", "coins");
        // Non-numeric input such as "12a" and negative input such as "-5" each show a toast and
        // abort, so no native call is made.
        enter("12a");
        assertEquals("Aborting. Incorrect value entered: \"12a\"", ShadowToast.getTextOfLatestToast());
        Tools.showEditTextDebugSetPlayerDataDialog("Debug", "coins");
        enter("-5");
        assertEquals("Try again with a positive value", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), nativeCalls());
    }

    // Storage permission dialog on Android 11+, one at a time
    @Test
    public void storagePermission() {
        ShadowEnvironment.addExternalDir("emulated");
        // MODE_DEFAULT, with no granted permission, leaves all-files access missing on Android
        // 11+, which is what makes the request dialog appear.
        shadowOf(game.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                game.getApplicationInfo().uid, game.getPackageName(), AppOpsManager.MODE_DEFAULT);
        Tools.showRequestStorageManagerDialog();
        // The second request comes while the first dialog is showing, so it must not open another
        // one.
        Tools.showRequestStorageManagerDialog();
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Storage Permission", shadowOf(shown()).getTitle().toString());
        press(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button opens the system's all-files access screen for this package and waits
        // for a result; after that, isShowingRequest is false.
        Intent settings = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.valleto.slotbonanza", settings.getDataString());
        assertFalse(Tools.isShowingRequest());

        // Once the permission is granted, a new request shows nothing, so the count of shown
        // dialogs stays at 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        Tools.showRequestStorageManagerDialog();
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    // Feedback pages in WebWindow; Back closes it
    @Test
    public void webWindow() {
        Tools.showVipFeedbackScreen("d1", "f1", "l1");
        // The VIP page uses a fixed base URL; the query parameters are the device id, the Facebook
        // id, the version name and the log file name.
        assertEquals("https://www.game.example/mobile/feedbackformvip.php?deviceid=d1&fbid=f1&appversion=2.404&logfilename=l1",
                nextUrl());
        Tools.showPrivacyPolicyScreen();
        assertEquals("https://s3.amazonaws.com/app-privacy-policy/globalpolicy/policy.html", nextUrl());

        // The non-VIP feedback page is built on the base URL stored under
        // lastBaseApiUrlGlobalValue.
        Cocos2dxHelper.setStringForKey("lastBaseApiUrlGlobalValue", "https://api.game.example/");
        Tools.showFeedbackScreen("d2", "f2", "l2");
        // peek leaves the intent in place, so nextUrl can still consume it and the same intent
        // then starts WebWindow.
        Intent page = shadowOf(game).peekNextStartedActivity();
        String url = "https://api.game.example/feedbackform.php?deviceid=d2&fbid=f2&appversion=2.404&logfilename=l2";
        assertEquals(url, nextUrl());
        WebWindow window = start(WebWindow.class, page).get();
        // The WebView is expected as the first child of the window's content view.
        WebView view = (WebView) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // Back is handled by dispatching the key to the window, which then finishes.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(window.isFinishing());
    }

    // Default browser and store; without a market app the web store opens
    @Test
    public void browserAndStore() {
        Tools.openURLDefaultBrowser("https://www.game.example/news");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.game.example/news", view.getDataString());
        Tools.openPlayStore();
        // By default the market: link is opened directly.
        assertEquals("market://details?id=com.valleto.slotbonanza", shadowOf(game).getNextStartedActivity().getDataString());

        String play = "https://play.google.com/store/apps/details?id=com.valleto.slotbonanza";
        String amazon = "https://www.amazon.com/gp/mas/dl/android?p=com.valleto.slotbonanza";
        for (String web : List.of(play, amazon)) {
            // A browser is registered for both web store URLs; checkActivities(true) then makes
            // starting an unresolvable intent throw, so the market: link fails and the store falls
            // back to the web URL.
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "com.browser.example";
            browser.activityInfo.name = "com.browser.example.Browser";
            shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        }
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Tools.openPlayStore();
        assertEquals(play, shadowOf(game).getNextStartedActivity().getDataString());
        // With the manufacturer reported as Amazon, the fallback opens the Amazon web store in
        // place of Google Play.
        ShadowBuild.setManufacturer("Amazon");
        Tools.openPlayStore();
        assertEquals(amazon, shadowOf(game).getNextStartedActivity().getDataString());
    }
}
