package com.valleto.slotbonanza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.valleto.slotbonanza.amazon.SlotBonanzaAmazon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: brings the app up under Robolectric, its host here, as a device would, and prints
 * the app's log. Not a test; run it with
 * mvn -B test -Dtest=AppStart#google   (Google Play: the manifest's launcher, then the activity it opens)
 * mvn -B test -Dtest=AppStart#amazon   (Amazon: application SlotBonanzaAmazon, SlotBonanzaAmazonActivity)
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Before
    public void device() {
        ShadowLog.stream = System.out;
        // a device's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void google() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Activity launcher = start(launch);
        start(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    @Config(application = SlotBonanzaAmazon.class)
    public void amazon() throws Exception {
        start(new Intent(RuntimeEnvironment.getApplication(), SlotBonanzaAmazonActivity.class));
    }

    /** Starts the activity the intent names, as Android would, and lets its posted work run. */
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
