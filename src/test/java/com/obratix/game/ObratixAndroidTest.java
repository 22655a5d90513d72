/*
 * Checks ObratixAndroid's asset and storage helpers against the app's packed manifest, resources
 * and assets under Robolectric. Each test is independent and uses the Application as its context.
 */
package com.obratix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 4: assets and storage, with the packed manifest and resources. */
@RunWith(RobolectricTestRunner.class)
public class ObratixAndroidTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void packsTheAppsManifestAndResources() {
        assertEquals("com.obratix.game", app.getPackageName());
        assertEquals("Obratix", app.getString(R.string.app_name));
    }

    @Test
    public void readsAssetText() {
        // The text comes back whole, trailing newline included.
        assertEquals("Hello from the assets.\n", ObratixAndroid.readAssetText(app, "hello.txt"));
    }

    @Test
    public void readAssetTextGivesNullWhenMissingEmptyOrOverOneMebibyte() {
        assertNull(ObratixAndroid.readAssetText(app, "missing.txt"));
        assertNull(ObratixAndroid.readAssetText(app, ""));
        assertEquals(1 << 20, ObratixAndroid.readAssetText(app, "cap/max.txt").length());
        assertNull(ObratixAndroid.readAssetText(app, "cap/over.txt"));
    }

    @Test
    public void tellsWhetherAnAssetExists() {
        // Found two folders down, not only at the top of the assets.
        assertTrue(ObratixAndroid.hasAsset(app, "data/sub/level2.txt"));
        assertFalse(ObratixAndroid.hasAsset(app, "missing.txt"));
    }

    @Test
    public void answersStorageQueries() {
        File dir = app.getNoBackupFilesDir();
        // privateFilesDir is expected to be the no-backup files directory.
        assertEquals(dir.getAbsolutePath(), ObratixAndroid.privateFilesDir(app));
        long free = ObratixAndroid.usableBytes(new File(dir, "not/made/yet").getPath());
        assertTrue(free > 0);
        // For a path not made yet the answer equals dir.getUsableSpace(), while an empty path
        // gives -1.
        assertEquals(dir.getUsableSpace(), free);
        assertEquals(-1L, ObratixAndroid.usableBytes(""));
    }

    @Test
    public void copiesAnAssetTree() throws Exception {
        File dst = new File(app.getNoBackupFilesDir(), "copy");
        // The copy keeps the tree's layout, the sub folder included.
        assertTrue(ObratixAndroid.copyAssetTree(app, "data", dst.getPath()));
        assertEquals("level one\n", new String(Files.readAllBytes(new File(dst, "level1.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("level two\n", new String(Files.readAllBytes(new File(dst, "sub/level2.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void copyAssetTreeIsFalseWhenNothingIsCopied() {
        File dst = new File(app.getNoBackupFilesDir(), "none");
        assertFalse(ObratixAndroid.copyAssetTree(app, "missing", dst.getPath()));
        assertFalse(ObratixAndroid.copyAssetTree(app, "", dst.getPath()));
        // A copy that finds nothing must not leave an empty destination directory behind.
        assertFalse(dst.exists());
    }
}
