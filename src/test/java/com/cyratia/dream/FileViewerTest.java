/*
 * Exercises the shared file viewer activity in two ways: with the box's about answer, which the
 * app writes to tmp.txt in its program folder, and with a file the test writes itself and asks the
 * viewer to poll. The first ImageButton opens the viewer's popup menu. Filter and Find take their
 * text from an EditText in a dialog confirmed with OK. The fields hold the viewer and its line
 * list for menuWithText, so openViewer must run first.
 */
package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.share.activity.FileViewerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The file viewer with a text result (the box's about answer): lines, Filter, Find, Export, Exit. */
public class FileViewerTest extends ToolTestBase {

    FileViewerActivity viewer;
    ListView lines;

    void openViewer() {
        start();
        menu("Developer");
        pick(dialog().getWindow().getDecorView(), "about");
        // The viewer is built from the intent the menu started, and its first ListView holds the
        // lines.
        viewer = Robolectric.buildActivity(FileViewerActivity.class, next(app)).setup().get();
        lines = first(viewer.getWindow().getDecorView(), ListView.class);
    }

    void menuWithText(String item, String text) {
        first(viewer.getWindow().getDecorView(), ImageButton.class).performClick();
        popup(viewer, item);
        first(dialog().getWindow().getDecorView(), EditText.class).setText(text);
        clickInDialog("OK");
    }

    @Test
    public void filterFindExportExit() throws Exception {
        openViewer();
        // Before filtering there is one row per line of tmp.txt.
        assertEquals(Files.readAllLines(new File(app.program_folder, "tmp.txt").toPath()).size(), lines.getAdapter().getCount());
        menuWithText("Filter", "VERSION>");
        // Filtering on "VERSION>" keeps 3 lines of the answer.
        assertEquals(3, lines.getAdapter().getCount());
        menuWithText("Find", "webif");
        TextView found = (TextView) lines.getAdapter().getView(2, null, lines);
        // Find marks matching rows by text colour, opaque yellow in ARGB. Row 2 of the filtered
        // list holds "webif".
        assertEquals(0xFFFFFF00, found.getCurrentTextColor());

        first(viewer.getWindow().getDecorView(), ImageButton.class).performClick();
        popup(viewer, "Export");
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // Export starts a chooser that wraps an ACTION_SEND intent. Its stream is a content URI
        // for tmp.txt under the app's authority.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.cyratia.dream/files/tmp.txt", uri.toString());

        first(viewer.getWindow().getDecorView(), ImageButton.class).performClick();
        popup(viewer, "Exit");
        assertTrue(viewer.isFinishing());
        // Exit finishes the viewer with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    /** A viewer that watches its file stops watching when it is closed. */
    @Test
    public void watchingEndsWhenTheViewerCloses() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "watched.txt");
        Files.write(file.toPath(), "one\n".getBytes());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileViewerActivity.class);
        intent.putExtra("file_name", file.getPath());
        // update_msec makes the viewer re-read the file on a timer, here every 1000 ms.
        intent.putExtra("update_msec", 1000);
        ActivityController<FileViewerActivity> watcher = Robolectric.buildActivity(FileViewerActivity.class, intent).setup();
        Field field = FileViewerActivity.class.getDeclaredField("handler");
        field.setAccessible(true);
        // The poll is a message with what 0 on the viewer's private handler, which is read by
        // reflection. It must be queued after setup and gone after destroy.
        Handler poll = (Handler) field.get(watcher.get());
        assertTrue(poll.hasMessages(0));
        watcher.pause().stop().destroy();
        assertFalse(poll.hasMessages(0));
    }

    @Test
    public void findWithoutMatchSaysSo() {
        openViewer();
        menuWithText("Find", "no such text");
        // A Find with no match reports through a toast, not through the list.
        assertEquals("Pattern not found", toast());
    }
}
