/*
 * Implements the shared helpers that DreamRoot declares abstract: text and bitmap file I/O under
 * program_folder, launching activities and external players through intents, a streaming flow that
 * zaps the box and opens its playlist URL, and UI helpers for the title bar, page spinners and a
 * progress dialog. Methods that change views for worker threads post their work to handler, which
 * is why startStreaming can call progress_start and progress_finish from its MyThread.
 * setTitleText and the dialog builders change views directly, so they belong on the UI thread. The
 * network helpers check connectivity through ConnectivityManager and search the Wi-Fi subnet for a
 * host that answers an HTTP request.
 */
package com.cyratia.dream;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.cyratia.share.activity.AboutActivity;
import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.activity.WebViewActivity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.network.HttpsClient;
import com.cyratia.share.system.MyThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;

public abstract class DreamBasic  extends DreamRoot {

	//----------------------------------------------------------------------------------
	// utility
	//----------------------------------------------------------------------------------

	@SuppressWarnings("deprecation")
	String htmlToString(String html) {
		// A null input yields the literal text "(null)" rather than null, so callers can show the
		// result without a null check. Otherwise Html.fromHtml drops the tags and decodes the
		// entities.
		if (html == null) return "(null)";
		return Html.fromHtml(html).toString();
	}

	/**
	 * Replaces the file's content with text followed by the one line separator that println adds.
	 * Any exception, including a missing folder, is only reported through acknowledge and is not
	 * rethrown.
	 */
	public void writeText(String text, File file) {
		try {
			PrintWriter out = new PrintWriter(file);
	        out.println(text);
	        out.close();
		} catch (Exception e) {
			acknowledge("writeText",e.toString());
		}
	}

