/*
 * Checks the file work done by Tools, BackupManager and ImageSaver on a Robolectric device:
 * unzipping downloaded themes, backing up levels, data files and preferences to shared storage,
 * checking storage access, scheduling a restart and saving screenshots. Each test builds its input
 * files with zip or write, runs the call, settles pending work, and then checks the files left on
 * disk together with the ordered native call strings. An unzip reports its outcome as
 * callPostNotification with the finish or failure event, followed by callUpgradeDownloadProgress
 * at 100.
 */
package com.valleto.slotbonanza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.valleto.slotbonanza.utils.BackupManager;
import com.valleto.slotbonanza.utils.ImageSaver;
import com.valleto.slotbonanza.utils.Tools;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FilesTest extends OnDevice {
    static final String DONE = "FEATURE_DOWNLOAD_FINISHED_EVENT";

    /** A zip of the named entries ("x/" a folder, else a file holding its own name). */
    static String zip(File f, String... entries) throws Exception {
        // Creating the parent folders lets a zip be written into folders that do not exist yet.
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                z.putNextEntry(new ZipEntry(e));
                // Folder entries end in "/" and carry no data; a file entry holds its own name, so
                // reading an extracted file returns its entry name.
                if (!e.endsWith("/")) z.write(e.getBytes());
            }
        }
        return f.getPath();
    }

    // Theme unzip; a theme already unzipped is skipped
    @Test
    public void themeUnzip() throws Exception {
        startGoogle();
        String w = app().getFilesDir() + "/", out = w + "themeAssets/gold/";
        String zip = zip(new File(w, "gold.zip"), "a.png", "d/", "d/b.png");
        Tools.unzip(zip, out, "gold", w, "", "1", DONE);
        settle();
        assertEquals("d/b.png", read(new File(out, "d/b.png")));
        assertTrue(new File(out, "a.png").isFile());
        // On success, the temporary file named after the theme is gone and the source zip is
        // deleted.
        assertFalse(new File(w + "themeAssets/gold.tmp").exists());
        assertFalse(new File(zip).exists());
        assertEquals(List.of("callPostNotification(" + DONE + ", gold)", "callUpgradeDownloadProgress(gold, 100)"),
                nativeCalls().subList(nativeCalls().size() - 2, nativeCalls().size()));
        // A new zip with other content is written; because the theme folder already exists, the
        // unzip is skipped: the zip is kept, c.png is not extracted and no second progress call is
        // made.
        zip(new File(zip), "c.png");
        Tools.unzip(zip, out, "gold", w, "", "1", DONE);
        settle();
        assertTrue(new File(zip).exists());
        assertFalse(new File(out, "c.png").exists());
        assertEquals(1, Collections.frequency(nativeCalls(), "callUpgradeDownloadProgress(gold, 100)"));
    }

    // Entry count wrong, zip missing or an entry outside the folder -> the output's parent
    // removed, ASYNC_UNZIP_FAILED, retry allowed; other finish events are not posted
    @Test
    public void themeUnzipFailures() throws Exception {
        startGoogle();
        String w = app().getFilesDir() + "/";
        new File(w + "p1/kept").mkdirs();
        // Leaving out the "d/" entry makes the zip hold 1 entry while 2 items appear on disk, and
        // that mismatch fails the check.
        String count = zip(new File(w, "count.zip"), "d/b.png"); // no "d/" entry: 1 entry, 2 extracted
        Tools.unzip(count, w + "p1/t/", "count", w, "", "1", DONE);
        Tools.unzip(w + "none.zip", w + "p2/t/", "missing", w, "", "1", DONE);
        // This entry climbs two levels above the output folder, so it must be rejected rather than
        // written outside it.
        String slip = zip(new File(w, "slip.zip"), "../../evil.png");
        Tools.unzip(slip, w + "p3/t/", "slip", w, "", "1", DONE);
        settle();
        List<String> calls = nativeCalls();
        for (String theme : new String[] {"count", "missing", "slip"}) {
            assertTrue(calls.contains("callPostNotification(ASYNC_UNZIP_FAILED, " + theme + ")"));
            assertTrue(calls.contains("callUpgradeDownloadProgress(" + theme + ", 100)"));
        }
        // A failure removes the whole parent of the output folder, including the unrelated
        // p1/kept, and also deletes the failed zip.
        assertFalse(new File(w + "p1").exists());
        assertFalse(new File(count).exists());
        assertFalse(new File(w + "evil.png").exists());
        assertFalse(new File(w + "p3").exists());
        // After the cleanup, a fresh zip for the same theme unzips normally, which shows that a
        // retry is allowed.
        zip(new File(count), "a.png");
        Tools.unzip(count, w + "p1/t/", "count", w, "", "1", "OTHER_EVENT");
        settle();
        assertEquals("a.png", read(new File(w + "p1/t/a.png")));
        assertFalse(nativeCalls().contains("callPostNotification(" + DONE + ", count)"));
    }

    // adventure_world's sub-themes moved out beside it, replacing old copies
    @Test
    public void adventureWorldSubThemes() throws Exception {
        startGoogle();
        String w = app().getFilesDir() + "/", themes = w + "themeAssets_hd/";
        // The pre-existing old.png shows that a moved sub-theme replaces the earlier folder
        // instead of merging into it.
        new File(themes + "adventure_easter/old.png").mkdirs();
        String zip = zip(new File(w, "aw.zip"), "7/", "7/map.png", "7/adventure_easter/",
                "7/adventure_easter/e.png", "7/adventure_space/", "7/adventure_space/s.png");
        // The "_hd" argument places the themes under themeAssets_hd; the zip's top folder is named
        // "7", like the argument passed.
        Tools.unzip(zip, themes + "adventure_world/", "adventure_world", w, "_hd", "7", DONE);
        settle();
        assertTrue(new File(themes + "adventure_easter/e.png").isFile());
        assertFalse(new File(themes + "adventure_easter/old.png").exists());
        assertTrue(new File(themes + "adventure_space/s.png").isFile());
        assertTrue(new File(themes + "adventure_world/7/map.png").isFile());
        // Sub-theme folders are moved out beside adventure_world, while its other content stays
        // under adventure_world/7.
        assertFalse(new File(themes + "adventure_world/7/adventure_easter").exists());
    }

    // Level backup and read-back, each access passed to native; missing, bad or no storage -> -1
    @Test
    public void levelBackup() throws Exception {
        startGoogle();
        String path = Tools.getExtStorageDefaultsBackupFolderPath() + "/SlotBackupL.txt";
        File file = new File(path);
        assertTrue(BackupManager.saveLevelToBackup(42));
        assertEquals("42", read(file));
        assertEquals(42, BackupManager.getLevelFromBackup());
        // One save and one read together pass the backup path to native three times.
        assertEquals(3, Collections.frequency(nativeCalls(), "encryptDecryptAndCleanup(" + path + ")"));
        // Content that is not a number reads back as -1, and so does a missing file.
        write(file, "4x");
        assertEquals(-1, BackupManager.getLevelFromBackup());
        file.delete();
        assertEquals(-1, BackupManager.getLevelFromBackup());
        // Settling lets the error event for the missing file reach native before the list is
        // checked.
        settle();
        assertTrue(nativeCalls().contains("callReportSBEvent(ERROR, parameters={\"errorMessage\":"
                + "\"Getting Level backup file - file doesn't exist!\"})"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With shared storage unmounted, saving fails and reading gives -1.
        assertFalse(BackupManager.saveLevelToBackup(42));
        assertEquals(-1, BackupManager.getLevelFromBackup());
    }

    // JSON and plist data files backed up to shared storage and restored
    @Test
    public void collectionsBackup() throws Exception {
        startGoogle();
        String data = Tools.getDataFolderPath(), ext = Tools.getExtStorageDefaultsBackupFolderPath();
        write(new File(data + "c.json"), "{}");
        write(new File(data + "d.plist"), "p");
        write(new File(data + "e.txt"), "t");
        BackupManager.backupCollectionsAndChallenges();
        assertEquals("{}", read(new File(ext + "c.json")));
        assertEquals("p", read(new File(ext + "d.plist")));
        // Only .json and .plist files are backed up; the .txt file is left out.
        assertFalse(new File(ext + "e.txt").exists());
        assertTrue(nativeCalls().contains("encryptDecryptAndCleanup(" + ext + "c.json)"));
        write(new File(data + "c.json"), "changed");
        new File(data + "d.plist").delete();
        BackupManager.restoreCollectionsAndChallenges();
        // Restoring overwrites the changed file and brings back the deleted one, passing each
        // restored path to native.
        assertEquals("{}", read(new File(data + "c.json")));
        assertEquals("p", read(new File(data + "d.plist")));
        assertTrue(nativeCalls().contains("encryptDecryptAndCleanup(" + data + "d.plist)"));
    }

    // Shared storage usable with all-files access and mounted read-write only
    @Test
    public void storageAccess() {
        startGoogle();
        // Adds the primary shared storage directory, on which the all-files access check depends.
        ShadowEnvironment.addExternalDir("emulated/0"); // the device's primary shared storage
        AppOpsManager ops = app().getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app().getApplicationInfo().uid,
                app().getPackageName(), AppOpsManager.MODE_ERRORED);
        // MODE_ERRORED denies all-files access, so storage is reported as not accessible.
        assertFalse(BackupManager.isExternalStorageAccessible());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app().getApplicationInfo().uid,
                app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(BackupManager.isExternalStorageAccessible());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Even with access allowed, storage mounted read-only counts as not accessible.
        assertFalse(BackupManager.isExternalStorageAccessible());
    }

    // Preferences restored from the XML backup with their types, Facebook link reset;
    // refused while the current preferences hold no level or the backup is malformed
    @Test
    public void restoreUserPrefs() throws Exception {
        startGoogle();
        SharedPreferences p = prefs();
        File backup = new File(Tools.getExtStorageDefaultsBackupFilePath());
        write(backup, "<map><string name=\"name\">Bob</string><boolean name=\"music\" value=\"true\"/>"
                + "<int name=\"level\" value=\"77\"/><long name=\"coins\" value=\"123456789012\"/>"
                + "<float name=\"volume\" value=\"0.5\"/><string name=\"fbid\">99</string>"
                + "<boolean name=\"didUserConnectToFacebook\" value=\"true\"/></map>");
        // The restore is refused while the current preferences hold no level, and nothing from the
        // backup is written.
        assertFalse(Tools.restoreUserPrefs());
        assertFalse(p.contains("name"));
        p.edit().putInt("level", 3).commit();
        assertTrue(Tools.restoreUserPrefs());
        assertEquals("Bob", p.getString("name", null));
        assertTrue(p.getBoolean("music", false));
        assertEquals(77, p.getInt("level", 0));
        // Each value keeps the type named by its XML tag; 123456789012 only fits as a long.
        assertEquals(123456789012L, p.getLong("coins", 0));
        assertEquals(0.5f, p.getFloat("volume", 0), 0);
        // The Facebook link is reset whatever the backup holds: fbid becomes "0" and
        // didUserConnectToFacebook becomes false.
        assertEquals("0", p.getString("fbid", null));
        assertFalse(p.getBoolean("didUserConnectToFacebook", true));
        write(backup, "<map><int name=\"level\"");
        // A truncated backup is refused.
        assertFalse(Tools.restoreUserPrefs());
    }

    // Restart: the game activity scheduled a second ahead
    @Test
    public void restartApplication() {
        startGoogle();
        // The time is read before the call for the lower bound, and the upper bound uses the time
        // after the call, so the trigger must fall 1000 ms after a moment inside the call.
        long now = System.currentTimeMillis();
        Tools.restartApplication();
        var alarm = shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(alarm.triggerAtTime >= now + 1000 && alarm.triggerAtTime <= System.currentTimeMillis() + 1000);
        assertEquals(SlotBonanzaActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    // Image save
    @Test
    public void saveImage() throws Exception {
        startGoogle();
        File png = new File(app().getCacheDir(), "shot.png");
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageSaver.saveImage(png.getPath());
        // The save finishes only after pending work runs, so settle comes before the Pictures
        // folder is listed.
        settle();
        File[] shots = pictures("").listFiles((dir, name) -> name.startsWith("screenshot_"));
        assertEquals(1, shots.length);
        // The name is screenshot_, then the uniqueID, then the unpadded time, then .jpg.
        assertTrue(shots[0].getName().matches("screenshot_" + prefs().getString("uniqueID", "")
                + "_\\d{1,2}:\\d{1,2}:\\d{1,2}\\.jpg"));
        byte[] jpeg = Files.readAllBytes(shots[0].toPath());
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF); // JPEG start of image
        // The source width of 4 pixels is kept through the PNG-to-JPEG save.
        assertEquals(4, BitmapFactory.decodeFile(shots[0].getPath()).getWidth());
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // The last broadcast asks the media scanner to index the new file; a toast then confirms
        // the save.
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(shots[0]), scan.getData());
        assertEquals("Image saved to 'Pictures' folder", ShadowToast.getTextOfLatestToast());
    }
}
