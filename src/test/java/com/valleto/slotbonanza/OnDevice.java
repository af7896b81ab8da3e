package com.valleto.slotbonanza;

import static android.os.Environment.DIRECTORY_PICTURES;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A device whose shared storage keeps one place for the whole run, as a phone's does: the app
 * fixes storage paths in statics at first use, so each test gets the same folder, emptied.
 */
abstract class OnDevice extends GameTest {
    static Path storage;

    @Before
    public void storage() throws Exception {
        if (storage == null) storage = Files.createTempDirectory("storage");
        try (Stream<Path> s = Files.walk(storage)) {
            s.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(storage)).forEach(p -> p.toFile().delete());
        }
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return prefs("Cocos2dxPrefsFile");
    }

    static File pictures(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(DIRECTORY_PICTURES), name);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes());
    }
}
