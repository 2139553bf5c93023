package com.android.emu.coreservice;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    final EmulatorHost host = new EmulatorHost();
    File external;
    byte[] apk;

    @Before
    public void start() throws Exception {
        host.start();
        external = Environment.getExternalStorageDirectory();
        // A real APK-format file from the build. It must exist before these tests run.
        apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** A file in the app's files folder, made of name and content pairs: a zip unless name is null. */
    File file(String name, Object... entries) throws Exception {
        File file = new File(host.app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            // Entries alternate name and content. String content is written as UTF-8, anything
            // else must be a byte[], and an odd count throws.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(UTF_8) : (byte[]) entries[i + 1]);
            }
        }
        return file;
    }

    /**
     * A minimal xapk manifest. splits and expansions are pasted in as JSON objects, and "" gives
     * an empty array.
     */
    static String manifest(String splits, String expansions) {
        return "{\"package_name\":\"com.android.emu.coreservice\",\"xapk_version\":2,\"name\":\"CoreService\","
                + "\"min_sdk_version\":\"21\",\"target_sdk_version\":\"28\",\"total_size\":100,"
                + "\"split_apks\":[" + splits + "],\"expansions\":[" + expansions + "]}";
    }

    String install(int context, File file) throws Exception {
        // The path enters the JSON unescaped, so it must hold no quote or backslash.
        host.send(context, "{\"cmd\":200,\"packageFile\":\"" + file.getPath() + "\"}");
        return host.next(5000);
    }

    PackageInstaller installer() {
        return host.app.getPackageManager().getPackageInstaller();
    }

    @Test
    public void apkGoesThroughTheInstallerWhileMissingAndNonApkFilesAreRefused() throws Exception {
        File game = new File(host.app.getFilesDir(), "game.apk");
        Files.write(game.toPath(), apk);
        // Answer 0 with one installer session opened.
        assertEquals("1 {\"result\":0}", install(1, game));
        assertEquals(1, installer().getAllSessions().size());
        // A missing file answers -3.
        assertEquals("2 {\"result\":-3}", install(2, new File(host.app.getFilesDir(), "missing.apk")));
        File text = new File(host.app.getFilesDir(), "text.apk");
        Files.write(text.toPath(), "not an apk".getBytes(UTF_8));
        // A file that is not an APK answers -2.
        assertEquals("3 {\"result\":-2}", install(3, text));
    }

    @Test
    public void singleSplitXapkUnpacksItsObbAndInstallsItsApk() throws Exception {
        File xapk = file("game.xapk", "manifest.json", manifest("{\"file\":\"base.apk\",\"id\":\"base\"}",
                "{\"file\":\"main.obb\",\"install_location\":\"EXTERNAL_STORAGE\",\"install_path\":\"Android/obb/game/main.obb\"}"),
                "base.apk", apk, "main.obb", "expansion");
        assertEquals("1 {\"result\":0}", install(1, xapk));
        // The expansion lands at its install_path under external storage.
        assertArrayEquals("expansion".getBytes(UTF_8), Files.readAllBytes(new File(external, "Android/obb/game/main.obb").toPath()));
        // The unpacking folder is removed after the install.
        assertFalse(new File(external, "xApkInstaller").exists());
    }

    @Test
    public void multiSplitXapkGoesThroughOneSession() throws Exception {
        // Passing "" leaves the expansions array empty.
        File xapk = file("game.xapk", "manifest.json", manifest("{\"file\":\"base.apk\",\"id\":\"base\"},{\"file\":\"config.apk\",\"id\":\"config\"}", ""),
                "base.apk", apk, "config.apk", apk);
        assertEquals("1 {\"result\":0}", install(1, xapk));
        // Both splits go into a single installer session.
        assertEquals(1, installer().getAllSessions().size());
        assertFalse(new File(external, "xApkInstaller").exists());
    }

    @Test
    public void brokenXapksAreRefusedAndWriteNothing() throws Exception {
        String split = "{\"file\":\"base.apk\",\"id\":\"base\"}";
        // A xapk without manifest.json answers -1.
        assertEquals("1 {\"result\":-1}", install(1, file("none.xapk", "base.apk", apk)));
        // A manifest that is not valid JSON answers -1.
        assertEquals("2 {\"result\":-1}", install(2, file("broken.xapk", "manifest.json", "{\"package_name\":", "base.apk", apk)));
        // An install_path that leaves external storage answers -1.
        assertEquals("3 {\"result\":-1}", install(3, file("escape.xapk", "manifest.json", manifest(split,
                "{\"file\":\"main.obb\",\"install_location\":\"EXTERNAL_STORAGE\",\"install_path\":\"../escape/main.obb\"}"),
                "base.apk", apk, "main.obb", "expansion")));
        // Nothing is written outside external storage.
        assertFalse(new File(external.getParentFile(), "escape").exists());
        assertFalse(new File(external, "xApkInstaller").exists());
        // Even the valid base.apk opens no session.
        assertEquals(0, installer().getAllSessions().size());
    }
}
