package com.valleto.slotbonanza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * What the tests and the start share: a device with mounted storage, the game started the way
 * Android starts it, and what the game's native side (the engine stand-in) was told.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Google Play start: the manifest's launcher, then the game activity it opens. */
    protected static ActivityController<SlotBonanzaActivity> startGoogle() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Activity launcher = start(Activity.class, launch).get();
        return start(SlotBonanzaActivity.class, shadowOf(launcher).getNextStartedActivity());
    }

    /** Amazon start; the test runs with @Config(application = SlotBonanzaAmazon.class). */
    protected static ActivityController<SlotBonanzaAmazonActivity> startAmazon() {
        return start(SlotBonanzaAmazonActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SlotBonanzaAmazonActivity.class));
    }

    /** Starts the activity that the intent names, as Android would, and lets its posted work run. */
    protected static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        try {
            Class<? extends T> named = Class.forName(intent.getComponent().getClassName()).asSubclass(type);
            @SuppressWarnings("unchecked")
            ActivityController<T> controller = (ActivityController<T>) Robolectric.buildActivity(named, intent).setup();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what the app posted to the main thread until it and its background tasks are quiet. */
    protected static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, round = 0; quiet < 5 && round < 500; round++) {
            main.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            boolean busy = background.getActiveCount() > 0 || !background.getQueue().isEmpty();
            quiet = main.isIdle() && !busy ? quiet + 1 : 0;
        }
    }

    /** The calls the game's native side received, in order, e.g. "nativeClose()". */
    protected static List<String> nativeCalls() {
        return logs("cocos2dcpp");
    }

    /** The messages logged under the tag, in order. */
    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The app's preferences file of that name, e.g. the engine's "Cocos2dxPrefsFile". */
    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
