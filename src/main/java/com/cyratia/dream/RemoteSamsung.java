/*
 * Drives a Samsung TV from an Android screen: it builds a grid of remote-control buttons, wakes
 * the set with a Wake-on-LAN broadcast and sends key presses as JSON over a WebSocket. A tapped
 * button goes to sendCommand, which sends at once on a live socket, wakes the TV for POWER, or
 * stores the command in initial_cmd and starts connectWebSocket on a background thread.
 * connectWebSocket pairs with the TV, saves the returned token in shared preferences and sends the
 * stored command. It then stays in a receive loop that watches PING frames until the link goes
 * quiet. The fields ws, initial_cmd and frame_count are shared between the UI thread and these
 * worker threads.
 */
package com.cyratia.dream;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.network.WebSocket;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

class RemoteSamsung {

  Activity activity;

  /**
   * Counts reads since the last PING frame or key send; the receive loop in connectWebSocket ends
   * when it reaches 20, and ws_send_key sets it back to 0.
   */
  int     frame_count = 0;
  /**
   * Connection settings from the constructor; connectWebSocket parses samsungPort as an int, and
   * wakeUp needs samsungMac as six colon-separated hex bytes.
   */
  String  samsungIP = "", samsungPort = "", samsungMac = "", rc_name = "";
  WebSocket ws;

  ColorStateList button_clr_list;
  GradientDrawable title_red, title_green, title_grey;

  /**
   * Command waiting for a connection. connect(String) sets it, it is sent once pairing succeeds,
   * and every finished or failed connect clears it. While it is non-null, a failed TCP connect
   * shows the error dialog.
   */
  String initial_cmd = null;

  String networkName = "";
  String networkDisplayName;
  String networkIP = "";

  String getNetworkName() { return networkName; }
  String getNetworkIP()   { return networkIP; }

  /**
   * Pixel height read into each button's layout params when addButton runs, so a change only
   * affects buttons created afterwards.
   */
  int button_h = 116;

  /**
   * Bound to the looper of the thread that constructs this object; showMyToast posts through it.
   */
  Handler handler = new Handler();

  /**
   * Can be called from worker threads because the toast is made and shown inside runOnUiThread.
   */
  void showToast(final String txt) {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(activity, txt, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * The toast is built on the calling thread but shown through handler, on the constructing
   * thread's looper.
   */
  void showMyToast(String message) {
    final MyToast toast = new MyToast(activity);
    toast.setText(message);
    handler.post(new Runnable() {
      public void run() { toast.show(); }
    });
  }

  // Also called from the WebSocket thread, so the dialog is built on the UI thread.
  void acknowledge(final String title, final String message) {
    activity.runOnUiThread(new Runnable() { public void run() {
    final MyDialog dialog = new MyDialog(activity, title);
    dialog.setMessage(message);
    dialog.setPositiveButton("OK", null);
    dialog.show();
    } });
  }

  // Called from the connect thread, so the dialog is built on the UI thread.
  void errorDialog(final String title, final String message, final String details) {
    activity.runOnUiThread(new Runnable() { public void run() {
    final MyDialog dialog = new MyDialog(activity, title);
    dialog.setMessage(message);
    dialog.setPositiveButton("OK", null);
    dialog.setNegativeButton("Details", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface di, int i) {
        // Details opens a second dialog holding the error text passed in, such as the socket's
        // getError().
        acknowledge("Connection Error", details);
      }
    });
    dialog.show();
    } });
  }

  /**
   * Opens FileViewerActivity on the file's path, passing the menu icon resource in the extras.
   */
  void showTextFile(File file) {
    Bundle bundle = new Bundle();
    bundle.putString("file_name", file.getPath());
    bundle.putInt("menu_image", R.drawable.action_menu_white48);
    Intent intent = new Intent(activity, FileViewerActivity.class);
    intent.putExtras(bundle);
    activity.startActivity(intent);
  }

  /**
   * Empty hook; every log line of this class ends here, including the WebSocket's own lines, which
   * get a "ws:" prefix.
   */
  public void writeLog(String msg) {
  }

