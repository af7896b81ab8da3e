/*
 * Robolectric tests that start the game's launcher and game activities and check what each start
 * leaves behind: preferences, push and platform ids, ad readiness, the keep-screen-on flag, deep
 * links, the back dialog, lifecycle reports and the threading of calls to native code. They rely
 * on GameTest helpers inherited here: prefs and logs for stored and logged state, nativeCalls for
 * the native calls recorded in the log, settle to run queued main-thread work, and startGoogle,
 * startAmazon and start to launch activities. Preferences live on between starts within one test,
 * which is what the launch-count checks build on.
 */
package com.valleto.slotbonanza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.onesignal.shortcutbadger.ShortcutBadger;
import com.util.ads.AdsNativeHelper;
import com.valleto.slotbonanza.amazon.SlotBonanzaAmazon;
import com.valleto.slotbonanza.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class StartTest extends GameTest {

    /**
     * Exact texts expected in nativeCalls for the dialog's open and close sounds, so backDialog
     * can compare whole lists.
     */
    private static final String OPEN = "callPlayEffect(Sound/AllSound/dialog_open.mp3)";
    private static final String CLOSE = "callPlayEffect(Sound/AllSound/dialog_close.mp3)";

    /** The device id, and that push, the rating prompt and the screen flag were set up. */
    private static String assertCommonSetUp(Activity game) {
        String id = prefs("Cocos2dxPrefsFile").getString("uniqueID", "");
        // The id must be exactly 36 characters; the empty default has length 0, so a missing id
        // fails here.
        assertEquals(36, id.length());
        // Push must be bound to the same id that was stored, tying the two set-ups together.
        assertTrue(logs("OneSignal").contains("External user id: " + id));
        // One start counts as one launch; googleStart starts again to see 2.
        assertEquals(1, prefs("apprater").getLong("launch_count", 0));
        // Tests only the keep-screen-on bit, since other window flags may be set too.
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        return id;
    }

    // Google Play start (launcher -> game; push, ids, ads, rating prompt each start)
    @Test
    public void googleStart() throws Exception {
        SlotBonanzaActivity game = startGoogle().get();
        assertCommonSetUp(game);
        assertEquals("ANDROID", Tools.getPlatform());
        // The stored advertising id must equal the one the client reports; a null default fails if
        // nothing was stored.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game).getId(),
                prefs("Cocos2dxPrefsFile").getString("advertiseID", null));
        assertTrue(AdsNativeHelper.nativeCanPlayVideoAd());
        // A second start in the same test reuses the preferences, so the rating counter goes from
        // 1 to 2.
        startGoogle();
        assertEquals(2, prefs("apprater").getLong("launch_count", 0));
    }

    // Below Android 11 the launcher asks for storage first; a denial still opens the game
    @Test
    public void launcherAsksForStorageBelowAndroid11() {
        int sdk = Build.VERSION.SDK_INT;
        // Level 29 takes the below-Android-11 path; the finally restores the static so other tests
        // see the real level even if setup throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        Activity launcher;
        try {
            launcher = Robolectric.buildActivity(SlotBonanzaGoogleActivity.class).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The request code is checked here and fed back unchanged below, so the launcher matches
        // the answer to its own request.
        assertEquals(501, shadowOf(launcher).getLastRequestedPermission().requestCode);
        // The permission request is recorded as a started activity; reading it here leaves the
        // game launch as the next started intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(launcher).getNextStartedActivity().getAction());
        launcher.onRequestPermissionsResult(501, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(SlotBonanzaActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // After a denial the launcher still hands off to the game and finishes itself.
        assertTrue(launcher.isFinishing());
    }

    // Amazon start (listener, user data and purchase updates on resume, rating prompt)
    @Test
    @Config(application = SlotBonanzaAmazon.class)
    public void amazonStart() {
        SlotBonanzaAmazonActivity game = startAmazon().get();
        assertCommonSetUp(game);
        assertEquals("AMAZON", Tools.getPlatform());
        assertTrue(nativeCalls().contains("didFetchCoinStore()"));
        assertEquals(game, Tools.getActivityInstance());
        Tools.setBadgeNumber(3);
        assertEquals(3, ShortcutBadger.getCount());
    }

    // Deep link
    @Test
    public void deepLinkStoredOnlyForTheGameScheme() {
        String link = "com.valleto.slotbonanza://tournament?id=7";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolving through the package manager makes the test fail, with a null handler, if no
        // activity declares the game scheme.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        start(SlotBonanzaActivity.class, view);
        assertEquals(link, prefs("Cocos2dxPrefsFile").getString("DEEP_LINK_URL", null));

        // Removed synchronously so the second check cannot see the first link.
        prefs("Cocos2dxPrefsFile").edit().remove("DEEP_LINK_URL").commit();
        // An https link sent straight to the game opens it, but its scheme differs, so nothing may
        // be stored.
        start(SlotBonanzaActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.game.example/t?id=7"))
                .setClass(RuntimeEnvironment.getApplication(), SlotBonanzaActivity.class));
        assertNull(prefs("Cocos2dxPrefsFile").getString("DEEP_LINK_URL", null));
    }

    // Back dialog, Exit closes the game, "No way!" only plays the close sound
    @Test
    public void backDialog() {
        startGoogle();
        // Clearing the log keeps calls made during startup out of the exact-list checks.
        ShadowLog.clear();
        Tools.showBackDialog();
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exiting Slot Bonanza", shadowOf(dialog).getTitle().toString());
        // The positive button is Exit: it must report nativeClose and leave the exit flag set,
        // with no close sound.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(List.of(OPEN, "nativeClose()"), nativeCalls());
        assertTrue(prefs("Cocos2dxPrefsFile").getBoolean("didExitThroughBackDialog", false));

        ShadowLog.clear();
        Tools.showBackDialog();
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        // The negative button only plays the close sound after the open sound; no nativeClose.
        assertEquals(List.of(OPEN, CLOSE), nativeCalls());
    }

    // Low memory report, volume keys -> music stream, onDestroy -> nativeClose
    @Test
    public void lifecycle() {
        ActivityController<SlotBonanzaActivity> controller = startGoogle();
        SlotBonanzaActivity game = controller.get();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 × 1048576 bytes, which the report must show as 512MB.
        memory.availMem = 512L * 1048576L;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowLog.clear();
        game.onLowMemory();
        settle();
        assertEquals(List.of("callReportSBEvent(ON_LOW_MEMORY, parameters={\"message\":\"Available Memory - 512MB\"})"),
                nativeCalls());

        // Checked first so the next assert proves the volume key switched the stream.
        assertNotEquals(AudioManager.STREAM_MUSIC, game.getVolumeControlStream());
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(AudioManager.STREAM_MUSIC, game.getVolumeControlStream());

        ShadowLog.clear();
        // Runs pause, stop and destroy in the order Android requires, so destroy alone brings
        // nativeClose.
        controller.pause().stop().destroy();
        settle();
        assertEquals(List.of("nativeClose()"), nativeCalls());
    }

    // The bridge, called from the engine's thread, reaches native only on the UI thread
    @Test
    public void bridgeReachesNativeOnTheUiThread() throws Exception {
        startGoogle();
        ShadowLog.clear();
        // A plain thread stands in for the engine thread that calls the bridge.
        Thread engine = new Thread(() -> {
            Tools.postNotification("LEVEL_UP", "{\"level\":5}");
            Tools.reportSBEvent("THEME", "parameters={}");
            Tools.stopLoadingProgress();
            Tools.upgradeDownloadProgress("theme_7", 40);
            Tools.cancelledPurchase();
        });
        engine.start();
        // Joining ensures all five bridge calls were made before the check.
        engine.join();
        // Nothing reaches native from the worker thread; the calls wait in the main-thread queue
        // until settle runs it.
        assertEquals(List.of(), nativeCalls());
        settle();
        // The calls arrive in the order they were posted.
        assertEquals(List.of("callPostNotification(LEVEL_UP, {\"level\":5})",
                "callReportSBEvent(THEME, parameters={})", "callStopLoadingProgress()",
                "callUpgradeDownloadProgress(theme_7, 40)", "callCancelledPurchase()"), nativeCalls());
    }
}
