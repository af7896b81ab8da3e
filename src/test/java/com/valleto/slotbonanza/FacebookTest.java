package com.valleto.slotbonanza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;

import com.valleto.slotbonanza.utils.FacebookManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

// The Facebook manager is made once per process with the first game activity and starts the
// Facebook screens on that one, so the screens asked for are read from the stand-ins' log and
// their answers reach the running game through onActivityResult, as Android hands them over.
public class FacebookTest extends GameTest {

    private static final int LOGIN = 0xFB01;
    private static final int SHARE = 0xFB02;

    private SlotBonanzaActivity game;

    /** A fresh game, logged out of Facebook, with only new log lines and native calls counted. */
    private FacebookManager start() {
        game = startGoogle().get();
        FacebookManager.getInstance().logoutFB();
        ShadowLog.clear();
        return FacebookManager.getInstance();
    }

    /** How many lines the stand-in logged under the tag that start with the text. */
    private static int logged(String tag, String start) {
        return (int) ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.startsWith(start)).count();
    }

    /** The Facebook screen answers; Android hands the result to the game. */
    private void answer(int requestCode, int resultCode) {
        game.onActivityResult(requestCode, resultCode,
                new Intent().putExtra("user_id", "42").putExtra("access_token", "tok").putExtra("post_id", "p"));
        settle();
    }

    private void login(FacebookManager fb, int resultCode) {
        fb.loginFB();
        settle();
        answer(LOGIN, resultCode);
    }

    // Login, already connected, logout
    @Test
    public void loginAndLogout() {
        FacebookManager fb = start();
        login(fb, Activity.RESULT_OK);
        assertTrue(fb.isUserConnected());
        assertEquals("tok", fb.getAccessToken());
        assertFalse(logs("FacebookManager").contains("tok")); // the token is not logged
        fb.loginFB(); // already connected: no second login
        settle();
        assertEquals(1, logged("LoginManager", "login ("));
        fb.logoutFB();
        assertFalse(fb.isUserConnected());
        assertEquals("", fb.getAccessToken());
        assertEquals(Arrays.asList("facebookIdChange(42)", "connectionStatusUpdate(LOGIN)",
                "connectionStatusUpdate(LOGOUT)"), nativeCalls());
    }

    // Cancelled and failed logins
    @Test
    public void loginCancelledOrFailed() {
        FacebookManager fb = start();
        login(fb, Activity.RESULT_CANCELED);
        login(fb, Activity.RESULT_FIRST_USER);
        assertEquals(2, logged("LoginManager", "login ("));
        assertFalse(fb.isUserConnected());
        assertEquals(Arrays.asList("connectionStatusUpdate(CANCELED)", "connectionStatusUpdate(CANCELED)"),
                nativeCalls());
    }

    // Sharing an image; each answer of the share dialog stops the loading progress
    @Test
    public void postImage() throws Exception {
        FacebookManager fb = start();
        File png = new File(game.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        fb.postImage(png.getPath()); // logged out: no dialog
        settle();
        assertEquals(0, logged("ShareDialog", "showing share dialog"));
        login(fb, Activity.RESULT_OK);
        ShadowLog.clear();
        for (int code : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER}) {
            fb.postImage(png.getPath());
            answer(SHARE, code);
        }
        assertEquals(3, logged("ShareDialog", "showing share dialog"));
        assertEquals(List.of("callStopLoadingProgress()", "callStopLoadingProgress()", "callStopLoadingProgress()"),
                nativeCalls());
    }

    // App events and the key hash
    @Test
    public void reportsAndKeyHash() throws Exception {
        start();
        FacebookManager.reportPurchaseFB("0.99", "x{level:5}");
        FacebookManager.reportEventFB("spin", "{bet:'10'}");
        FacebookManager.reportEventFB("spin", "not json");
        FacebookManager.reportEventFB("win");
        List<String> events = ShadowLog.getLogsForTag("AppEventsLogger").stream().map(item -> item.msg).toList();
        assertEquals(Arrays.asList("purchase: 0.99 USD {level=5.0}", "event: spin {bet=10}",
                "event: win"), events);
        byte[] certificate = {1, 2, 3};
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signatures =
                new Signature[] {new Signature(certificate)};
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate)) + "\n",
                FacebookManager.getInstance().getKeyHash(game));
    }
}
