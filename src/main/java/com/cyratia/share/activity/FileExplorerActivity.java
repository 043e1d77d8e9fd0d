/*
 * Browses the file system from a start folder and returns the chosen file to the caller.
 * loadFolder refills the shared files list and notifies the adapter, whose getView builds each row
 * through itemView; list clicks go to pick, which either loads the folder or finishes with the
 * result. The image getters return 0 here, so rows have no icons and there is no menu button
 * unless a subclass overrides them with drawable ids.
 */
package com.cyratia.share.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

//------------------------------------------------------------------------------------------------
// Lists the folders and the files with one of the extensions (extra "file_extensions") of a
// folder (extra "file_path"). A folder is entered; a file finishes with RESULT_OK and its path in
// the extra "file_path". The menu goes up a folder or exits.
public class FileExplorerActivity extends Activity {

    static final int BLUE = 0xFF003d8f;

    TextView          title_text;
    ListView          lv;
    BaseAdapter       adapter;
    MyPopupMenu       popup_menu;
    File              folder;
    /**
     * Null when the extra is missing, which shows every file.
     */
    ArrayList<String> extensions;
    /**
     * The entries of the current folder in display order; the adapter and the click listener both
     * index into it by position.
     */
    ArrayList<File>   files = new ArrayList<>();

    protected int getFileImageRes()   { return 0; }
    protected int getFolderImageRes() { return 0; }
    protected int getMenuImageRes()   { return 0; }

    /**
     * Folders always pass. The match ignores case, so ".ts" accepts "Movie.TS".
     */
    boolean shown(File f) {
        if (f.isDirectory() || extensions == null) return true;
        String name = f.getName().toLowerCase();
        for (String ext : extensions) {
            if (name.endsWith(ext.toLowerCase())) return true;
        }
        return false;
    }

    // Folders first, then files, each sorted by name.
    void loadFolder(File dir) {
        folder = dir;
        title_text.setText(dir.getPath());
        files.clear();
        // listFiles returns null for a folder that cannot be read, which then shows as empty.
        File[] list = dir.listFiles();
        if (list == null) list = new File[0];
        // File sorts by path with case counting, so "Zed" comes before "apple".
        Arrays.sort(list);
        for (File f : list) if (f.isDirectory()) files.add(f);
        for (File f : list) if (!f.isDirectory() && shown(f)) files.add(f);
        // Without this the list view keeps showing the previous folder's rows.
        adapter.notifyDataSetChanged();
    }

    void pick(File f) {
        if (f.isDirectory()) {
            loadFolder(f);
            return;
        }
        Intent i = new Intent();
        i.putExtra("file_path", f.getPath());
        setResult(RESULT_OK, i);
        finish();
    }

    View itemView(File f) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(10, 10, 10, 10);
        // A zero resource id means no icon, and only the name is shown.
        int image = f.isDirectory() ? getFolderImageRes() : getFileImageRes();
        if (image != 0) {
            ImageView iv = new ImageView(this);
            iv.setImageResource(image);
            row.addView(iv);
        }
        TextView tv = new TextView(this);
        tv.setTextSize(18);
        tv.setPadding(20, 0, 0, 0);
        tv.setText(f.getName());
        row.addView(tv);
        return row;
    }

    void init_menu(View anchor) {
        popup_menu = new MyPopupMenu(this) {
            @Override public void callMenuAction(View v, int action, int action_id) {
                // Up does nothing at the file system root, where getParentFile is null.
                if (action_id == 1 && folder.getParentFile() != null) loadFolder(folder.getParentFile());
                if (action_id == 2) finish();
            }
        };
        popup_menu.setAnchorView(anchor);
        popup_menu.add("Up", 0, 1);
        popup_menu.add("Exit", 0, 2);
    }

    @Override public void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        extensions = b.getStringArrayList("file_extensions");

        LinearLayout title_layout = new LinearLayout(this);
        title_layout.setBackgroundColor(BLUE);
        title_text = new TextView(this);
        title_text.setTextSize(18);
        title_text.setSingleLine(true);
        title_text.setTextColor(Color.WHITE);
        title_text.setTypeface(null, Typeface.BOLD);
        title_text.setPadding(20, 10, 10, 10);
        title_text.setGravity(Gravity.CENTER_VERTICAL);
        title_layout.addView(title_text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        if (getMenuImageRes() != 0) {
            final ImageButton menu_button = new ImageButton(this);
            menu_button.setBackgroundColor(BLUE);
            menu_button.setImageResource(getMenuImageRes());
            menu_button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // An x of 2000 pushes the popup right until it is held on the screen, aligning
                    // it with the right edge.
                    popup_menu.show(2000, -10);
                }
            });
            title_layout.addView(menu_button);
            // popup_menu exists only when this button does, so the click listener above never
            // finds it null.
            init_menu(menu_button);
        }

        lv = new ListView(this);
        adapter = new BaseAdapter() {
            public int getCount()                { return files.size(); }
            public Object getItem(int position)  { return files.get(position); }
            public long getItemId(int position)  { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is built on every call; convertView is not reused.
                return itemView(files.get(position));
            }
        };
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                pick(files.get(position));
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title_layout);
        layout.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        adjustLayout(layout, 0xFF222222);
        // Loaded last because loadFolder writes to title_text and notifies the adapter, both made
        // above.
        loadFolder(new File(b.getString("file_path")));
    }
}