  /**
   * Empty hooks: connectHandler runs whenever a connection is made or lost, and wakeUpHandler runs
   * one second after the wake packet is sent.
   */
  public void connectHandler(boolean connected) {
  }
  public void wakeUpHandler() {
  }

  public RemoteSamsung(Activity activity, String ip, String port, String mac, String name) {
    this.activity = activity;
    samsungIP = ip;
    samsungPort = port;
    samsungMac = mac;
    rc_name = name;

    // Button text colours are white while pressed and dark blue otherwise. The state set holding
    // only 0 matches any state, so it must come after the pressed entry.
    int[][] states = new int[][] {
        new int[] { android.R.attr.state_pressed },
        new int[] { 0           },
    };
    int colors[] = new int[] {
        Color.WHITE,
        Color.rgb(0, 0, 0x80),
    };
    button_clr_list = new ColorStateList(states, colors);

    
    // The casts require these three resources to load as GradientDrawable instances.
    Resources res = activity.getResources();
    title_red   = (GradientDrawable) res.getDrawable(R.drawable.tv_back_red1);
    title_green = (GradientDrawable) res.getDrawable(R.drawable.tv_back_green1);
    title_grey  = (GradientDrawable) res.getDrawable(R.drawable.tv_back_grey);
  }


  /**
   * Turns entity text into plain characters for button labels, e.g. "Vol &plus;" becomes "Vol +".
   */
  String html(String txt) {
    return Html.fromHtml(txt).toString();
  }

/* Samsung wakeup ------------------------------------------------ */
public void wakeUp() {
  // The loop stops early on a short list or a part that is not hex, so an i below 6 means the
  // address is unusable.
  String[] parts = samsungMac.split(":");
  byte[] mac = new byte[6];
  int i = 0;
  for (; i < 6 && i < parts.length; i++) {
    try {
      mac[i] = (byte) Integer.parseInt(parts[i], 16);
    }
    catch(Exception e) { break;}
  }
  // A bad address only shows a German-language dialog asking for the correct TV address in the
  // network settings; no packet is sent.
  if (i != 6) {
    String msg = "Falsche Mac-Adresse\n\n" + samsungMac + "\n\n";
    msg += "Bitte korrekte Adresse des TV ";
    msg += "in den Netzwerkeinstellungen angeben.";
    acknowledge("TV Power On", msg);
    return;
  }

  // Builds the Wake-on-LAN magic packet: row 0 is six 0xFF bytes and rows 1 to 16 each repeat the
  // MAC, giving 17 × 6 = 102 bytes.
  byte[] bytes = new byte[6 * (16 + 1)];
  for (int j = 0; j <= 16; j++) {
    for (int k = 0; k < 6; k++) {
      bytes[j * 6 + k] = (byte) ((j == 0) ? 0xFF : mac[k]);
    }
  }

  new MyThread() {
    public void run() {
      try {
        // The broadcast address is the TV address with its last dotted part replaced by 255. Port
        // 9 is the usual Wake-on-LAN port.
        int pos = samsungIP.lastIndexOf(".");
        String ip = samsungIP.substring(0, pos) + ".255";
        InetAddress broadcast_address = InetAddress.getByName(ip);
        int port = 9;
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, broadcast_address, port);
        try (DatagramSocket socket = new DatagramSocket()) {
          socket.send(packet);
        }
        // Waits one second before calling wakeUpHandler. Any failure, such as an unknown host or a
        // send error, becomes a toast instead.
        sleep(1000);
        wakeUpHandler();
      }
      catch(Exception e) {
        showToast(e.toString());
      }
    }
  }.start();
}

