/*
 * Application class that only extends MultiDexApplication; onCreate adds nothing beyond the
 * superclass setup.
 */
package com.valleto.slotbonanza.amazon;

import androidx.multidex.MultiDexApplication;

public class SlotBonanzaAmazon extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @SuppressWarnings("unused")
	private static final String TAG = "SlotBonanzaApp";
}
