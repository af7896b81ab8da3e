/*
 * Checks the device facts and identifiers that Tools and UUIDManager report on a Robolectric
 * device. Before reading each value, the tests fake the build, memory, storage and network through
 * shadows. The device identifier is kept in two places: in preferences under uniqueID and in a
 * mirror file under Pictures. Losing either copy restores it from the other, and a new identifier
 * is made only when both copies are gone and storage is mounted.
 */
package com.valleto.slotbonanza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valleto.slotbonanza.utils.Tools;
import com.valleto.slotbonanza.utils.UUIDManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

public class DeviceTest extends OnDevice {
    /**
     * Matches the canonical UUID form, with 8-4-4-4-12 hex digits separated by hyphens.
     */
    static final String UUID = "\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}";

    // Device facts
    @Test
    public void deviceFacts() {
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setVersionRelease("15");
        startGoogle();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 300L << 20 is 300 MiB in bytes, and getAvailableMemory returns 300, so it reports
        // megabytes.
        memory.availMem = 300L << 20;
        memory.lowMemory = true;
        shadowOf(app().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // 2560 available blocks of 4096 bytes make 10,485,760 bytes, which is 10 MiB and matches
        // getFreeSpace returning 10.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 5120, 2560, 2560); // 4 KB blocks
        assertEquals("Pixel 9", Tools.getDeviceModel());
        assertEquals("15", Tools.getOsVersion());
        assertEquals("ANDROID", Tools.getPlatform());
        assertEquals("ANDROID", Tools.getTypeActivity());
        assertEquals("2.404", Tools.getVersionName());
        assertEquals(3338, Tools.getVersionCode());
        assertEquals(10, Tools.getFreeSpace());
        assertEquals(300, Tools.getAvailableMemory());
        assertTrue(Tools.isLowMemory());
        assertTrue(Tools.isConnectedToInternet());
        ShadowConnectivityManager network = shadowOf(app().getSystemService(ConnectivityManager.class));
        // Both the network list and the active network info are cleared before the check is
        // expected to report no connection.
        network.clearAllNetworks();
        network.setActiveNetworkInfo(null);
        assertFalse(Tools.isConnectedToInternet());
        // The hours, minutes and seconds are not zero-padded, so each part has one or two digits.
        assertTrue(Tools.currentTimeStamp().matches("\\d{1,2}:\\d{1,2}:\\d{1,2}"));
    }

    // Device identifier mirrored to shared storage and recovered from it; install id
    @Test
    public void deviceIdentifier() throws Exception {
        startGoogle();
        File mirror = pictures(".SlotBonanza/SlotTest.txt");
        String id = prefs().getString("uniqueID", "");
        assertTrue(id.matches(UUID));
        assertEquals(id, read(mirror));
        // With the preferences wiped, the identifier comes back from the mirror file and is
        // written back to uniqueID.
        prefs().edit().clear().commit(); // app data lost
        assertEquals(id, UUIDManager.getDeviceIdentifier());
        assertEquals(id, prefs().getString("uniqueID", ""));
        // With the mirror deleted, the identifier comes from the preferences and the file is
        // written again.
        mirror.delete(); // mirror lost
        assertEquals(id, UUIDManager.getDeviceIdentifier());
        assertEquals(id, read(mirror));
        // The install identifier is separate from the device one, stays the same across calls and
        // is stored under uniqueInstallId.
        String install = UUIDManager.getInstallIdentifier();
        assertTrue(install.matches(UUID));
        assertNotEquals(id, install);
        assertEquals(install, UUIDManager.getInstallIdentifier());
        assertEquals(install, prefs().getString("uniqueInstallId", ""));
    }

    // With both copies lost and no storage, no id; once storage is back, a new one
    @Test
    public void deviceIdentifierWithoutStorage() throws Exception {
        startGoogle();
        String id = prefs().getString("uniqueID", "");
        pictures(".SlotBonanza/SlotTest.txt").delete();
        prefs().edit().clear().commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With both copies gone and storage unmounted, the result is an empty string and no new
        // identifier is made.
        assertEquals("", UUIDManager.getDeviceIdentifier());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String fresh = UUIDManager.getDeviceIdentifier();
        assertTrue(fresh.matches(UUID));
        // Once storage is mounted again, a fresh identifier is generated; it differs from the lost
        // one and is mirrored at once.
        assertNotEquals(id, fresh);
        assertEquals(fresh, read(pictures(".SlotBonanza/SlotTest.txt")));
    }

    // Advertising id
    @Test
    public void advertisingId() throws Exception {
        startGoogle();
        String id = AdvertisingIdClient.getAdvertisingIdInfo(app()).getId();
        // The start has already stored the advertising id.
        assertEquals(id, prefs().getString("advertiseID", ""));
        prefs().edit().remove("advertiseID").commit();
        Tools.saveAdvertiseId();
        // saveAdvertiseId finishes only after pending work runs, so settle comes before the
        // preference is read.
        settle();
        assertEquals(id, prefs().getString("advertiseID", ""));
    }
}