/* Samsung Websocket Control ------------------------------------------- */
void connectWebSocket() {
  writeLog("connectWebSocket");
  String address = samsungIP;
  int port = Integer.parseInt(samsungPort);
  SharedPreferences prefs = activity.getSharedPreferences(DreamRoot.PREFS_NAME, 0);
  String token = prefs.getString("token", "");
  // The client name is "Dreambox " plus the device model, Base64 encoded. Base64.DEFAULT adds line
  // breaks, so newlines are stripped before the name goes into the query string.
  String client = "Dreambox " + Build.MODEL;
  String name = Base64.encodeToString(client.getBytes(), Base64.DEFAULT);
  name = name.replace("\n", "");
  String path = "api/v2/channels/samsung.remote.control?name=" + name;
  // A token saved from an earlier pairing is appended to the path; when none is stored, the path
  // carries only the name.
  if (!token.equals("")) path += "&token=" + token;

  writeLog("client: " + client);
  writeLog("name: "   + name);
  writeLog("path: "   + path);
  writeLog("");

  // Routes the socket's log, dialog and toast calls back to this object.
  ws = new WebSocket() {
    public void writeLog(String msg) {
             RemoteSamsung.this.writeLog("ws:" + msg);
    }
    public void acknowledge(String title, String msg) {
             RemoteSamsung.this.acknowledge(title, msg);
    }
    public void showToast(String msg) {
             RemoteSamsung.this.showToast(msg);
    }
  };

  // A failed TCP connect shows the error dialog only when a command was waiting. The command is
  // then dropped and connectHandler(false) is reported.
  if (!ws.connect(address, port)) {
    if (initial_cmd != null) errorDialog("Samsung TV", "Connection failed.", ws.getError());
    initial_cmd = null;
    connectHandler(false);
    return;
  }

  ws.handshake(path);

  String current_token = null;
  // Waits for a channel-connect message carrying a token, skipping other messages, while the TV
  // keeps the link open.
  while (current_token == null && ws.connected()) {
    String text = ws.receive_text();
    if (text.indexOf("ms.channel.connect") == -1) continue;
    writeLog(text);
    // Reads the value after the last "token": key. Adding 9 skips those 8 characters plus the
    // opening quote, and the value ends at the next quote.
    int i = text.lastIndexOf("\"token\":");
    if (i == -1) continue;
    i += 9;
    int j = text.indexOf("\"", i);
    if (j == -1) continue;
    current_token = text.substring(i, j).trim();
  }
  // The link ended without a token (pairing refused or dropped): no connection.
  if (current_token == null) {
    initial_cmd = null;
    connectHandler(false);
    return;
  }

  connectHandler(true);

  writeLog("current_token = " + current_token);
  // The token is stored only when it differs from the saved one; commit writes synchronously on
  // this worker thread.
  if (current_token != null && !current_token.equals(token)) {
      showToast("TOKEN: " + current_token);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("token", current_token);
      editor.commit();
  }
  // The queued command is sent now that the link is paired.
  String cmd = initial_cmd;
  if (cmd != null) {
    sendCommand(cmd);
    initial_cmd = null;
  }

  writeLog("");
  writeLog("Start Ping/Pong Loop");
  // With a 500 ms receive timeout, the loop ends after 19 reads in a row with no PING frame and no
  // key send, when ++frame_count reaches 20. If each read waits out the timeout, that is roughly
  // ten seconds of silence.
  ws.setReceiveTimeout(500);
  for (frame_count = 0; ws.connected() && ++frame_count < 20;) {
    String text = ws.receive_text();
    // This is the reply to ws_app_list. A blank line is added after each "},", the text minus its
    // last character is written to AppList.txt in the app files directory, and the viewer opens it
    // even if the write failed.
    if (text.indexOf("ed.installedApp.get") != -1) {
      text = text.replaceAll("\\},", "\\},\n\n");
      File file = new File(activity.getFilesDir(), "AppList.txt");
      try (OutputStream s = new FileOutputStream(file)) {
        s.write(text.substring(0, text.length() - 1).getBytes());
      }
      catch(Exception e) {
      }
      showTextFile(file);
    }
    else
    if (text.indexOf("ms.error") != -1) acknowledge("Error", text);
    else
    if (!text.equals("") && text.indexOf("PING:") == -1 && text.indexOf("PONG:") == -1) {
      writeLog("");
      writeLog(text);
    }
    // A PING restarts the silence count, so a TV that keeps pinging holds the loop open.
    if (text.startsWith("PING:")) {
      writeLog("PING: count = " + frame_count);
      frame_count = 0;
    }
  }
  // A link still open after the quiet period is closed here with a toast; if the TV dropped it,
  // the method just returns.
  if (ws != null && ws.connected()) {
    writeLog("Connection lost: count = " + frame_count);
    showToast("TV: DISCONNECT");
    disconnect();
  }
}


