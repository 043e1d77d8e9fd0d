package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Menu "App Folder": the app's folder with its folders and txt files; folders open, a file is picked. Menu "App Info". */
public class AppFolderTest extends ToolTestBase {

    static String names(ListView lv) {
        StringBuilder sb = new StringBuilder();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) sb.append(((java.io.File) a.getItem(i)).getName()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void listsFoldersAndTextFiles() {
        start();
        menu("App Folder");
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, next(app)).setup().get();
        ListView lv = first(explorer.getWindow().getDecorView(), ListView.class);
        assertEquals("Videos epg log Release-Notes.txt", names(lv));
        pick(lv, new java.io.File(app.program_folder, "log").getPath());
        assertEquals("logfile.txt", names(lv));
        pick(lv, new java.io.File(app.program_folder, "log/logfile.txt").getPath());
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
    }

    @Test
    public void appInfoAsksForTheAppDetailsScreen() {
        start();
        menu("App Info");
        android.content.Intent intent = next(app);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.cyratia.dream", intent.getDataString());
    }
}
