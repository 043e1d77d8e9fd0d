/*
 * Shows a text file as a scrolling list of lines, with a title bar, an optional menu button and a
 * status bar built in code in onCreate. loadFile reads the file into the fixed-size buffer array,
 * keeping only lines that contain the current lowercase filter, and the adapter renders the first
 * line_count entries, painting the row at selection in yellow. The filter and find dialogs set
 * filter or find_pattern and then call loadFile or findNext, and findNext moves selection and
 * scrolls with scrollToLine. When update_msec is nonzero, a handler poll watches the file's
 * modification time and reloads only while the last line is on screen. Leaving through the menu's
 * Exit item or the back key returns RESULT_OK with a "file_viewer" extra.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyPopupMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

//------------------------------------------------------------------------------------------------
public class FileViewerActivity extends Activity {

    static final int BLUE     = 0xFF003d8f;
    static final int DARKBLUE = 0xFF00285e;
    static final int GREY     = 0xFFdddddd;
    static final int YELLOW   = 0xFFeeee77;

    LinearLayout    layout, title_layout, bottom_layout;
    TextView        title_text, bottom_left, bottom_right, tv;
    ImageButton     menu_button;
    Button          but1, but2;
    ListView        lv;
    BaseAdapter     adapter;
    MyPopupMenu     popup_menu;

    /**
     * Title bar background and the colour the menu button shows while pressed.
     */
    int     title_bg_clr = BLUE, title_hi_clr = YELLOW;
    Handler handler = new Handler();

    String          file_name;
    File            file;
    /**
     * Zero means no menu button is created in onCreate.
     */
    int             menu_image = 0; // Res id
    /**
     * Read from the launching intent; only whether it is zero matters, because the poll interval
     * is fixed.
     */
    int             update_msec = 0;

    /**
     * Null shows every line; otherwise only lines whose lowercase text contains this string are
     * kept. An empty string keeps every line, since indexOf("") returns 0.
     */
    String          filter = null;
    String          find_pattern = "";

    /**
     * At most this many lines are kept; later lines are counted but dropped, and line_count is
     * clamped after reading.
     */
    int             buf_size = 65536;
    String[]        buffer = new String[buf_size];
    int             line_count = 0;
    /**
     * Buffer index of the highlighted match, or -1 when there is none.
     */
    int             selection = -1;
    /**
     * Sum of line lengths plus one per line, so it counts characters with one newline each, not
     * bytes on disk.
     */
    long   bytes = 0;

    /**
     * Modification time last seen by the poll, used to detect a change.
     */
    long   modified_t = 0;
    long   last_modified = 0;

    void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts dip to pixels against the 160 dpi baseline, truncating; on a 480 dpi screen the
     * scale is 3, so 10 dip gives 30 px.
     */
    int DipToPixel(float dip) {
        float scale = getResources().getDisplayMetrics().densityDpi / 160.0f;
        return (int) (dip * scale);
    }

    /**
     * Builds an email send intent with the file name as subject and body and the file attached as
     * a content URI, then lets the user pick the app.
     */
    void sendFile(File f) {

        String mailid[]  = new String[] {"recipient@mail.example"};
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, mailid);
        i.putExtra(Intent.EXTRA_SUBJECT, f.getName());
        i.putExtra(Intent.EXTRA_TEXT, f.getName());
        i.setType("message/rfc822");

        // The package name serves as the provider authority, so a FileProvider with that authority
        // must be declared; getUriForFile throws IllegalArgumentException for a file outside its
        // configured paths.
        Uri uri = FileProvider.getUriForFile(this,  getPackageName(), f);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(i,"Export"));
    }

    /**
     * Rereads the whole file from the start each call, so filter changes and file growth are both
     * handled by calling it again.
     */
    void loadFile() {

        title_text.setText(file.getName());
        // A missing file leaves the buffer, counts and list as they were from the last load.
        if (!file.exists()) return;

        line_count = 0; bytes = 0;
        try (FileReader    fr = new FileReader(file);
             BufferedReader br = new BufferedReader(fr)) {
            String           s;
            while ((s = br.readLine()) != null) {

                if (filter != null) {
                    // Lines are lowercased before matching; the filter is already lowercased when
                    // the dialog stores it.
                    if (s.toLowerCase().indexOf(filter) == -1) continue;
                }

                // Past the buffer's end the line is not stored, but counting continues so the true
                // total can be reported below.
                if (line_count < buffer.length) buffer[line_count] = s;
                line_count++; bytes += (s.length() + 1);
            }

        } catch (IOException e) {
            // Lines read before the failure stay in the buffer and are shown.
            showToast("FileViewer: " + e.toString());
        }

        // With 70000 lines the toast reads "70000  Lines" and line_count becomes 65536; a file of
        // exactly 65536 lines shows no toast.
        if (line_count > buffer.length) {
            showToast(line_count + "  Lines");
            line_count = buffer.length;
        }
        bottom_left.setText("" + line_count);
        // getCount returns line_count, so the list picks up the new length here.
        adapter.notifyDataSetChanged();
    }

    //--------------------------------------------------------------------------------------------
    void filter_dialog() {

        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle("Filter");

        final EditText edit = dialog.newEditText();
        edit.setTextSize(20.0f);
        edit.requestFocus();
        dialog.setView(edit);

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog_if, int which) {
                // Lowercasing here matches the lowercase comparison in loadFile.
                filter = edit.getText().toString().toLowerCase();
                loadFile();
            }
        });

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog_if, int which) {
                // Cancel clears any filter and reloads, so the dialog also serves to show all
                // lines again.
                filter = null;
                loadFile();
            }
        });

        dialog.show();
    }

    //--------------------------------------------------------------------------------------------
    void find_dialog() {

        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle("Find");

        final EditText edit = dialog.newEditText();
        // Prefills the previous pattern so OK alone searches for the next match again.
        edit.setText(find_pattern);
        edit.setTextSize(20.0f);
        edit.requestFocus();
        dialog.setView(edit);

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog_if, int which) {
                find_pattern = edit.getText().toString().toLowerCase();
                findNext();
            }
        });

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog_if, int which) {
                // Clearing the pattern also changes what a tap on a row does, making it reload and
                // jump to the end.
                find_pattern = "";
                selection = -1;
                adapter.notifyDataSetChanged();
            }
        });

        dialog.show();
    }


    //--------------------------------------------------------------------------------------------
    void scrollToLine(final int pos) {

        // Refreshes rows first so a new selection colour is drawn before scrolling.
        adapter.notifyDataSetChanged();

        // Posted so the position is read after the list has laid out the refreshed data.
        lv.post(new Runnable() {
            @Override
            public void run() {

                int max_skip    = 50;
                int delta       = 10;
                int first_pos   = lv.getFirstVisiblePosition();
                int target      = pos;

                if (target > first_pos) { // Scroll down

                    if (target > (first_pos + max_skip)) {
                        lv.setSelection(target - max_skip); // jump close
                    }
                    // Aiming past the target leaves some rows below it, so the line does not sit
                    // on the bottom edge.
                    target += delta;
                }
                if (target < first_pos) { // Scroll up

                   int ms = max_skip / 2;
                   if (target < (first_pos - ms)) lv.setSelection(target + ms);
                    target -= 5;
                }

                lv.smoothScrollToPosition(target);
            }
        });
    }

    //--------------------------------------------------------------------------------------------
    void findNext() {

        if (find_pattern.equals(""))    return;
        // Searching starts just after the current selection; with -1 the first line checked is 0.
        int start = selection;
        // Reset first so a failed search also removes the old highlight.
        selection = -1;

        // Wraps around the buffer and checks each line once, ending on the current one; with 5
        // lines and selection 3 the order is 4, 0, 1, 2, 3. With no lines the loop does not run
        // and the search fails.
        for (int i=0; i<line_count; i++) {
            start++; start = start % line_count;
            if (buffer[start].toLowerCase().indexOf(find_pattern) != -1) {
                selection = start; break;
            }
        }

        if (selection == -1) {
            showToast("Pattern not found");
            return;
        }
        scrollToLine(selection);
        adapter.notifyDataSetChanged();
    }

    //--------------------------------------------------------------------------------------------
    void init_menu() {

        popup_menu = new MyPopupMenu(this) {
            // action_id is the third argument given to add below; each case maps one id to its
            // action.
            @Override public void callMenuAction(View v, int action, int action_id) {
                switch (action_id) {

                    case 1:
                        scrollToLine(0);
                        break;
                    case 2:
                        loadFile();
                        scrollToLine(line_count - 1);
                        break;
                    case 3:
                        sendFile(file);
                        break;
                    case 4:
                        filter_dialog();
                        break;
                    case 5:
                        find_dialog();
                        break;
                    case 6:
                        Intent intent = new Intent();
                        intent.putExtra("file_viewer", "ok");
                        // Same result as onBackPressed, so the caller sees the same outcome for
                        // either way out.
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        break;
                }
            }
            @Override public void dismissHandler() {
            }
        };

        popup_menu.setAnchorView(menu_button);
        popup_menu.setAutoDismiss(true);
        popup_menu.setTextSize(19);
        popup_menu.setWidth(175);

        popup_menu.add("Export",         0,  3);
        popup_menu.add("Filter",         0,  4);
        popup_menu.add("Find",           0,  5);
        popup_menu.add("Exit",           0,  6);
    }

    private class MyFileObserver extends FileObserver {
        public String file_path;

        public MyFileObserver (String path) {
            super(path, FileObserver.ALL_EVENTS);
            file_path = path;
            showToast("observer: file = " + path);
        }
        @Override
        public void onEvent(int event, String path) {
            showToast("event = " + event + " path = " + path);
            if (path == null) return;
            if ((event & FileObserver.MODIFY) != 0) {
                loadFile();
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    @Override public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        file_name  = b.getString("file_name");
        menu_image = b.getInt("menu_image", 0);
        update_msec = b.getInt("update_msec", 0);

        // Path taken from the required "file_name" extra; loadFile and the poll both read this
        // File.
        file = new File(file_name);

        // One dip in pixels; all padding and margins below are multiples of it.
        final int dp = DipToPixel(1);

        title_layout = new LinearLayout(this);
        title_layout.setOrientation(LinearLayout.HORIZONTAL);

        title_text = new TextView(this);
        title_text.setTextSize(18);
        title_text.setSingleLine(true);
        title_text.setTextColor(Color.WHITE);
        title_text.setTypeface(null, Typeface.BOLD);
        title_text.setBackgroundColor(title_bg_clr);
        title_text.setPadding(dp * 10, dp * 2, dp * 2, dp * 3);
        title_text.setGravity(Gravity.CENTER_VERTICAL);
        title_text.setClickable(true);
        title_text.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                scrollToLine(0);
            }});

        title_layout.addView(title_text);
        ((LinearLayout.LayoutParams) title_text.getLayoutParams()).width  = LinearLayout.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams) title_text.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams) title_text.getLayoutParams()).weight = 1;

        // The menu button, and with it the popup anchor, exist only when a nonzero image resource
        // is passed.
        if (menu_image > 0) {

            menu_button = new ImageButton(this);
            menu_button.setPadding(dp * 10, dp * 7, dp * 10, dp * 10);
            menu_button.setBackgroundColor(title_bg_clr);
            menu_button.setImageResource(menu_image);

            menu_button.setOnTouchListener(new OnTouchListener() {
                // Swaps the background while pressed; returning false lets the click listener
                // below still fire.
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Highlight stays until ACTION_UP, so a cancelled gesture may leave it
                        // set.
                        v.setBackgroundColor(title_hi_clr);;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setBackgroundColor(title_bg_clr);
                    }
                    return false;
                }});

            menu_button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    popup_menu.show(2000, -10);
                }
            });
            title_layout.addView(menu_button);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) menu_button.getLayoutParams();
            lp.leftMargin = dp;
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
        }

        bottom_layout = new LinearLayout(this);
        bottom_layout.setOrientation(LinearLayout.HORIZONTAL);

        bottom_left = new TextView(this);
        bottom_left.setTextSize(18);
        bottom_left.setSingleLine(true);
        bottom_left.setTextColor(0xFF222222);
        bottom_left.setBackgroundColor(GREY);
        bottom_left.setPadding(dp * 10, dp * 2, dp * 2, dp * 3);
        bottom_left.setGravity(Gravity.CENTER_VERTICAL);

        bottom_right = new TextView(this);
        bottom_right.setTextSize(18);
        bottom_right.setSingleLine(true);
        bottom_right.setTextColor(0xFF222222);
        bottom_right.setBackgroundColor(GREY);
        bottom_right.setPadding(dp * 2, dp * 2, dp * 12, dp * 3);
        bottom_right.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        bottom_layout.addView(bottom_left);
        ((LinearLayout.LayoutParams) bottom_left.getLayoutParams()).width  = LinearLayout.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams) bottom_left.getLayoutParams()).weight = 1;

        // The right cell has a fixed 200 dip width; the left cell's weight takes the remaining
        // space.
        bottom_layout.addView(bottom_right);
        ((LinearLayout.LayoutParams) bottom_right.getLayoutParams()).width = dp * 200;

        lv              = new ListView(this);
        adapter = new BaseAdapter() {

            @Override public int getCount() {
                return line_count;
            }

            // Only valid for positions below line_count, which the list guarantees through
            // getCount.
            public Object getItem(int position) {
                return buffer[position];
            }

            public long getItemId(int position) {
                return position;
            }

            @Override public View getView(int position, View convertView, ViewGroup  parent) {

                // Recycled views carry the previous row's colour and text, so every property is
                // set again below on each call.
                TextView tv = (TextView) convertView;
                if (tv == null) {
                    tv = new TextView(FileViewerActivity.this);
                }

                tv.setBackgroundColor(0xFF333333);
                tv.setPadding(dp * 5, 0, 0, 0);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                tv.setTypeface(Typeface.MONOSPACE);
                if (position == selection) {
                    tv.setTextColor(0xFFFFFF00);
                } else {
                    tv.setTextColor(Color.WHITE);
                }
                tv.setText(buffer[position]);

                tv.setClickable(true);
                // Tapping any row reloads and jumps to the end when no find pattern is set;
                // otherwise it steps to the next match.
                tv.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (find_pattern.equals("")) {
                            loadFile();
                            scrollToLine(line_count-1);
                        }
                        else {
                            findNext();
                        }
                    }});

                return tv;
            }};

        lv.setAdapter(adapter);
        lv.setBackgroundColor(0xFF333333);
        lv.setDivider(new ColorDrawable(0xFF555555));
        lv.setDividerHeight(1);

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Shows the count of rows up to the last visible one against the total, replacing
                // the plain line count set by loadFile once the list scrolls.
                bottom_left.setText((firstVisibleItem + visibleItemCount) + " / " + totalItemCount);
                // Byte total from the last load; it refreshes only when the list reports a scroll.
                bottom_right.setText(bytes + "");
            }

            @Override public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }
        });

        layout  = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title_layout);

        layout.addView(lv);
        ((LinearLayout.LayoutParams) lv.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams) lv.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams) lv.getLayoutParams()).weight = 1;

        layout.addView(bottom_layout);
        setContentView(layout);

        adjustLayout(layout, 0xFF222222);

        init_menu();
        // The menu is built before the first load.
        loadFile();
        // Baseline for the poll; File.lastModified returns 0 for a missing file, so a file
        // appearing later counts as a change.
        modified_t = file.lastModified();

        if (update_msec == 0) return;

        //--------------------------------------------------------------------------------------------
        Runnable update = new Runnable() {
            @Override public void run() {

                long new_modified = file.lastModified();
                if (new_modified != modified_t) {
                    // Reloads only when the last line is visible, so a reader scrolled up is not
                    // moved; the new time is stored either way, so a change seen while scrolled up
                    // triggers no later reload.
                    if (lv.getLastVisiblePosition() == (line_count - 1)) {
                        loadFile();
                        scrollToLine(line_count-1);
                    }
                    modified_t = new_modified;
                }
                // The poll reschedules itself every 250 ms no matter what update_msec holds;
                // update_msec only switches polling on or off. onDestroy ends it.
                handler.postDelayed(this, 250);
            }};

        // First run is deferred; the poll repeats itself from there.
        handler.postDelayed(update, 250);
    }

    @Override protected void onDestroy() {
        // A null token removes every pending callback and message on this handler, including the
        // repeating poll.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    @Override protected void onRestart() {
        super.onRestart();
    }
    @Override protected void onStart() {
        super.onStart();
    }
    @Override protected void onResume() {
        super.onResume();
    }
    @Override protected void onPause() {
        super.onPause();
    }
    @Override protected void onStop() {
        super.onStop();
    }

    @Override public void onBackPressed() {
        // Sets the result before the superclass finishes the activity, so the caller receives it.
        Intent i = new Intent();
        i.putExtra("file_viewer", "ok");
        setResult(Activity.RESULT_OK, i);
        super.onBackPressed();
    }
}