/**
 * Acts only on a live socket, reporting through connectHandler before closing it.
 */
public void disconnect() {
  writeLog("SAMSUNG_REMOTE: DISCONNECT");
  if (ws != null && ws.connected()) {
    connectHandler(false);
    ws.disconnect();
  }
}

/**
 * Stores the command so connectWebSocket sends it after pairing.
 */
public void connect(String cmd) {
  initial_cmd = cmd;
  connect();
}

/**
 * The new thread runs connecting, pairing and the whole receive loop, so it stays busy until the
 * link ends.
 */
public void connect() {
  new MyThread() {
    public void run() {
      connectWebSocket();
    }
  }.start();
}

/* Control ------------------------------------------------------- */
public boolean isConnected() { return (ws != null) && ws.connected(); }

public void set_button_height(int height) {
  button_h = height;
}

/**
 * Each button's tag holds its list index, which the click handler maps to an app id sent with
 * action type 2, DEEP_LINK, before closing the dialog.
 */
public void launchAppDialog() {
  final MyDialog dialog = new MyDialog(activity, "TV Apps");
  String[] apps = new String[] {
      "Netflix",
      "Prime Video",
      "Disney Plus",
      "YouTube",
  };

  LinearLayout layout = new LinearLayout(activity);;
  layout.setOrientation(LinearLayout.VERTICAL);
  for (int i = 0; i < apps.length; i++) {
      Button button = dialog.newButton(apps[i]);
      button.setPadding(20, 12, 12, 12);
      button.setTextSize(19);
      button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
      layout.addView(button);
      button.setTag(new Integer(i));
      button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          int i = (Integer) v.getTag();
          switch(i)  {
            case 0:  showToast("Netflix");       ws_launch_app("11101200001", 2);   break;
            case 1:  showToast("Prime Video");   ws_launch_app("3201512006785", 2); break;
            case 2:  showToast("Disney Plus");   ws_launch_app("3201901017640", 2); break;
            case 3:  showToast("YouTube");       ws_launch_app("111299001912", 2);  break;
          }
          dialog.dismiss();
        }
      });
  }
  dialog.setView(layout);
  dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    public void onCancel(DialogInterface di) { di.dismiss(); }
  });
  dialog.show();
}

/**
 * Requests the installed-app list; connectWebSocket's receive loop handles the reply. The send
 * runs on its own thread, off the UI thread.
 */
public void ws_app_list() {
  writeLog("");
  writeLog("APP LIST");
  final String text = 
      "{\"method\": \"ms.channel.emit\",                 \"params\": {\"event\": \"ed.installedApp.get\",              \"to\":    \"host\"                             }}";

  new MyThread() {
    public void run() {
      ws.send_text(text);
    }   
  }.start();
}

/**
 * Fills the app id and launch type into the message: 4 gives NATIVE_LAUNCH and 2 gives DEEP_LINK.
 */
public void ws_launch_app(String app_id, int action_type) {
  String text = 
      "{\"method\":\"ms.channel.emit\",\"params\":{\"event\": \"ed.apps.launch\",            \"to\": \"host\",            \"data\": {\"appId\": \"APP_ID\",                       \"action_type\": \"ACTION_TYPE\"                      }           }}";
  text = text.replace("APP_ID", app_id);
  if      (action_type == 4) text = text.replace("ACTION_TYPE", "NATIVE_LAUNCH");
  else if (action_type == 2) text = text.replace("ACTION_TYPE", "DEEP_LINK");
  final String message = text;

  new MyThread() {
    public void run() {
      ws.send_text(message);
    }   
  }.start();
}

/**
 * Sends one key as a ms.remote.control message, with cmd as the press type such as "Click".
 * Resetting frame_count stops the receive loop timing out while keys are being pressed.
 */
