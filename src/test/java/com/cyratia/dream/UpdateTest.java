/*
 * Each test either sets StandIns.updateFolder to a temporary folder or keeps the default one, then
 * starts the app. At start-up a dialog appears only when the server has a newer version. The
 * "Update" menu always shows its result, up to date or an error. The download test follows the
 * path through the install intent to the bytes saved in the program folder.
 */
package com.cyratia.dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import standin.StandIns;

/** The start-up check and menu "Update" against the update server's version (installed: 1.00). */
public class UpdateTest extends ToolTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void newerVersionOfferedAtStartDownloadedAndInstalled() throws Exception {
        // The version file and the package go into a "dreamboxcontrol" folder under the served
        // root.
        File dir = folder.newFolder("dreamboxcontrol");
        Files.write(new File(dir, "version.txt").toPath(), "1.05\n".getBytes());
        byte[] apk = new byte[5000];
        // 5000 bytes with a 7 at the end: a short or empty download fails the byte comparison.
        apk[4999] = 7;
        Files.write(new File(dir, "DreamBoxControl.apk").toPath(), apk);
        StandIns.updateFolder = folder.getRoot();
        start();
        assertTrue(dialogText().contains("Server:  1.05"));
        clickInDialog("Download");
        // Waits for the install activity, which is started from a background thread.
        Intent install = next(app);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is passed as a content URI through the FileProvider, not as a file path.
        assertEquals("content://com.cyratia.dream/files/DreamBoxControl.apk", install.getData().toString());
        assertArrayEquals(apk, Files.readAllBytes(new File(app.program_folder, "DreamBoxControl.apk").toPath()));
    }

    @Test
    public void sameVersionSilentAtStartUpToDateInMenu() {
        start();
        // The default server reports the installed version, so nothing is shown at start.
        assertNull(dialog());
        menu("Update");
        waitFor(() -> dialog() != null);
        String text = dialogText();
        assertTrue(text.contains("Server:  1.00") && text.contains("up to date"));
        assertFalse(text.contains("Download"));
    }

    @Test
    public void noVersionOnServerSilentAtStartErrorInMenu() {
        // The root is empty, so asking for the version file gets HTTP 404.
        StandIns.updateFolder = folder.getRoot();
        start();
        assertNull(dialog());
        menu("Update");
        waitFor(() -> dialog() != null);
        assertTrue(dialogText().contains("Update Error"));
        assertTrue(dialogText().contains("HTTP 404"));
    }
}
