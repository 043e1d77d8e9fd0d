/*
 * Base activity that holds the state shared by the app's screens and declares, as abstract
 * methods, the operations its subclasses provide, among them DreamBasic's file, intent, progress
 * and network helpers. Per-page parallel arrays are sized by VIEW_NUM, so one page index picks a
 * page's layout, spinner, list and adapter together. Connection state such as config, atHome,
 * dreamBoxFound and currentState, and UI objects such as handler, the title bar views and
 * progressDialog, are plain fields read and written by the subclass methods. Subclass code running
 * on worker threads reaches views through handler. The small helpers defined here manage one
 * remembered dialog and the cast of a page's list.
 */
package com.cyratia.dream;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyratia.share.app.PermissionHandler;
import com.cyratia.share.app.SoftwareUpdate;
import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.network.HttpClient;
import com.cyratia.share.network.HttpsClient;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public abstract class DreamRoot extends Activity {

	/**
	 * Connection settings read by DreamBasic: the local and remote host and port, the login, and
	 * the TV's host, port and MAC address.
	 */
	DreamConfig config;

	Activity activity;
	Context context;
	WindowManager wm;
	/**
	 * Used by DreamBasic to post view changes from worker threads onto the thread that owns this
	 * handler's looper.
	 */
	Handler handler;
	LayoutInflater inflater;

	int screen_width;
	int screen_height;

	// files and folders
	File sd_root;
	/**
	 * The folder that write_bitmap, showTextFile and startFileExplorer work in. It must be set
	 * before they run, since new File(null, name) ignores the parent and resolves name on its own.
	 */
	File program_folder;
	File video_folder;
	File epg_folder;

	File log_folder;
	File log_file;

	FileWriter log_writer;
	/**
	 * Release notes file whose path aboutActivity passes to the about screen.
	 */
	File relnotes_file;
	File sn_file;

	// config and preferences
	public static final String PREFS_NAME = "DreamControlPrefs";

	/**
	 * Five state names, read by position 0 to 4. A state outside that range has no entry.
	 */
	String[] timerStateName = {
			"geplant", "in Vorbereitung", "in Ausführung", "beendet", "Error"
	};

	PermissionHandler perm_handler;

	// layout elements
	CountDownTimer cdt;
	LinearLayout splash_layout;
	TextView splash_line1;
	TextView splash_line2;
	TextView splash_line3;

	LinearLayout layout;
	LinearLayout main_layout;
	ViewPager viewPager;
	LinearLayout epg_layout;
	LinearLayout epg_view;
	ProgressBar epg_progress;
	ArrayList<ServiceInfo> epg_list;

	LinearLayout title_bar;
	TextView title_text;
	ProgressBar title_progress;
	ImageButton menu_button;

	HttpClient http_client;
	HttpsClient https_client;
	SoftwareUpdate update;

	SamsungApp samsungApp;
	RemoteSamsung samsung_rc;
	RemoteDream dream_rc;

	String app_name = "DreamBox Control";
	String app_dir_name = "DreamBoxControl";
	String app_lang = "English";

	String svn_revision;
	String build_string;

	Language lang;
	boolean initialized = false;
	boolean showMessages = true;
	/**
	 * In remoteActivity, chooses between the local and the remote host and port, and whether SSL
	 * is used.
	 */
	boolean atHome = false;
	/**
	 * remoteActivity passes the box's host, port and login only while this is true.
	 */
	boolean dreamBoxFound = false;

	/**
	 * Bouquet query references kept as literal strings. The radio and TV forms differ only in the
	 * bouquet file name.
	 */
	String bouquetListRadioRef = "1:7:2:0:0:0:0:0:0:0:FROM BOUQUET \"bouquets.radio\" ORDER BY bouquet";
	String bouquetListTVRef = "1:7:2:0:0:0:0:0:0:0:FROM BOUQUET \"bouquets.tv\" ORDER BY bouquet";
	String videoDevice = "";


	long time_stamp;

	int resume_count = 0;
	int entries_per_channel = 4;
	int movieListSorting = 0;

	// views
	public static final int DISPLAY_VOID = -1;
	/**
	 * Codes 0 to 6 are the indexes of DISPLAY_NAMES, seven values like VIEW_NUM. DISPLAY_VOID and
	 * DISPLAY_EPG fall outside that range and have no name there.
	 */
	public static final int DISPLAY_TV = 0;
	public static final int DISPLAY_RADIO = 1;
	public static final int DISPLAY_TIMER = 2;
	public static final int DISPLAY_MOVIES = 3;
	public static final int DISPLAY_MOVIES_2 = 4;
	public static final int DISPLAY_MEDIA = 5;
	public static final int DISPLAY_MEDIA_2 = 6;
	public static final int DISPLAY_EPG = 99;

	/**
	 * Indexed by display code 0..6.
	 */
	public static final String[] DISPLAY_NAMES = {
		"DISPLAY_TV",
		"DISPLAY_RADIO",
		"DISPLAY_TIMER",
		"DISPLAY_MOVIES",
		"DISPLAY_MOVIES_2",
		"DISPLAY_MEDIA",
		"DISPLAY_MEDIA_2",
	};
	int current_view = 0;
	int page_changes = 0;

	/**
	 * Size of every per-page array below, so a page index must lie in 0..6. show_progress(7) would
	 * throw ArrayIndexOutOfBoundsException when its posted runnable runs.
	 */
	public static final int VIEW_NUM = 7;
	LinearLayout pages[] = new LinearLayout[VIEW_NUM];
	ProgressBar progress[] = new ProgressBar[VIEW_NUM];
	/**
	 * Created as a raw generic array, so its slots start null. getList casts each slot, so only
	 * ArrayList instances can be stored here without a ClassCastException on read.
	 */
	List<ServiceInfo> lists[] = new List[VIEW_NUM];
	InfoAdapter adapter[] = new InfoAdapter[VIEW_NUM];
	/**
	 * what, loading and do_scroll hold parallel per-page values, all zero or false at start.
	 */
	int[] what = new int[VIEW_NUM];
	boolean[] loading = new boolean[VIEW_NUM];
	boolean[] do_scroll = new boolean[VIEW_NUM];
	InfoAdapter epg_adapter;

	/**
	 * The one dialog that show_active_dialog, close_active_dialog and reopen_active_dialog act on.
	 * A null value means there is none.
	 */
	MyDialog active_dialog = null;
	/**
	 * Divisor for title text sizes in setTitleText and show_title_progress. At 1 the sizes stay 22
	 * and 20.
	 */
	float font_scale = 1;

	String currentServiceRef;
	String currentServiceName;
	String epgServiceRef = null;
	String epgServiceName = null;
	String epgSearchString = "";

	Bitmap menu_white;
	Bitmap play_white;
	Bitmap pause_white;
	Bitmap power_green;
	Bitmap power_red;
	Bitmap power_white;

	CharSequence[] menu_items;

	int samsungChannelIndex = 0;
	int dreamboxChannelIndex = 0;

	/**
	 * Request codes passed to startActivityForResult by aboutActivity, remoteActivity and
	 * startFileExplorer. Results return to onActivityResult carrying the same code.
	 */
	final static int ABOUT_REQUEST = 9999;
	final static int REMOTE_REQUEST = 8888;
	public static final int PICK_FILE_REQUEST = 9999;

	/**
	 * Starts at -1. startStreaming treats -1 as a cue to call setPowerState(4) and wait 3 s before
	 * zapping.
	 */
	int currentState = -1;
	String version_name = "x.xx";
	/**
	 * aboutDialog shows this in hundredths, so 0 appears as "0.00".
	 */
	int version_code = 0;

	Button button2;
	Button button4;
	ImageButton button1;
	ImageButton button3;
	ImageButton button5;
	ImageButton button6;
	Drawable button_bg;

	GradientDrawable title_bg_blue;
	GradientDrawable title_bg_grey;
	GradientDrawable title_bg_violet;
	GradientDrawable title_bg_green;
	GradientDrawable title_bg_red;

	/**
	 * Null until the runnable posted by progress_start first runs. progress_message and
	 * progress_finish check for that.
	 */
	ProgressDialog progressDialog;

	/**
	 * Signal values held as text, each empty until set.
	 */
	String signal_snrdb = "";
	String signal_snr = "";
	String signal_ber = "";
	String signal_acg = "";

	int volume_up_pressed = 0;
	int volume_down_pressed = 0;

	boolean item_short_click = false;

	/**
	 * Returns null for a page whose list was never set. The cast fails if a List other than
	 * ArrayList was stored.
	 */
	ArrayList<ServiceInfo> getList(int page) {
		return (ArrayList<ServiceInfo>) lists[page];
	}

	void show_active_dialog() {
		// Calls show even on a dialog that is already visible. Does nothing when there is no
		// dialog.
		if (active_dialog != null) active_dialog.show();
	}

	void close_active_dialog() {
		if (active_dialog != null && active_dialog.isShowing()) {
			active_dialog.dismiss();
		}
	}

	/**
	 * Dismisses a showing dialog and then shows it again; a hidden dialog simply appears.
	 */
	void reopen_active_dialog() {
		close_active_dialog();
		show_active_dialog();
	}

	boolean developer() {
		// Only checks whether a file exists at that fixed path; its content is never read.
		return new File("/sdcard/developer.flag").exists();
	}

	//---------------------------------------------------------------------------------------------
	// layout initialization
	//---------------------------------------------------------------------------------------------

	abstract void init_location_lists();
	abstract void configurePages();
	abstract void configureAll();
	abstract void init_page(int i, int display);
	abstract void init_view_pager();
	abstract void reset_view_pager();
	abstract void update_view_pager();
	abstract void set_page_display(int i, int display);
	abstract void set_view_pager(int what);

	/**
	 * index picks the list and page, displayTag the kind of its entries. The returned boolean
	 * reports whether the list could be built.
	 */
	abstract boolean init_event_list(int index, int displayTag);
	abstract boolean init_event_list(final ArrayList<ServiceInfo> eventList, final int displayTag, String bouquetRef);
	abstract boolean init_timer_list(int page);
	abstract boolean init_movie_list(final int page, final String ref);
	abstract boolean init_media_list(final int view, final String ref);

	abstract void init_epg_view();
	abstract void init_remote_view(int page, int view);
	abstract void init_bouquet_list(final ArrayList<BouquetInfo> bouquets, final String bRef);
	abstract boolean init_epg_list();

	//---------------------------------------------------------------------------------------------
	// utility
	//---------------------------------------------------------------------------------------------

	abstract String encodeURL(String str);
	/**
	 * DreamBasic's version returns "(null)" for a null input instead of null.
	 */
	abstract String htmlToString(String h);
	abstract void showWebResultDialog();
	abstract void showWebResult(final String cmd, final String params);
	abstract void errorDialog(String title, String msg, String note);
	abstract void textDialog(String title, final String msg);
	abstract void showText(String text);

	/**
	 * Implemented in DreamBasic: writeText stores text plus a line separator, and readText returns
	 * each line with "\n", or null for a missing file.
	 */
	abstract void writeText(String text, File file);
	abstract String readText(File file);
	/**
	 * DreamBasic's version recolors resource res to the flat tint (_r, _g, _b) and resizes it by
	 * scale. write_bitmap stores such a result as PNG in program_folder.
	 */
	abstract Bitmap create_bitmap(int res, int _r, int _g, int _b, float scale);
	abstract void write_bitmap(Bitmap map, String name);

	abstract void mediaPlay(String fileName);
	/**
	 * DreamBasic's startMXPlayer opens a local file in one fixed external player package.
	 * streamMXPlayer instead sends a URL to any app that views video.
	 */
	abstract void startMXPlayer(File file);
	abstract void streamMXPlayer(String url);
	/**
	 * DreamBasic's version zaps to the service, reads the current-stream playlist and opens the
	 * URL that starts at its first "http:" in a video player, all on a worker thread.
	 */
	abstract void startStreaming(ServiceInfo event);
	abstract void showTextFile(String fileName);
	abstract void startFileExplorer();

	abstract long getCurrentTime();

	//---------------------------------------------------------------------------------------------
	// UI
	//---------------------------------------------------------------------------------------------

	abstract void powerDialog();
	abstract void exitDialog();
	abstract void aboutDialog();
	abstract void aboutActivity();
	/**
	 * DreamBasic builds the full URL from config.dreamHost and config.dreamPort and uses url as
	 * its path.
	 */
	abstract void webviewActivity(String url, int scale);

	abstract void setTitleText(String txt, Drawable bg, int txt_clr);
	abstract void show_progress(int m);
	abstract void hide_progress(int m);
	abstract void show_title_progress(String txt);

	/**
	 * DreamBasic posts both progress_start and progress_finish to handler, so worker threads may
	 * call them and they run in call order.
	 */
	abstract void progress_start(String txt);

	abstract void progress_finish();

	abstract void epgActivity(int scale);
	/**
	 * mode reaches the remote activity as its "cmd" extra.
	 */
	abstract void remoteActivity(String mode);

	//---------------------------------------------------------------------------------------------

	abstract void showEPG();

	abstract void hideEPG(int view);

	abstract void powerState(int state);

	/**
	 * startStreaming calls this with 4 when currentState is -1.
	 */
	abstract void setPowerState(int state);

	//---------------------------------------------------------------------------------------------
	// network connectivity / send command
	//---------------------------------------------------------------------------------------------

	abstract boolean checkNetworkConnectivity();
	abstract boolean checkWifiConnectivity();

	abstract boolean configureNetwork();
	/**
	 * DreamBasic's version returns the first address on the Wi-Fi subnet that answers GET
	 * /web/about on port 80, or null when none does.
	 */
	abstract String scanNetwork();

	//----------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------

	abstract void showToast(String msg);

	/**
	 * readText and writeText pass their own method name as t and the exception text as m.
	 */
	abstract void acknowledge(final String t, final String m);

	abstract void acknowledge0(String t, final String m);

	abstract void log(String s);

	abstract void showBoxMessage(String message);

	/**
	 * The command is a path relative to the box's web interface, such as "zap?sRef=..." or
	 * "streamcurrent.m3u". It gives null when the box is not found or the request fails.
	 */
	abstract String getHttpString(String cmd);

	abstract boolean getHttpFile(String f, File file);

	abstract String getTagValue(String doc, String tagName);

	//----------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------

	// return next integer value of tag
	abstract int nextIntValue(String doc, String tag, int[] atIndex);

	// return string value of next tag
	abstract String nextTagValue(String doc, String tag, int[] atIndex);

	//----------------------------------------------------------------------------------

	abstract void button_lines(Button b, String s1, String s2);

	abstract void refreshViewThread();

	abstract void refreshViewThread(final int view, final boolean clear);

	abstract void refreshView(final int view, boolean clear);

	//---------------------------------------------------------------------------------------------
	// video playback / streaming
	//---------------------------------------------------------------------------------------------

	abstract void stopDreamboxVideo();
	abstract void stopSamsungVideo();
	abstract void stopVideoDialog();
	abstract void playDreamboxVideo(ServiceInfo event);
	abstract void playSamsungVideo(ServiceInfo event);
	abstract void videoControlDialog();

	//---------------------------------------------------------------------------------------------
	// signal / volume
	//---------------------------------------------------------------------------------------------

	abstract void getSignal();

	abstract void getVolume();

	abstract void setVolume(String cmd, boolean show);

	//----------------------------------------------------------------------------------

	abstract void updateCurrentService();
	abstract boolean getCurrentService();
	abstract void	showCurrentService();
	abstract void setCurrentService(int view, final ServiceInfo event);

	//----------------------------------------------------------------------------------
	// programmable timer
	//----------------------------------------------------------------------------------

	abstract void timerAdd(String sRef, String text, int begin, int end, int repeated, int afterevent, int justplay, int disabled, String old_sRef, int old_begin, int old_end);

	abstract void	timerAdd(ServiceInfo event);
	abstract void	timerAddEvent(final ServiceInfo event);

	abstract void timerChange(String old_sRef, int old_begin, int old_end, ServiceInfo info);

	abstract void timerEnable(final ServiceInfo timer, final boolean enable);

	abstract void timerDelete(final ServiceInfo timer);

	abstract void timerCleanup(int cleanup);

	//----------------------------------------------------------------------------------
	// movies
	//----------------------------------------------------------------------------------

	abstract void movieDelete(String movieRef);

	abstract void movieMove(ServiceInfo movie, String to_folder);

	//----------------------------------------------------------------------------------

	abstract String getEpgNext(String id);

	abstract String getEpgNow(String id);

	//---------------------------------------------------------------------------------------------
	// channel controls
	//---------------------------------------------------------------------------------------------

	abstract void setChannel(int index, final ServiceInfo event);
	abstract void setSamsungChannel(int index, final ServiceInfo event);

	//---------------------------------------------------------------------------------------------
	// main control dialog
	//---------------------------------------------------------------------------------------------

	abstract void remoteControlDialog();

	//---------------------------------------------------------------------------------------------
	// context menu
	//---------------------------------------------------------------------------------------------

	abstract void contextMenuDialog(ListView lv, ServiceInfo event, int page, int pos, boolean long_click);
	abstract void serviceDialog(ServiceInfo event, int pos);
	abstract void movieDialog(final ServiceInfo si, boolean my_items);
	abstract void timerDialog(final ServiceInfo si, boolean my_items);
	abstract void downloadDialog(final ServiceInfo si);

	abstract void remoteWindDialog(int direction);
	abstract void epgSearchDialog();
}
