/*
 * Main activity: it builds the screen, wires the title bar and the five bottom buttons to the
 * remote objects (dream_rc, samsung_rc, samsungApp), then connects to the box and lays out its
 * pages. onCreate sets up views, clients and empty pages, then starts a worker thread. That thread
 * picks the home or remote route, probes the box in configureNetwork, and calls configurePages,
 * which builds bouquet, timer, recording and media pages and swaps the splash for the main layout.
 * Fields inherited from DreamViews carry the shared state between threads and callbacks: atHome,
 * initialized, currentState, currentServiceRef/Name, config and lists. UI work from workers is
 * posted through handler. onResume and onPause connect and disconnect the TV channels only when
 * atHome.
 */
package com.cyratia.dream;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyratia.share.app.Assets;
import com.cyratia.share.app.PermissionHandler;
import com.cyratia.share.app.SoftwareUpdate;
import com.cyratia.share.dialog.ConfirmDialog;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.network.HttpsClient;
import com.cyratia.share.network.LedaSocket;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DreamBoxControl extends DreamViews {

  /**
   * Flushes after every line, so the file holds everything written so far. Does nothing when the
   * writer could not be opened in onCreate, and silently drops write errors, including those after
   * onDestroy has closed the writer.
   */
  void writeLog(String msg) {
    if(log_writer == null) return;
    try {
      log_writer.write(msg, 0, msg.length());
      log_writer.write('\n');
      log_writer.flush();
    } catch(IOException e) { }
  }

  /**
   * Sends each message both to logcat, tagged with app_name, and to the log file.
   */
  void log(String msg) {
    Log.d(app_name, msg);
    writeLog(msg);
  }

//************************************************************
// second line is shown smaller in light gray
//************************************************************

  void button_lines(Button button, String line1, String line2) {
    // line2 must not be null. An empty line2 gives plain text with no markup.
    if(line2.equals("")) {
      button.setText(line1);
      return;
    }
    // line1 and line2 go into the HTML unescaped, so any markup characters in them are
    // interpreted. For example, ("Vol", "+") becomes Vol<br><small><font
    // color="#cccccc">+</font></small>.
    String html = line1+"<br>";
    html += "<small>";
    html += "<font color=\"#cccccc\">";
    html += line2;
    html += "</font>";
    html += "</small>";
    button.setText(Html.fromHtml(html));
  }

  void configureAll() {
    // Runs off the UI thread because both steps do network I/O. The title progress is cleared when
    // the thread ends.
    new MyThread() { public void run() {
      show_title_progress("Connecting2 ... ");
      if(configureNetwork()) {
        configurePages();
      }
      show_title_progress(null);
    } }.start();
  }

  boolean configureNetwork() {
    https_client.setTimeout(3000);
    // Away from home, requests go over SSL to the remote host with login credentials. At home they
    // go as plain HTTP straight to dreamHost:dreamPort.
    if(atHome == false) {
      https_client.setSSL(true);
      https_client.setHost(config.remoteHost);
      https_client.setPort(config.remotePort);
      https_client.setCredentials(config.loginName, config.loginPassword);
    } else {
      https_client.setHost(config.dreamHost);
      https_client.setPort(config.dreamPort);
      https_client.setSSL(false);
    }

    String command = "web/about";
    HttpsClient.HttpsResult result = null;
    // With connectDreambox off, no request is made and result stays null, so the box counts as not
    // found.
    if(config.connectDreambox == true) result = https_client.loadString(command);

    dreamBoxFound = true;
    // When the box is not found, every page except page 0 is hidden. The pager is rebuilt on the
    // UI thread, because this runs on a worker.
    if(result == null || result.hasError()) {
      dreamBoxFound = false;
      for(int page = 1; page < VIEW_NUM; page ++) {
        config.viewVisible[page] = false;
      }
      handler.post(new Runnable() {
        public void run() {
          init_view_pager();
        }
      });
      showToast("No Dreambox");
    } else {
      // Reloads the saved config before the pager is rebuilt, so the rebuild uses the stored page
      // settings.
      config.load();
      handler.post(new Runnable() {
        public void run() {
          init_view_pager();
        }
      });

      String data = result.getString();
      // Keeps only the text between the e2model tags; pos1+9 skips the 9 characters of
      // "<e2model>". For "<e2model>abc</e2model>", pos1 is 0 and pos2 is 12, giving substring(9,
      // 12) = "abc". If either tag is missing, the whole response is shown.
      int pos1 = data.indexOf("<e2model>");
      int pos2 = data.indexOf("</e2model>", pos1);
      if(pos1 != -1 && pos2 != -1) data = data.substring(pos1+9, pos2);
      showToast(atHome == true? data : "remote.example");
    }
    https_client.setTimeout(30000);

    return true;
  }

  void configurePages() {
    // The TV list is filled with the default bouquet reference (null) and the radio list with
    // bouquetListRadioRef. A placeholder bouquet is added when no TV bouquet comes back, so at
    // least one TV page exists.
    init_bouquet_list(config.tvBouquetList, null);
    init_bouquet_list(config.radioBouquetList, bouquetListRadioRef);
    if(config.tvBouquetList.size() == 0) {
      config.tvBouquetList.add(new BouquetInfo("Samsung TV"));
    }
    // Only VIEW_NUM - 5 bouquet pages fit beside the five fixed pages: further radio bouquets, then
    // further TV bouquets, are not laid out.
    while(config.numViews() > VIEW_NUM) {
      // Radio entries are also removed when a single TV bouquet is left, so that one TV page is
      // kept.
      if(config.radioBouquetList.size() > 1 || config.tvBouquetList.size() == 1)
        config.radioBouquetList.remove(config.radioBouquetList.size() - 1);
      else config.tvBouquetList.remove(config.tvBouquetList.size() - 1);
    }
    init_location_lists();
    // Default pages are applied only once, and only when the probe found the box.
    if(!config.pagesConfigured && dreamBoxFound) config.defaultPages();

    // Page slots are numbered in a fixed order: one per TV bouquet, one per radio bouquet, then
    // timers, recordings 1 and 2, media 1 and 2. With 2 TV and no radio bouquets, those five occupy
    // slots 2 to 6.
    int cur_page = 0;
    for(int pos = 0; pos < config.tvBouquetList.size(); pos ++) {
      set_page_display(cur_page ++, DISPLAY_TV);
    }
    for(int pos = 0; pos < config.radioBouquetList.size(); pos ++) {
      set_page_display(cur_page ++, DISPLAY_RADIO);
    }
    set_page_display(cur_page ++, DISPLAY_TIMER);
    set_page_display(cur_page ++, DISPLAY_MOVIES);
    set_page_display(cur_page ++, DISPLAY_MOVIES_2);
    set_page_display(cur_page ++, DISPLAY_MEDIA);
    set_page_display(cur_page ++, DISPLAY_MEDIA_2);

    refreshView(0, false);
    getCurrentService();
    // Jumps to the page that matches the playing content: state 0 goes to the TV page, and states
    // 3 to 6 go to the recording and media pages. For state -1 or any other value, the pager stays
    // where it is.
    if(currentState == 0) set_view_pager(DISPLAY_TV);
    else if(currentState == 3) set_view_pager(DISPLAY_MOVIES);
    else if(currentState == 4) set_view_pager(DISPLAY_MOVIES_2);
    else if(currentState == 5) set_view_pager(DISPLAY_MEDIA);
    else if(currentState == 6) set_view_pager(DISPLAY_MEDIA_2);

    // keep the splash screen visible for at least 4.5 seconds after start
    int delay = (int) (time_stamp + 4500 - getCurrentTime());
    // delay uses time_stamp, set just before the start thread. If setup took 3000 ms, the thread
    // sleeps 1500 ms; if it took more than 4500 ms, it does not sleep. The layout swap is posted
    // because views may only change on the UI thread.
    new MyThread() { public void run() {
      if(delay > 0) sleep(delay);
      handler.post(new Runnable() {
        public void run() {
          main_layout.setVisibility(View.VISIBLE);
          splash_layout.setVisibility(View.GONE);
          show_title_progress(null);
          showCurrentService();
        }
      });
    } }.start();
  }

  public void onConfigurationChanged(Configuration conf) {
    super.onConfigurationChanged(conf);
  }

  void open_app_settings() {
    // Opens the system details screen for this package; the update error dialog uses it.
    Uri packageUri = Uri.parse("package:" + getPackageName());
    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
    startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created on the UI thread, so Runnables that workers post through handler run there.
    handler = new Handler();
    activity = this;
    context = this;

    int theme = android.R.style.Theme_Holo_Light;
    int style = MyDialog.STYLE_HOLO_LIGHT;

    // Theme and window features must be set before setContentView; requestWindowFeature fails if
    // called after it.
    setTheme(theme);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    Window window = getWindow();
    // The status bar color applies only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
    // translucency cleared; 0xff000000 is opaque black.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.setStatusBarColor(0xff000000);

    wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    screen_width = display.getWidth();  // deprecated
    screen_height = display.getHeight();  // deprecated
    // Locks the activity to the orientation of the screen at startup, taken from whichever side is
    // longer.
    if(screen_height > screen_width) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    setContentView(R.layout.main);

    adjustContentView(0xFF333333);
    program_folder = getFilesDir();
    sn_file = new File(program_folder, "dev.user");
    try {
      sn_file.createNewFile();
    } catch(Exception e) { }

    log_folder = new File(program_folder, "log");
    // The folders are created once under the app's private files directory; the mkdir results are
    // not checked.
    if(!log_folder.exists()) log_folder.mkdir();
    epg_folder = new File(program_folder, "epg");
    if(!epg_folder.exists()) epg_folder.mkdir();
    video_folder = new File(program_folder, "Videos");
    if(!video_folder.exists()) video_folder.mkdir();

    log_file = new File(log_folder, "logfile.txt");
    log_writer = null;
    try {
      // FileWriter without append mode truncates the log on each start. If opening fails,
      // log_writer stays null and writeLog does nothing.
      log_writer = new FileWriter(log_file);
    } catch(IOException e) { }

    Assets assets = new Assets(this);
    relnotes_file = new File(program_folder, "Release-Notes.txt");
    assets.copyFile("Release-Notes.txt", relnotes_file);

    // These casts need each drawable to be a shape drawable; any other type throws
    // ClassCastException here.
    title_bg_red    = (GradientDrawable) getResources().getDrawable(R.drawable.tv_back_red1);
    title_bg_green  = (GradientDrawable) getResources().getDrawable(R.drawable.tv_back_green1);
    title_bg_blue   = (GradientDrawable) getResources().getDrawable(R.drawable.tv_back_blue1);
    title_bg_violet = (GradientDrawable) getResources().getDrawable(R.drawable.tv_back_violet1);
    title_bg_grey   = (GradientDrawable) getResources().getDrawable(R.drawable.tv_back_grey);
    button_bg       = getResources().getDrawable(R.drawable.button_remote);

    power_red   = create_bitmap(R.drawable.power_white64, 180,   0,   0, 1);
    power_green = create_bitmap(R.drawable.power_white64,   0, 200,   0, 1);
    power_white = create_bitmap(R.drawable.power_white64, 255, 255, 255, 1);

    pause_white  = create_bitmap(R.drawable.pause_white48, 255, 255, 255, 1);
    play_white   = create_bitmap(R.drawable.play_white48, 255, 255, 255, 1);
    menu_white   = create_bitmap(R.drawable.action_menu_white48, 255, 255, 255, 1);

    MyDialog.setStyle(style);

    PackageManager pm = getPackageManager();
    String packageName = getPackageName();

    // buildtime.txt holds seconds, and SimpleDateFormat.format treats a Number as milliseconds,
    // hence the *1000. A missing value gives 0, which formats as the epoch.
    long build_time = assets.getLong("buildtime.txt", 0)*1000;
    svn_revision = assets.getString("revision.txt");
    try {
      // If the lookup fails, version_name and version_code keep their previous values.
      PackageInfo info = pm.getPackageInfo(packageName, 0);
      version_name = info.versionName;
      version_code = info.versionCode;
    } catch(Exception ex) { }

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd  HH:mm");
    build_string = sdf.format(build_time);

    app_lang = getString(R.string.app_lang);
    config = new DreamConfig(this, app_lang);
    config.load();
    // Runs on the first start after the version code changes. The toast shows version_code scaled
    // by 0.01 (123 shows as about 1.23), locations are reset, and the new code is saved so this
    // runs only once.
    if(version_code != config.version_code) {
      showToast(app_name+" "+ (version_code*0.01f));
      config.resetLocations();
      config.version_code = version_code;
      config.save();
    }
    lang = config.lang;

    main_layout = (LinearLayout) findViewById(R.id.main_layout);
    // Hidden until configurePages swaps out the splash.
    main_layout.setVisibility(View.GONE);
    epg_layout = (LinearLayout) findViewById(R.id.epg_layout);
    epg_layout.setVisibility(View.GONE);
    splash_layout = (LinearLayout) findViewById(R.id.splash_layout);
    splash_line1 = (TextView) splash_layout.findViewById(R.id.splash_line1);
    splash_line2 = (TextView) splash_layout.findViewById(R.id.splash_line2);
    splash_line3 = (TextView) splash_layout.findViewById(R.id.splash_line3);

    title_bar = (LinearLayout) findViewById(R.id.title_bar);
    title_bar.setBackgroundDrawable(title_bg_grey);
    title_text = (TextView) title_bar.findViewById(R.id.title_text);
    title_progress = (ProgressBar) title_bar.findViewById(R.id.title_progress);
    title_progress.setVisibility(View.GONE);
    // Shows the blue background while the title is pressed and restores the saved one on release.
    // Returning false lets the click and long-click listeners still fire.
    title_bar.setOnTouchListener(new OnTouchListener() {
      Drawable bg_save;
      public boolean onTouch(View view, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
          bg_save = title_bar.getBackground();
          title_bar.setBackgroundDrawable(title_bg_blue);
        }
        if(event.getAction() == MotionEvent.ACTION_UP) {
          title_bar.setBackgroundDrawable(bg_save);
        }
        return false;
      }
    });
    title_bar.setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
        // useSamsungApp chooses the channel for every TV command: samsungApp messages or
        // samsung_rc key codes.
        if(config.useSamsungApp) samsungApp.sendCommand("show", "info");
        else samsung_rc.sendCommand("KEY_SHOW");
      }
    });
    title_bar.setOnLongClickListener(new OnLongClickListener() {
      public boolean onLongClick(View view) {
        showToast("Title Long Click");
        return true;
      }
    });
    inflater = LayoutInflater.from(this);
    font_scale = getResources().getConfiguration().fontScale;

    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

    splash_line1.setTypeface(typeface);
    splash_line1.setText("Dreambox Control");
    splash_line2.setTypeface(typeface);
    splash_line2.setText(version_name);
    splash_line3.setText(build_string);

    perm_handler = new PermissionHandler(activity, app_name);
    // The version passed here is version_code*0.01f, the same scale as the toast above.
    // error_handler ignores a null message; otherwise it shows a dialog that leads to the app
    // settings screen.
    update = new SoftwareUpdate(activity, program_folder, "dreamboxcontrol", "DreamBoxControl", version_code*0.01f) {
      public void error_handler(String msg) {
        if(msg == null) return;
        MyDialog dialog = new MyDialog(DreamBoxControl.this.activity, "Update Error");
        dialog.setMessage(msg);
        dialog.setPositiveButton("App Settings", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            DreamBoxControl.this.open_app_settings();
          }
        });
        dialog.setNegativeButton("Cancel", null);
        dialog.show();
      }
    };
    update.set_svn_revision(svn_revision);
    update.set_build_time(build_string);
    update.set_host("updates.example");
    update.set_prefs_name(PREFS_NAME);
    // The update client gets a user name only when the marker file exists.
    if(sn_file.exists()) {
      update.set_user_name("dev.user");
    }

    Bitmap arrow_left  = create_bitmap(R.drawable.arrow_left64, 255, 255, 255, 0.6f);
    button1 = (ImageButton) main_layout.findViewById(R.id.button1);
    button1.setImageBitmap(arrow_left);
    button1.setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
        if(config.useSamsungApp) {
          // do_scroll[0] is set only on the samsungApp route, before the channel change.
          do_scroll[0] = true;
          samsungApp.sendCommand("channel", "prev");
        } else samsung_rc.sendCommand("KEY_PRECH");
      }
    });
    button1.setOnLongClickListener(new OnLongClickListener() {
      public boolean onLongClick(View view) {
        samsung_rc.sendCommand("KEY_ENTER");
        return true;
      }
    });

    button2 = (Button) main_layout.findViewById(R.id.button2);
    button2.setText("Vol -");
    button2.setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
        setVolume("down", false);
      }
    });
    button2.setOnLongClickListener(new OnLongClickListener() {
      public boolean onLongClick(View view) {
        // A long press mutes: volume 0 through samsungApp, or the mute key through samsung_rc.
        if(config.useSamsungApp) samsungApp.sendCommand("volume", "0");
        else samsung_rc.sendCommand("KEY_MUTE");
        return true;
      }
    });

    button3 = (ImageButton) main_layout.findViewById(R.id.button3);
    button3.setImageBitmap(power_white);
    button3.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // In states 3 to 6 (video pages), the press sends pause to whichever device videoDevice
        // names; videoDevice is set when samsungApp reports a video. In state -1, the TV is woken
        // if samsung_rc is not connected, otherwise the power key is sent. In every other state,
        // powerState(0) is called.
        if(    currentState == 3 || currentState == 4
            || currentState == 5 || currentState == 6) {
          if(videoDevice.equals("Dreambox")) dream_rc.sendCommand("207");  // pause
          if(videoDevice.equals("Samsung")) samsungApp.sendCommand("pause_video", "");
        } else if(currentState == -1) {
          if(samsung_rc.isConnected() == false) {
            showToast("TV Power On");
            samsung_rc.wakeUp();
          } else {
            samsung_rc.sendCommand("KEY_POWER");
          }
        } else powerState(0);
      }
    });
    button3.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // The long press uses the same state split: video controls on video pages, the power
        // dialog elsewhere.
        if(    currentState == 3 || currentState == 4
            || currentState == 5 || currentState == 6) {
          videoControlDialog();
        } else powerDialog();
        return true;
      }
    });

    button4 = (Button) main_layout.findViewById(R.id.button4);
    button4.setText("Vol +");
    button4.setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
        setVolume("up", false);
      }
    });
    button4.setOnLongClickListener(new OnLongClickListener() {
      public boolean onLongClick(View view) {
        epgSearchDialog();
        return true;
      }
    });

    Bitmap refresh  = create_bitmap(R.drawable.refresh_white48, 255, 255, 255, 1);
    button5 = (ImageButton) main_layout.findViewById(R.id.button5);
    button5.setImageBitmap(refresh);
    button5.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // movieListSorting is set before the refresh thread starts, so a short press reloads with
        // mode 0 and a long press with mode 1.
        movieListSorting = 0;
        refreshViewThread();
      }
    });
    button5.setOnLongClickListener(new OnLongClickListener() {
      public boolean onLongClick(View view) {
        movieListSorting = 1;
        refreshViewThread();
        return true;
      }
    });

    menu_button = (ImageButton) title_bar.findViewById(R.id.menu_button);
    menu_button.setImageBitmap(create_bitmap(R.drawable.action_menu_white48, 255, 255, 255, 1));
    menu_button.setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
        options_menu(menu_button);
      }
    });
    menu_button.setOnLongClickListener(new OnLongClickListener() {
      public boolean onLongClick(View view) {
        return true;
      }
    });

    // Must exist before the start thread runs configureNetwork, which sets its host and timeouts.
    // dream_rc sends its commands through this same client.
    https_client = new HttpsClient() {
      public void show_toast(String message) {
        showToast(message);
      }
    };
    dream_rc = new RemoteDream(this, https_client) {
      // After a command, the current service is reread and the visible page redrawn.
      public void updateTitle() {
        updateCurrentService();
        refreshView(current_view, false);
      }
    };
    samsung_rc = new RemoteSamsung(this, config.tvHost, config.tvPort, config.tvMac, "dream") {
      public void writeLog(String s) {
        DreamBoxControl.this.log(s);
      }
      // When the TV wakes, both channels are reconnected in app mode; otherwise
      // setSamsungChannel(0, null) is called.
      public void wakeUpHandler() {
        if(config.useSamsungApp) {
          samsung_rc.connect();
          samsungApp.connect();
        } else setSamsungChannel(0, null);
      }
      public void connectHandler(boolean connected) {
        // Losing the connection shows the standby title; the title is redrawn either way.
        if(connected == false) currentServiceName = "TV Standby";
        showCurrentService();
      }
    };

    samsungApp = new SamsungApp(this, config.tvHost, config.tvMac) {
      // count makes only the first non-null service report of this object show a toast.
      int count = 0;
      public void show_toast(String message) {
        showToast(message);
      }
      public void serviceHandler(String ref, String name) {
        // A null ref resets the title only while currentState is -1.
        if(ref == null) {
          if(currentState == -1) {
            currentServiceRef = null;
            currentServiceName = "TV Standby";
            showCurrentService();
          }
          return;
        }
        if(count ++ == 0) showToast(ref);
      }
      public void connectResultHandler(String result, String error) {
        if(error == null) {
          if(samsungApp.isConnected() == true) {
            // After a connect with no error, the current page is refreshed if samsungApp reports
            // connected.
            refreshViewThread(current_view, true);
          }
        } else {
          showToast("Connect Error: "+error);
        }
      }
      public void messageHandler(String action, String message) {
        if(action.equals("event")) {
          // A suspend event is handled only while page 0 is shown; it sets state -1 and the
          // standby title.
          if(current_view == 0) {
            if(message.equals("suspend") == true) {
              currentServiceRef = null;
              currentServiceName = "TV Standby";
              currentState = -1;
              showCurrentService();
            }
          }
        } else if(action.equals("video")) {
          videoDevice = "Samsung";
          // The message must have the form name|ref. The ref is matched against path keywords to
          // choose page 3 to 6; for example, "Clip|/media/movie/a.ts" gives 3.
          int pos = message.indexOf("|");
          String name = message.substring(0, pos);
          String ref = message.substring(pos+1, message.length());

          int video_index = -1;
          if(ref.indexOf("movie") != -1) video_index = 3;
          else if(ref.indexOf("Dreambox") != -1) video_index = 4;
          else if(ref.indexOf("Filme") != -1) video_index = 5;
          else if(ref.indexOf("Konzerte") != -1) video_index = 6;
          if(video_index == -1) showToast("path: "+ref);
          if(video_index != -1) {
            // onResume resets resume_count to 0. The first video message then makes it 1 without
            // switching, and the second (1 == 1) switches the pager once; later messages do not.
            if(resume_count ++ == 1) set_view_pager(video_index);
            currentServiceName = name;
            List list = lists[video_index];
            // Takes the first entry on that page whose serviceRef contains ref. If none matches,
            // currentServiceRef keeps its old value.
            for(int pos2 = 0; pos2 < list.size(); pos2 ++) {
              ServiceInfo info = (ServiceInfo) list.get(pos2);
              if(info.serviceRef.indexOf(ref) != -1) {
                currentServiceRef = info.serviceRef;
                break;
              }
            }
          }
          // An unmatched path leaves currentState at -1.
          currentState = video_index;
          showCurrentService();
        } else if(action.equals("channel")) {
          // The channel number is 1-based, and each channel uses entries_per_channel entries of
          // lists[0]. With 2 entries per channel, channel 3 maps to index 4. Out-of-range numbers
          // are ignored; text that is not a number throws NumberFormatException.
          int chan = Integer.parseInt(message)-1;
          int cur_pos = entries_per_channel*chan;
          List list = lists[0];
          if(cur_pos < list.size()) {
            ServiceInfo info = (ServiceInfo) list.get(cur_pos);
            currentServiceRef = info.serviceRef;
            currentServiceName = message + "  " + info.serviceName;
            showCurrentService();
          }
        }
      }
      public void connectChannelHandler(String name, String ref) {
      }
    };

    currentServiceName = "TV Standby";
    show_title_progress("Connecting ... ");

    // Without a network, onCreate ends here. The pages and start thread are never created and
    // initialized stays false, so onResume does not connect.
    if(checkNetworkConnectivity() == false) {
      new ConfirmDialog(activity, lang.network, lang.no_connection, lang.exit) {
        public void positiveHandler() {
          DreamBoxControl.this.finish();
        }
      }.show();
      show_title_progress(null);
      return;
    }

    pages = new LinearLayout[VIEW_NUM];
    // Every page and list exists, empty, before the bouquets are known; configurePages later
    // assigns each page its display type.
    for(int page = 0; page < VIEW_NUM; page ++) {
      lists[page] = new ArrayList<>();
      init_page(page, DISPLAY_VOID);
    }
    init_view_pager();
    epg_list = new ArrayList<>();
    init_epg_view();

    // Start of the minimum splash time used in configurePages.
    time_stamp = getCurrentTime();
    new MyThread() {
      public void run() {
        // atHome is true only when a TCP connection to the home host succeeds within 1
        // second on Wi-Fi. Otherwise the remote host with SSL and credentials is used.
        atHome = false;
        if(checkWifiConnectivity()) {
          LedaSocket request = new LedaSocket();
          request.setTimeout(1000);
          if(request.connect(config.homeHost, 80)) atHome = true;
        }
        if(configureNetwork() == false) {
          show_title_progress(null);
          showToast("NETWORK ERROR");
          return;
        }

        // The TV channels are connected only at home, matching the atHome checks in onResume and
        // onPause.
        if(atHome) {
          if(config.useSamsungApp) samsungApp.connect();
          samsung_rc.connect();
        }
        sleep(100);
        configurePages();
        // Set only after the pages are configured; onResume waits for it.
        initialized = true;
      }
    }.start();

    // The update check runs in its own thread, alongside startup.
    new MyThread() {
      public void run() {
        update.check();
      }
    }.start();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    resume_count = 0;
    // Until the start thread is done it makes the connections itself; a second connect at the
    // same time would share the remote's socket with it.
    if(atHome && initialized) {
      if(config.useSamsungApp) samsungApp.connect();
      samsung_rc.connect();
      refreshViewThread();
    }
    super.onResume();
  }

  @Override
  public void onPause() {
    // Disconnects only at home, mirroring where the connects happen.
    if(atHome) {
      if(config.useSamsungApp) samsungApp.disconnect();
      samsung_rc.disconnect();
    }
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if(log_writer != null) try {
      log_writer.close();
    } catch(IOException e) { }
  }

  @Override
  public void onBackPressed() {
    // Back first closes the EPG overlay, if shown, before offering to exit.
    if(epg_layout.getVisibility() == View.VISIBLE) hideEPG(-1);
    else exitDialog();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // With volumeButtons off, the system handles the volume keys. When on, both volume keys are
    // consumed on every action, so system volume never changes.
    if(config.volumeButtons == false) return super.dispatchKeyEvent(event);
    final int action = event.getAction();
    switch(event.getKeyCode()) {
      case KeyEvent.KEYCODE_VOLUME_UP:
        // while the key is held, change the volume on every 6th repeat
        if(action == KeyEvent.ACTION_DOWN) {
          // Repeat count 0 changes the volume, 1 to 5 are skipped, 6 changes it again. ACTION_UP
          // resets the counter so the next press acts at once.
          if(volume_up_pressed++ % 6 == 0) setVolume("up", false);
        }
        if(action == KeyEvent.ACTION_UP) {
          volume_up_pressed = 0;
        }
        return true;
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        if(action == KeyEvent.ACTION_DOWN) {
          if(volume_down_pressed++ % 6 == 0) setVolume("down", false);
        }
        if(action == KeyEvent.ACTION_UP) {
          volume_down_pressed = 0;
        }
        return true;
    }
    return super.dispatchKeyEvent(event);
  }

  void options_menu(View view) {
    // Each item's id is its index in this array; the switch below depends on this order.
    menu_items = new CharSequence[] {
        lang.remote_control,
        "Multi-EPG",
        lang.page_selection,
        lang.locations,
        lang.settings,
        lang.network,
        lang.reset,
        "Developer",
        "App Folder",
        "App Info",
        "Update",
        };

    PopupMenu popup = new PopupMenu(this, view);
    Menu menu = popup.getMenu();
    for(int pos = 0; pos < menu_items.length; pos ++) {
      menu.add(Menu.NONE, pos, pos, menu_items[pos]);
    }
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()) {
          case 0:
            remoteActivity("");
            break;
          case 1:
            epgActivity(100);
            break;
          case 2:
            config.pagesDialog();
            break;
          case 3:
            config.locationDialog();
            break;
          case 4:
            config.settingsDialog();
            break;
          case 5:
            config.networkDialog(false);
            break;
          case 6:
            config.resetDialog();
            break;
          case 7:
            showWebResultDialog();
            break;
          case 8:
            startFileExplorer();
            break;
          case 9:
            // Same action as open_app_settings.
            Uri packageUri = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
            startActivity(intent);
            break;
          case 10:
            // The update host is set again before the dialog, and the dialog runs on a worker
            // thread.
            new MyThread() {
              public void run() {
                update.set_host("updates.example");
                update.update_dialog(false, -1);
              }
            }.start();
            break;
        }
        return true;
      }
    });
    popup.show();
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(resultCode != Activity.RESULT_OK) return;
    // REMOTE_REQUEST needs no result data. ABOUT_REQUEST is handled only when the extra is present.
    if(requestCode == REMOTE_REQUEST) {
      refreshViewThread();
      return;
    }
    if(data == null) return;
    if(requestCode == ABOUT_REQUEST && data.hasExtra("extra_about_result")) {
      String result = data.getStringExtra("extra_about_result");
      // "update" opens the update dialog. "uninstall" starts the system uninstall screen for this
      // package.
      if(result.equals("update")) {
        update.update_dialog(true, 0);
      } else if(result.equals("uninstall")) {
        Uri packageUri = Uri.parse("package:com.cyratia.dream");
        Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
        startActivity(intent);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Permission results go to perm_handler, together with a German message asking for storage
    // access to install updates.
    perm_handler.handle_results("Diese App benötigt zur Installation von Updates die Berechtigung zum Zugriff auf den Speicher. ",
        permissions, grantResults);
  }
}