public String ws_send_key(String key, String cmd) {
  String text = 
      "{\"method\":\"ms.remote.control\",\"params\":{\"Cmd\":\"CMD\",\"DataOfCmd\":\"DATA\",\"Option\": \"false\",\"TypeOfRemote\":\"SendRemoteKey\"}}";
  text = text.replace("CMD", cmd);
  text = text.replace("DATA", key);

  ws.send_text(text);
  frame_count = 0;
  return null;
}

public void sendCommand(String cmd) {
  // Without a live socket POWER wakes the TV; other commands are queued and a connect is started.
  if (ws != null && ws.connected()) sendCommand(cmd, 500);
  else if (cmd.equals("KEY_POWER")) wakeUp();
  else connect(cmd);
}

/**
 * Sends each ';'-separated key, pausing delay ms after each. The EXIT button's string gives three
 * exits 500 ms apart. Checking the link again on the thread lets POWER still wake the TV if the
 * link dropped meanwhile.
 */
public void sendCommand(final String command, final int delay) {
  new MyThread() {
    public void run() {
      if (!isConnected() && command.equals("KEY_POWER")) {
        wakeUp();
        return;
      }
      String[] cmds = command.split(";");
      for (int i = 0; i < cmds.length; i++) {
        ws_send_key(cmds[i], "Click");
        sleep(delay);
      }
    }
  }.start();
}

/**
 * Types the number digit by digit, then ENTER: 7 gives "KEY_7;KEY_ENTER" and 42 gives
 * "KEY_4;KEY_2;KEY_ENTER".
 */
public void setChannel(int i) {
  String cmd;
  if (i < 10) {
    cmd = String.format("KEY_%d;KEY_ENTER", i);
  }
  else {
    cmd = String.format("KEY_%d;KEY_%d;KEY_ENTER", i / 10, i % 10);
  }
  sendCommand(cmd);
}


/* Construct  ------------------------------------------------------- */
     View    addButton(LinearLayout layout, String text, String cmd, int clr) { return addButton(layout, text, cmd, clr, 0); }
     View    addButton(LinearLayout layout, String text, String cmd)          { return addButton(layout, text, cmd, 0, 0); }
     View    addImageButton(LinearLayout layout, int id, String cmd)          { return addButton(layout, null, cmd, 0, id); }

     /**
      * Makes a text button when id is 0, using clr or, if clr is 0, button_clr_list. Otherwise it
      * makes an image button showing drawable id.
      */
     View    addButton(LinearLayout layout, String text, String cmd, int clr, int id) {
  View button;
  if (id == 0) {
    button = new Button(activity);
    if (clr != 0) ((Button) button).setTextColor(clr);
    else ((Button) button).setTextColor(button_clr_list);
    button.setBackgroundResource(R.drawable.button_remote);
    ((Button) button).setTextSize(19);
    ((Button) button).setText(text);
  }
  else {
    button = new ImageButton(activity);
    button.setBackgroundResource(R.drawable.button_remote);
    ((ImageButton) button).setImageResource(id);
  }
  // The command travels in the tag, and the click handler reads it back; init_view swaps this
  // listener out for APPS.
  button.setTag(cmd);
  // Width 0 with weight 1 shares each row evenly among its buttons.
  LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, button_h);
  lp.weight = 1f;
  lp.setMargins(1, 1, 1, 1);
  layout.addView(button, lp);
  button.setOnClickListener(new View.OnClickListener() {
    public void onClick(View v) {
      String cmd = (String) v.getTag();
      sendCommand(cmd);
    }
  });
  return button;
}

     /**
      * Adds an empty full-width horizontal row that the next buttons go into.
      */
     LinearLayout addRow(   LinearLayout layout) {
  LinearLayout ret = new LinearLayout(activity);
  LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                               ViewGroup.LayoutParams.WRAP_CONTENT);
  lp.setMargins(0, 0, 0, 0);
  layout.addView(ret, lp);
  return ret;
}

void init_view(LinearLayout layout) {
  init_view(layout, 0);
}
          