	public String readText(File file) {

		// A missing file gives null, while an existing empty file gives the empty string. Each
		// line gets a "\n", so a file written by writeText("a") reads back as "a\n". On a read
		// error, acknowledge reports it and the text read so far is returned.
		if (!file.exists()) return null;

		StringBuilder sb = new StringBuilder();
		String line;
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} catch(Exception e){
			acknowledge("readText",e.toString());
	    }
		return sb.toString();
	}

	/**
	 * Draws resource res recolored to a flat tint at a new size. The output is the source size
	 * times scale, so a 96x96 resource with scale 0.5 gives 48x48. The canvas matrix scales
	 * drawing by the same factor, so the whole source fills the new bitmap.
	 */
	public Bitmap create_bitmap(int res, int _r, int _g, int _b, float scale) {
        Bitmap orig = BitmapFactory.decodeResource(getResources(), res);
        Bitmap img = Bitmap.createBitmap((int) (orig.getWidth() * scale), (int) (orig.getHeight() * scale), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(img);
    	int c;
    	Paint p;

    	c = Color.rgb(32, 64, 128);
    	p = new Paint();
    	p.setColor(c);
    	p.setStyle(Paint.Style.FILL);

    	// Zero weights for the source color channels make every pixel's red, green and blue equal
    	// to the constants _r, _g and _b, so only the shape survives. Alpha is the source alpha
    	// doubled and clamped, so 100 becomes 200 and 200 becomes 255.
    	float[] m = {
    			0, 0, 0, 0, _r,
    			0, 0, 0, 0, _g,
    			0, 0, 0, 0, _b,
    			0, 0, 0, 2, 0
    	};
    	ColorMatrix colorMatrix = new ColorMatrix(m);

    	p.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

    	Matrix mx = new Matrix();
        mx.postScale(scale, scale);
        canvas.setMatrix(mx);
        canvas.drawBitmap(orig, 0, 0, p);
	    return img;
	}

	void write_bitmap(Bitmap bitmap, String name) {

		// Saves as PNG into program_folder under name, replacing any file already there. PNG is
		// lossless, so the quality value 100 has no effect. Failures are shown as a toast.
		File file = new File(program_folder, name);
		try {
			OutputStream fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();

		} catch (IOException e) {
			showToast(e.toString());
		}
	}

	//----------------------------------------------------------------------------------
	// play/stream media using external player
	//----------------------------------------------------------------------------------

	void startMXPlayer(File file) {
		// Opens the local file in one fixed external player package, passing the file URI with a
		// wildcard application type on that package's launch intent.
		Intent intent;
		intent = getPackageManager().getLaunchIntentForPackage("com.mxtech.videoplayer.ad");

		intent.setDataAndType(Uri.fromFile(file), "application/*");
		startActivity(intent);
	}

	void streamMXPlayer(String url) {
		Intent intent;
		// An ACTION_VIEW intent with a video type lets the system pick any player for the URL. The
		// bundle extras travel with it for the receiving app to read.
		intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");

		Bundle bundle = new Bundle();
		bundle.putString("title", "Dreambox");
		bundle.putInt("video_zoom", 3);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	//----------------------------------------------------------------------------------
	// stream video
	//----------------------------------------------------------------------------------

	void startStreaming(final ServiceInfo service) {

		progress_start("Preparing Stream ... ");

		// Runs on a worker thread because it sleeps and makes blocking HTTP calls. The progress
		// dialog opened above is closed on both the no-stream path and the started path.
		new MyThread() {
			public void run() {

				// While currentState is still -1, setPowerState(4) is sent first and the thread
				// waits 3 s before zapping.
				if (currentState == -1) {
					setPowerState(4);
					sleep(3000);
				}

				// The service reference is URL-encoded because it travels as the sRef query value.
				// updateCurrentService and a 1 s pause come before the playlist is fetched.
				String cmd = "zap?sRef=" + encodeURL(service.serviceRef);
				getHttpString(cmd);
				updateCurrentService();
				sleep(1000);

				cmd = "streamcurrent.m3u";
				String s = getHttpString(cmd);
				// The playlist is cut at the first "http:". Without a playlist or an address in it
				// the progress dialog is closed and nothing is started.
				int n = (s == null) ? -1 : s.indexOf("http:");
				if (n == -1) {
					showToast("No stream");
					progress_finish();
					return;
				}
				s = s.substring(n);
				showToast(s);

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);

				intent.setDataAndType(Uri.parse(s), "video/mp4");

				startActivity(intent);
				progress_finish();
			}
		}.start();
	}

	void showTextFile(String name) {
		// The viewer gets the file's path through "file_name" and a drawable id for its menu icon
		// through "menu_image".
		File file = new File(program_folder, name);

		Bundle bundle = new Bundle();
		bundle.putString("file_name", file.getPath());
		bundle.putInt("menu_image", R.drawable.action_menu_white48);

		Intent intent = new Intent(this, FileViewerActivity.class);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	void startFileExplorer() {

		// The explorer starts in program_folder and is given the extensions .gpx and .txt. Its
		// answer comes back to onActivityResult under PICK_FILE_REQUEST.
		Intent intent = new Intent(this, ExplorerActivity.class);
		intent.putExtra("file_path", program_folder.getPath());
		ArrayList<String> extensions = new ArrayList<>();
		extensions.add(".gpx");
		extensions.add(".txt");
		intent.putExtra("file_extensions", extensions);
		startActivityForResult(intent, PICK_FILE_REQUEST);
	}

	//----------------------------------------------------------------------------------
	// UI - general
	//----------------------------------------------------------------------------------

	public void aboutDialog() {

		String title = app_name;
		// version_code is shown in hundredths, so 123 becomes "  1.23". Locales that format a
		// comma decimal give "1,23", so commas are turned into dots afterwards, which also changes
		// any comma in app_name.
		title += String.format("  %.2f", 0.01f * version_code);
		title = title.replace(",", ".");

		MyDialog dlg = new MyDialog(this, title);

		dlg.setMessage(build_string);

		TextView tv = dlg.newTextView();
		tv.setPadding(20, 10, 10, 0);
		tv.setTextSize(16);
		tv.setText("by " + "author@dreamapp.example");
		dlg.setView(tv);

		dlg.setPositiveButton("OK", null);
		dlg.show();
	}

	void aboutActivity() {

		// The title joins version_name, svn_revision and build_string. The release notes file is
		// passed by path, and the result returns under ABOUT_REQUEST.
		String title = version_name + "     SVN " + svn_revision + "     " + build_string;

		Bundle bundle = new Bundle();
		bundle.putString("file_name", relnotes_file.getPath());
		bundle.putString("title", title);

		Intent intent = new Intent(context, AboutActivity.class);
		intent.putExtras(bundle);

		startActivityForResult(intent, ABOUT_REQUEST);
	}

	void webviewActivity(String url, int scale) {

		String s = "http://";
		s += config.dreamHost;
		s += ":";
		s += config.dreamPort;
		s += "/";
		s += url;

		Bundle bundle = new Bundle();
		bundle.putString("url", s);
		bundle.putInt("scale", scale);

		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	void epgActivity(int scale) {

		Bundle bundle = new Bundle();
		// Opens a fixed external page rather than the configured host, in the same web view
		// activity and with the given scale.
		bundle.putString("url", "http://epg.dreamapp.example/epg.cgi");
		bundle.putInt("scale", scale);

		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtras(bundle);

		startActivity(intent);
	}

    void remoteActivity(String cmd) {

		Bundle bundle = new Bundle();

		// Box connection data is passed only after the box has been found. At home the local host
		// and port are used without SSL, and away the remote host and port with SSL, so dream_ssl
		// is always the inverse of atHome.
		if (dreamBoxFound) {
			bundle.putString("dream_host", atHome ? config.dreamHost : config.remoteHost);
			bundle.putString("dream_port", atHome ? config.dreamPort : config.remotePort);
			bundle.putString("dream_login", config.loginName);
			bundle.putString("dream_pwd", config.loginPassword);
			bundle.putBoolean("dream_ssl", !atHome);
		}

		// TV data and cmd are passed in every case. The remote activity answers under
		// REMOTE_REQUEST.
		bundle.putString("tv_host", config.tvHost);
		bundle.putString("tv_port", config.tvPort);
		bundle.putString("tv_mac", config.tvMac);

		bundle.putString("cmd", cmd);

		Intent intent = new Intent(this, RemoteActivity.class);
		intent.putExtras(bundle);

		startActivityForResult(intent, REMOTE_REQUEST);
   	}

	//----------------------------------------------------------------------------------
	// show/hide window elements
	//----------------------------------------------------------------------------------

	void setTitleText(String text, Drawable title_bg, int txt_clr) {
		// Changes views directly, so it must run on the UI thread. The text size is divided by
		// font_scale, so 22 at scale 1.1 gives 20.
		title_bar.setBackgroundDrawable(title_bg);
		title_text.setTextSize(22 / font_scale);
		title_text.setTextColor(txt_clr);
		title_text.setText(text);
	}

	void show_progress(final int id) {
		// Posted to handler so worker threads can call it. id indexes progress and must lie in
		// 0..VIEW_NUM-1.
		handler.post(new Runnable() {
			public void run() {
				progress[id].setVisibility(View.VISIBLE);
			}
		});
	}

	void hide_progress(final int id) {
		// Uses GONE rather than INVISIBLE, so the hidden bar also gives up its layout space.
		handler.post(new Runnable() {
			public void run() {
				progress[id].setVisibility(View.GONE);
			}
		});
	}

	void show_title_progress(final String txt) {
		handler.post(new Runnable() {
			public void run() {
				// A null txt hides the spinner and brings back the menu button. An empty string
				// shows the spinner without touching the title. Any other text also turns the
				// title grey, with black text at 20/font_scale.
				if (txt != null) {
					if (txt.length() > 0) {
						title_bar.setBackgroundDrawable(title_bg_grey);
						title_text.setTextSize(20 / font_scale);
						title_text.setTextColor(Color.BLACK);
						title_text.setText(txt);
					}
					title_progress.setVisibility(View.VISIBLE);
					menu_button.setVisibility(View.GONE);
				} else {
					title_progress.setVisibility(View.GONE);
					menu_button.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	//----------------------------------------------------------------------------------
	// progress
	//----------------------------------------------------------------------------------

	void progress_start(final String txt) {
		// txt is wrapped in HTML, so any markup inside it is interpreted, and it is parsed before
		// posting. Each call creates a new dialog and overwrites progressDialog, so
		// progress_message and progress_finish act on the latest one.
		final Spanned msg = Html.fromHtml("<big>" + txt + "</big>");
		handler.post(new Runnable() {
			public void run() {
				progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(msg);
				progressDialog.show();
			}
		});
	}

	void progress_message(final String txt) {
		final Spanned msg = Html.fromHtml("<big>" + txt + "</big>");
		handler.post(new Runnable() {
			public void run() {
				// Does nothing when no dialog exists or it is no longer showing.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setMessage(msg);
				}
			}
		});
	}

	void progress_finish() {
		// Start and finish go through the same handler queue, so a finish posted after a start
		// runs after that dialog has been created and shown.
		handler.post(new Runnable() {
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	//----------------------------------------------------------------------------------
	// network functionality
	//----------------------------------------------------------------------------------

	boolean checkNetworkConnectivity()	{
		// Uses the active network of any type. When there is none, the null result counts as not
		// connected.
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connec.getActiveNetworkInfo();

		return info != null && info.isConnected();
	}

	boolean checkWifiConnectivity() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo returns null when the device has no Wi-Fi network type.
		return info != null && info.isConnected();
	}

	String scanNetwork() {

		String s = null;

		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		if (dhcp == null) return null;

		int broadCast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

		int a = broadCast & 255;
		int b = (broadCast >> 8) & 255;
		int c = (broadCast >> 16) & 255;

		// scan subnet
		int d;
		InetAddress address;
		boolean reachable;
		String prefix = String.format("%d.%d.%d.", a, b, c);
		String s2 = "";
		// Hosts 1 to 254 are tried in order. A host is probed if it answers a 25 ms reachability
		// check, and it is then sent GET /web/about on port 80 with a 100 ms timeout. The first
		// error-free reply ends the loop with s still holding that address.
		for (d = 1; d < 255; d++) {
			s = prefix + d;
			try {
				address = InetAddress.getByName(s);
				reachable = address.isReachable(25);
			} catch (Exception e) {
				// if the reachability check fails, probe the host anyway
				reachable = true;
			}
			if (reachable) {
				s2 += s;
				HttpsClient client = new HttpsClient(s, "80", false);
				client.setTimeout(100);
				if (!client.loadString("/web/about").hasError()) break;
				s2 += "\n";
			}
			// Reset so that s is null after the loop when no host answered, which makes the method
			// return null.
			s = null;
		}

		if (s != null) showToast(s);

		return s;
	}

	long getCurrentTime() {
		// Returns the current time as milliseconds since the epoch, read through a Time set to the
		// device's current timezone.
		Time time = new Time(Time.getCurrentTimezone());
		time.setToNow();

		return time.toMillis(false);
	}

}
