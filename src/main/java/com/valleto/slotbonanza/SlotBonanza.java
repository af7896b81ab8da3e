/*
 * Application subclass built on MultiDexApplication; its onCreate only calls the superclass.
 */
package com.valleto.slotbonanza;

import androidx.multidex.MultiDexApplication;

public class SlotBonanza extends MultiDexApplication {
	private static final String TAG = "SlotBonanzaApp";

    @Override
    public void onCreate() {
    	super.onCreate();
	}
}
