/*
 * Runs web commands from the Developer menu against StandIns' box. A supported command starts the
 * file viewer on the box's answer; an unsupported one only shows its HTTP error in a dialog.
 */
package com.cyratia.dream;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyratia.share.activity.FileViewerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandIns;

/** Menu "Developer", a web command: the box's answer in the file viewer, or its error. */
public class DeveloperTest extends ToolTestBase {

    void command(String cmd) {
        menu("Developer");
        pick(dialog().getWindow().getDecorView(), cmd);
    }

    @Test
    public void answerShownInFileViewer() {
        start();
        command("about");
        // The viewer is built from the intent the menu started and must show the model that the
        // box reports.
        Intent intent = next(app);
        FileViewerActivity viewer = Robolectric.buildActivity(FileViewerActivity.class, intent).setup().get();
        assertTrue(text(viewer.getWindow().getDecorView()).contains("<e2model>" + StandIns.box.model + "</e2model>"));
    }

    @Test
    public void unimplementedCommandShowsOnlyTheError() {
        start();
        command("about");
        // Takes the first started activity off the queue so that the final null check sees only
        // what the second command started.
        next(app);
        command("signal");
        waitFor(() -> dialogText().contains("HTTP 404"));
        // Idles after the error so that a late viewer start would still be caught.
        idle(300);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
