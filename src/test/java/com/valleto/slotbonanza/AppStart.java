package com.valleto.slotbonanza;

import com.valleto.slotbonanza.amazon.SlotBonanzaAmazon;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: brings the app up under Robolectric, its host here, as a device would, and prints
 * the app's log. Not a test; run it with
 * mvn -B test -Dtest=AppStart#google   (Google Play: the manifest's launcher, then the activity it opens)
 * mvn -B test -Dtest=AppStart#amazon   (Amazon: application SlotBonanzaAmazon, SlotBonanzaAmazonActivity)
 */
public class AppStart extends GameTest {

    @Before
    public void printLog() {
        ShadowLog.stream = System.out;
    }

    @Test
    public void google() {
        startGoogle();
    }

    @Test
    @Config(application = SlotBonanzaAmazon.class)
    public void amazon() {
        startAmazon();
    }
}