void init_view(LinearLayout layout, int button_h) {
  // A positive height replaces button_h before any button is created; 0 keeps the current value.
  if (button_h > 0) this.button_h = button_h;

  // 1
  LinearLayout linLay = addRow(layout);
  addButton(linLay, "SRC",   "KEY_SOURCE");
  
  // APPS replaces the default send listener: a tap opens the app dialog and a long press requests
  // the app list.
  View b = addButton(linLay, "APPS",  "APPS");
  b.setOnClickListener(new View.OnClickListener() {
    public void onClick(View v) { launchAppDialog();  }
  });
  b.setOnLongClickListener(new View.OnLongClickListener() {
    public boolean onLongClick(View v) { ws_app_list(); return true; }
   });
  
  addButton(linLay, "POWER",   "KEY_POWER");

  //2
  linLay = addRow(layout);
  addButton(linLay, "1",    "KEY_1");
  addButton(linLay, "2",    "KEY_2");
  addButton(linLay, "3",    "KEY_3");

  //3
  linLay = addRow(layout);
  addButton(linLay, "4",    "KEY_4");
  addButton(linLay, "5",    "KEY_5");
  addButton(linLay, "6",    "KEY_6");

  //4
  linLay = addRow(layout);
  addButton(linLay, "7",    "KEY_7");
  addButton(linLay, "8",    "KEY_8");
  addButton(linLay, "9",    "KEY_9");

  //5
  linLay = addRow(layout);
  addButton(linLay, "VT",   "KEY_TTX_MIX");
  addButton(linLay, "0",    "KEY_0");
  addButton(linLay, "PRE",  "KEY_PRECH");

  //6
  linLay = addRow(layout);
  addButton(linLay,       html("Vol &plus;"), "KEY_VOLUP");
  addImageButton(linLay, R.drawable.mute32,   "KEY_MUTE");
  addButton(linLay,       html("Prg &plus;"), "KEY_CHUP");

  //7
  linLay = addRow(layout);
  addButton(linLay,       html("Vol &minus;"), "KEY_VOLDOWN");
  addButton(linLay,       "LIST", "KEY_CH_LIST");
  addButton(linLay,       html("Prg &minus;"), "KEY_CHDOWN");
  
  //8
  linLay = addRow(layout);
  addButton(linLay, "MENU",   "KEY_MENU");
  addButton(linLay, "HOME",   "KEY_HOME");
  addButton(linLay, "GUIDE",  "KEY_GUIDE");
  
  //9
  linLay = addRow(layout);
  addButton(linLay, "TOOLS",  "KEY_TOOLS");
  addButton(linLay, html("&and;"),    "KEY_UP");
  addButton(linLay, "INFO",   "KEY_INFO");

  //10
  linLay = addRow(layout);
  addButton(linLay, "<",      "KEY_LEFT");
  addButton(linLay, "ENTER",  "KEY_ENTER");
  addButton(linLay, ">",      "KEY_RIGHT");
  
  //11
  linLay = addRow(layout);
  addButton(linLay, "BACK",   "KEY_RETURN");
  addButton(linLay, html("&or;"),    "KEY_DOWN");
  addButton(linLay, "EXIT",   "KEY_EXIT;KEY_EXIT;KEY_EXIT");

  //12
  linLay = addRow(layout);
  // The colour keys use a fixed text colour instead of the pressed-state list.
  addButton(linLay, "A",  "KEY_RED",    Color.RED);
  addButton(linLay, "B",  "KEY_GREEN",  Color.rgb(0, 0x80, 0));
  addButton(linLay, "C",  "KEY_YELLOW", Color.YELLOW);
  addButton(linLay, "D",  "KEY_BLUE",   Color.BLUE);

  //13
  linLay = addRow(layout);
  addButton(linLay, "<<", "KEY_REWIND");
  addButton(linLay, "||", "KEY_PAUSE");
  addButton(linLay, ">>", "KEY_FF");

  //14
  linLay = addRow(layout);
  addButton(linLay, "Rec", "KEY_REC",   Color.RED);
  addButton(linLay, ">",   "KEY_PLAY");
  addButton(linLay, "[ ]", "KEY_STOP");
}


}
