/*
 * Keeps the connection, page and display settings for a TV and a receiver box, stores them in
 * SharedPreferences through load and save, and opens the dialogs that edit them. Pages follow a
 * fixed order: TV bouquets, then radio bouquets, then the timer page, two recording pages and two
 * media pages. Because of that order, every page-index helper is computed from the sizes of the
 * two bouquet lists. The dialogs write their results into the public fields, call save, and ask
 * the owning activity to rebuild or refresh its pager. The four location fields hold BouquetInfo
 * picks, and a null pick or one with an empty name falls back to a fixed default path.
 */
package com.cyratia.dream;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyratia.share.dialog.MyDialog;

import java.util.ArrayList;

public class DreamConfig {

	// members
	String broadcastAddress = "";
	/**
	 * These initial values hold only until load overwrites them from preferences; networkDialog
	 * trims what the user types, and reset assigns its own set of values.
	 */
	public String tvHost = "192.168.178.8";
	public String tvPort = "8002";
	public String tvMac = "02:00:00:00:00:01";
	public String dreamHost = "192.168.178.4";
	public String homeHost = "192.168.178.2";
	public String dreamPort = "80";
	public String remoteHost = "remote.example";
	public String remotePort = "8443";
	public String loginName = "root";
	public String loginPassword = "";
	public String epgHost = "epg.example";
	public String epgPort = "443";
	public boolean epgSSL = true;
	public boolean useSamsungApp = false;
	public boolean connectDreambox = false;
	/**
	 * One flag per page index, fixed at VIEW_NUM entries: configurePages lays out at most 2
	 * bouquets, so the five fixed pages end at the last index.
	 */
	public boolean viewVisible[] = new boolean[DreamRoot.VIEW_NUM];
	/**
	 * Set to true by defaultPages and persisted by save; load reads it back with a default of
	 * false.
	 */
	public boolean pagesConfigured = false;
	/**
	 * Nothing in this class changes it except load, which reads it with a default of 0; save
	 * writes it back as it is.
	 */
	public int version_code = 0;
	public boolean showMessages = true;
	public boolean circularPages = false;
	public boolean autoRefresh = true;
	public boolean showStationNumber = true;
	public boolean volumeButtons = true;
	public boolean directSwitch = false;
	/**
	 * settingsDialog only ever assigns "HTML", "AVP" or "DBOX", but load accepts any stored
	 * string, and an unknown value leaves the playback radio group with nothing checked.
	 */
	public String videoPlayback = "HTML";
	Language lang;
	/**
	 * The bouquet lists fix the page layout through their sizes, while the location lists supply
	 * the entries for the location spinners.
	 */
	ArrayList<BouquetInfo> tvBouquetList, radioBouquetList, movieLocationList, mediaLocationList;
	/**
	 * A null entry means "use the default path", which the movieLocation and mediaLocation getters
	 * apply.
	 */
	private BouquetInfo movieLocInfo = null, movieLocInfo2 = null, mediaLocInfo = null, mediaLocInfo2 = null;

	// link to parent activity
	DreamBoxControl activity;
	String default_lang;

	// constructor
	public DreamConfig(DreamBoxControl dream, String default_lan) {
		// The lists start out empty. broadcastAddress stays empty unless ACCESS_WIFI_STATE is
		// granted, because getBroadcastAddress reads the Wi-Fi service.
		activity = dream;
		default_lang = default_lan;
		lang = new Language();
		tvBouquetList = new ArrayList<BouquetInfo>();
		radioBouquetList = new ArrayList<BouquetInfo>();
		movieLocationList = new ArrayList<BouquetInfo>();
		mediaLocationList = new ArrayList<BouquetInfo>();
		// calculate broadcast address
		if (activity.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
			broadcastAddress = getBroadcastAddress();
	}

	// methods
	public String dreamURL() {
		// Joins host and port with no scheme, so a host of "box" and a port of "80" give "box:80".
		return "" + dreamHost + ":" + dreamPort;
	}

	/**
	 * Returns an empty string when the Wi-Fi service reports no DHCP information; otherwise it
	 * returns the dotted broadcast address of the current network.
	 */
	String getBroadcastAddress() {
		WifiManager wifi;
		wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		// handle null
		if (dhcp == null)
			return "";
		// Keeps the network part of the address and sets every host bit to 1. For example, a
		// netmask whose top byte is 0 makes that byte 255.
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		String address = "";
		// DhcpInfo stores its octets with the first octet in the lowest byte, so the loop shifts
		// from bit 0 upward and the low byte becomes the first dotted part.
		for (int i = 0; i < 4; i++) {
			address += (broadcast >> i * 8) & 0xFF;
			if (i < 3)
				address += ".";
		}
		return address;
	}

	public void setVisibleView(int i, boolean visible) {
		// There is no bounds check, so i must be below DreamRoot.VIEW_NUM.
		viewVisible[i] = visible;
	}

	public int numViews() {
		// Counts the bouquet pages plus the five fixed pages. With 2 TV bouquets and 1 radio
		// bouquet the result is 8.
		return tvBouquetList.size() + radioBouquetList.size() + 5;
	}

	public int numVisibleViews() {
		int num = 0;
		// Counts over all VIEW_NUM flags, not just numViews(), so flags set beyond the current
		// layout are counted too.
		for (int i = 0; i < viewVisible.length; i++)
			if (viewVisible[i])
				num++;
		return num;
	}

	public int timerPage() {
		// The timer page comes right after the last bouquet. With 2 TV bouquets and 1 radio
		// bouquet it is index 3, and the four pages that follow are 4 to 7.
		return tvBouquetList.size() + radioBouquetList.size();
	}

	public int moviePage() {
		return tvBouquetList.size() + radioBouquetList.size() + 1;
	}

	public int moviePage2() {
		return tvBouquetList.size() + radioBouquetList.size() + 2;
	}

	public int mediaPage() {
		return tvBouquetList.size() + radioBouquetList.size() + 3;
	}

	public int mediaPage2() {
		return tvBouquetList.size() + radioBouquetList.size() + 4;
	}

	public String bouquetName(int page) {
		// Indices below num select a TV bouquet and the rest select a radio bouquet. With 2 TV
		// bouquets, page 2 is radio bouquet 0; any page from total upward gets the label "Liste "
		// plus its number.
		int num = tvBouquetList.size();
		int total = num + radioBouquetList.size();
		if (page >= total)
			return "Liste " + page;
		if (page < num) {
			return tvBouquetList.get(page).name;
		} else {
			return radioBouquetList.get(page - num).name;
		}
	}

	public String bouquetRef(int page) {
		int num = tvBouquetList.size();
		int total = num + radioBouquetList.size();
		// Returns null for the timer, recording and media pages, so a null result marks a page
		// that is not a bouquet.
		if (page >= total)
			return null;
		if (page < num) {
			return tvBouquetList.get(page).ref;
		} else {
			return radioBouquetList.get(page - num).ref;
		}
	}

	public String movieLocation() {
		// A stored empty name counts the same as no pick. That matters because save writes "" for
		// a null pick and load turns that "" back into a BouquetInfo.
		return movieLocInfo != null && !movieLocInfo.name.equals("") ? movieLocInfo.name : "/media/hdd/movie/";
	}

	public String movieLocation2() {
		return movieLocInfo2 != null && !movieLocInfo2.name.equals("") ? movieLocInfo2.name : "/media/net/Dreambox/";
	}

	public String mediaLocation() {
		return mediaLocInfo != null && !mediaLocInfo.name.equals("") ? mediaLocInfo.name : "/media/net/Filme/";
	}

	public String mediaLocation2() {
		return mediaLocInfo2 != null && !mediaLocInfo2.name.equals("") ? mediaLocInfo2.name : "/media/net/Konzerte/";
	}

	void initSpinner(View myview, int spinner_id, final ArrayList<BouquetInfo> list, final int index) {
		// The index argument chooses which of the four location fields this spinner reads and
		// writes: 0 and 1 are the recording locations, 2 and 3 the media locations.
		int select_pos = 0;
		String select_name = "";
		switch (index) {
		case 0:
			select_name = movieLocation();
			break;
		case 1:
			select_name = movieLocation2();
			break;
		case 2:
			select_name = mediaLocation();
			break;
		case 3:
			select_name = mediaLocation2();
			break;
		}
		// If no entry matches the current location, the first entry is preselected; if several
		// match, the last one wins.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).name.equals(select_name))
				select_pos = i;
		}
		Spinner my_spinner = (Spinner) myview.findViewById(spinner_id);
		final SpinAdapter spin_adapter = new SpinAdapter(activity, R.layout.my_spinner_item, list);
		// Marks the preselected row before the adapter is attached, so its drop-down list
		// highlights the current choice from the start.
		spin_adapter.check(select_pos);
		my_spinner.setAdapter(spin_adapter);
		my_spinner.setSelection(select_pos);
		my_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Each selection is stored in the location field at once and moves the drop-down
				// highlight, without waiting for the dialog's Apply button.
				BouquetInfo bouquet = spin_adapter.getItem(pos);
				spin_adapter.check(pos);
				switch (index) {
				case 0:
					movieLocInfo = bouquet;
					break;
				case 1:
					movieLocInfo2 = bouquet;
					break;
				case 2:
					mediaLocInfo = bouquet;
					break;
				case 3:
					mediaLocInfo2 = bouquet;
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

	}

	void initRadioGroup(Context context, View myview, final ArrayList<BouquetInfo> list, int rg_id, final int index) {
		// Does the same job as initSpinner, but with a radio group whose buttons are created here
		// from the list.
		int select_pos = 0;
		String select_name = "";
		switch (index) {
		case 0:
			select_name = movieLocation();
			break;
		case 1:
			select_name = movieLocation2();
			break;
		case 2:
			select_name = mediaLocation();
			break;
		case 3:
			select_name = mediaLocation2();
			break;
		}
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).name.equals(select_name))
				select_pos = i;
		}
		RadioGroup rg = (RadioGroup) myview.findViewById(rg_id);
		// The listener relies on each button's view id being its list position, which the loop
		// below sets.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int btn_id) {
				// btn_id is the list index, so the button with id 2 maps to list.get(2).
				BouquetInfo bouquet = list.get(btn_id);
				switch (index) {
				case 0:
					movieLocInfo = bouquet;
					break;
				case 1:
					movieLocInfo2 = bouquet;
					break;
				case 2:
					mediaLocInfo = bouquet;
					break;
				case 3:
					mediaLocInfo2 = bouquet;
					break;
				}
			}

		});
		for (int i = 0; i < list.size(); i++) {
			String name = list.get(i).name;
			RadioButton rb = new RadioButton(context);
			rb.setButtonDrawable(R.drawable.btn_radio);
			rb.setText("  " + name);
			// A button's view id is its position in the list, and the listener above depends on
			// that.
			rb.setId(i);
			if (i == select_pos)
				rb.setChecked(true);
			rg.addView(rb);
		}

	}

	public void networkDialog(final boolean init) {
		MyDialog dialog = new MyDialog(activity, lang.network);
		// Automatic dismissal is turned off here, so each button handler below closes the dialog
		// itself.
		dialog.setAutoDismiss(false);
		View myview = dialog.setView(R.layout.dialog_config_network);
		final EditText tv_host_edit = (EditText) myview.findViewById(R.id.tv_host_edit);
		tv_host_edit.setText(tvHost);
		// Every edit field puts its cursor after the current text, so typing adds to the end.
		tv_host_edit.setSelection(tvHost.length());
		tv_host_edit.requestFocus();
		final EditText tv_port_edit = (EditText) myview.findViewById(R.id.tv_port_edit);
		tv_port_edit.setText(tvPort);
		tv_port_edit.setSelection(tvPort.length());
		final EditText tv_mac_edit = (EditText) myview.findViewById(R.id.tv_mac_edit);
		tv_mac_edit.setText(tvMac);
		tv_mac_edit.setSelection(tvMac.length());
		final CheckBox cb_use_app = (CheckBox) myview.findViewById(R.id.cb_use_app);
		cb_use_app.setChecked(useSamsungApp);
		final CheckBox cb_connect_db = (CheckBox) myview.findViewById(R.id.cb_connect_db);
		cb_connect_db.setChecked(connectDreambox);
		final EditText local_host_edit = (EditText) myview.findViewById(R.id.local_host_edit);
		local_host_edit.setText(dreamHost);
		local_host_edit.setSelection(dreamHost.length());
		final EditText local_port_edit = (EditText) myview.findViewById(R.id.local_port_edit);
		local_port_edit.setText(dreamPort);
		local_port_edit.setSelection(dreamPort.length());
		final EditText remote_host_edit = (EditText) myview.findViewById(R.id.remote_host_edit);
		remote_host_edit.setText(remoteHost);
		remote_host_edit.setSelection(remoteHost.length());
		final EditText remote_port_edit = (EditText) myview.findViewById(R.id.remote_port_edit);
		remote_port_edit.setText(remotePort);
		remote_port_edit.setSelection(remotePort.length());
		final EditText login_edit = (EditText) myview.findViewById(R.id.login_edit);
		login_edit.setText(loginName);
		login_edit.setSelection(loginName.length());
		final EditText password_edit = (EditText) myview.findViewById(R.id.password_edit);
		password_edit.setText(loginPassword);
		password_edit.setSelection(loginPassword.length());
		dialog.setPositiveButton(lang.apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Every value is trimmed before it is stored, so stray spaces never reach hosts,
				// ports or the login.
				dreamHost = local_host_edit.getText().toString().trim();
				dreamPort = local_port_edit.getText().toString().trim();
				remoteHost = remote_host_edit.getText().toString().trim();
				remotePort = remote_port_edit.getText().toString().trim();
				loginName = login_edit.getText().toString().trim();
				loginPassword = password_edit.getText().toString().trim();
				tvHost = tv_host_edit.getText().toString().trim();
				tvPort = tv_port_edit.getText().toString().trim();
				tvMac = tv_mac_edit.getText().toString().trim();
				useSamsungApp = cb_use_app.isChecked();
				connectDreambox = cb_connect_db.isChecked();
				// The values are saved first, then the TV host, port and MAC are copied into the
				// activity's samsung_rc object, and only then does configureAll run with the new
				// settings.
				save();
				activity.samsung_rc.samsungIP = tvHost;
				activity.samsung_rc.samsungPort = tvPort;
				activity.samsung_rc.samsungMac = tvMac;
				activity.configureAll();
			}
		});
		// When the dialog opens during first setup, its negative button and cancel both close the
		// whole activity rather than only the dialog.
		String button = lang.cancel;
		if (init)
			button = lang.exit;
		dialog.setNegativeButton(button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (init)
					activity.finish();
			}
		});
		// The "*" button appears only at home or in developer mode. It fills the edit fields with
		// fixed values and stores nothing until Apply is pressed.
		if (activity.atHome || activity.developer()) {
			dialog.setNeutralButton("*", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					tv_host_edit.setText("192.168.178.8");
					// Each selection offset equals the length of the text just set, which puts the
					// cursor at its end.
					tv_host_edit.setSelection(13);
					tv_port_edit.setText("8002");
					tv_port_edit.setSelection(4);
					tv_mac_edit.setText("02:00:00:00:00:01");
					tv_mac_edit.setSelection(17);
					local_host_edit.setText("192.168.178.4");
					local_host_edit.requestFocus();
					local_host_edit.setSelection(13);
					local_port_edit.setText("80");
					local_port_edit.setSelection(2);
				}
			});
		}
		// Cancelling behaves like the negative button: it dismisses the dialog, and during setup
		// it also finishes the activity.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (init)
					activity.finish();
			}
		});
		dialog.show_fullscreen();
	}

	public void locationDialog() {
		MyDialog dialog = new MyDialog(activity, lang.locations);
		// Both recording spinners share movieLocationList and both media spinners share
		// mediaLocationList; only the index passed to initSpinner tells them apart.
		View myview = dialog.setView(R.layout.dialog_config_location);
		TextView tv;
		tv = (TextView) myview.findViewById(R.id.movie_location1_text);
		tv.setText(lang.recordings + " 1");
		tv = (TextView) myview.findViewById(R.id.movie_location2_text);
		tv.setText(lang.recordings + " 2");
		tv = (TextView) myview.findViewById(R.id.media_location_text);
		tv.setText(lang.media + " 1");
		tv = (TextView) myview.findViewById(R.id.media_location2_text);
		tv.setText(lang.media + " 2");
		initSpinner(myview, R.id.movie_location1_spinner, movieLocationList, 0);
		initSpinner(myview, R.id.movie_location2_spinner, movieLocationList, 1);
		initSpinner(myview, R.id.media_location_spinner, mediaLocationList, 2);
		initSpinner(myview, R.id.media_location2_spinner, mediaLocationList, 3);
		dialog.setPositiveButton(lang.apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The spinner listeners have already updated the location fields, so Apply only
				// refreshes the views and persists the new values.
				activity.refreshViewThread();
				save();
			}
		});
		dialog.setNegativeButton(lang.cancel, null);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	public void pagesDialog() {
		MyDialog dialog = new MyDialog(activity, lang.page_selection);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bouquetLayout = new LinearLayout(activity);
		bouquetLayout.setOrientation(LinearLayout.VERTICAL);
		bouquetLayout.setPadding(20, 10, 0, 10);
		LinearLayout timerLayout = new LinearLayout(activity);
		timerLayout.setOrientation(LinearLayout.VERTICAL);
		timerLayout.setPadding(20, 10, 0, 10);
		// Each checkbox index equals a page index, so cb[i] maps directly onto viewVisible[i] when
		// Apply is pressed.
		final int cb_num = numViews();
		final CheckBox cb[] = new CheckBox[cb_num];
		int index = 0;
		for (int i = 0; i < tvBouquetList.size(); i++) {
			String name = tvBouquetList.get(i).name;
			cb[index] = dialog.newCheckBox();
			cb[index].setText("  " + name);
			// The first page's checkbox is checked and disabled, so page 0 always stays visible.
			// With no TV bouquets, this applies to whichever page has index 0.
			if (index == 0) {
				cb[index].setChecked(true);
				cb[index].setEnabled(false);
			} else {
				cb[index].setChecked(viewVisible[index]);
			}
			bouquetLayout.addView(cb[index]);
			index++;
		}
		for (int i = 0; i < radioBouquetList.size(); i++) {
			String name = radioBouquetList.get(i).name;
			cb[index] = dialog.newCheckBox();
			cb[index].setText("  " + name);
			cb[index].setChecked(viewVisible[index]);
			bouquetLayout.addView(cb[index]);
			index++;
		}
		// The five fixed pages follow the bouquets in the same order that timerPage() through
		// mediaPage2() compute.
		cb[index] = dialog.newCheckBox();
		cb[index].setText("  Timer");
		cb[index].setChecked(viewVisible[index]);
		timerLayout.addView(cb[index]);
		index++;
		cb[index] = dialog.newCheckBox();
		cb[index].setText("  " + lang.recordings + " 1");
		cb[index].setChecked(viewVisible[index]);
		timerLayout.addView(cb[index]);
		index++;
		cb[index] = dialog.newCheckBox();
		cb[index].setText("  " + lang.recordings + " 2");
		cb[index].setChecked(viewVisible[index]);
		timerLayout.addView(cb[index]);
		index++;
		cb[index] = dialog.newCheckBox();
		cb[index].setText("  " + lang.media + " 1");
		cb[index].setChecked(viewVisible[index]);
		timerLayout.addView(cb[index]);
		index++;
		cb[index] = dialog.newCheckBox();
		cb[index].setText("  " + lang.media + " 2");
		cb[index].setChecked(viewVisible[index]);
		timerLayout.addView(cb[index]);

		layout.addView(bouquetLayout);
		View separator = new View(activity);
		separator.setBackgroundColor(0xFFCCCCCC);
		layout.addView(separator);
		// getLayoutParams is called only after addView, because a view receives its LinearLayout
		// parameters once it has been added to the layout.
		LinearLayout.LayoutParams separator_params = (LinearLayout.LayoutParams) separator.getLayoutParams();
		separator_params.height = 2;
		separator.setLayoutParams(separator_params);
		layout.addView(timerLayout);
		LinearLayout.LayoutParams timerlayout_params = (LinearLayout.LayoutParams) timerLayout.getLayoutParams();
		timerlayout_params.setMargins(0, 0, 20, 0);
		timerLayout.setLayoutParams(timerlayout_params);

		dialog.setView(layout);
		dialog.setPositiveButton(lang.apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Flags at or beyond the number of checkboxes are cleared, so no page outside the
				// current layout stays visible.
				for (int i = 0; i < DreamRoot.VIEW_NUM; i++) {
					if (i < cb_num)
						viewVisible[i] = cb[i].isChecked();
					else
						viewVisible[i] = false;
				}
				// The pager is rebuilt from the new flags before they are saved.
				activity.init_view_pager();
				save();
			}
		});
		dialog.setNegativeButton(lang.cancel, null);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	public void settingsDialog() {
		MyDialog dialog = new MyDialog(activity, lang.settings);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 10, 0, 10);
		TextView tv;

		tv = dialog.newTextView();
		tv.setText("Zeilen pro Sender");
		tv.setTextSize(18f);
		tv.setPadding(10, 30, 10, 10);
		tv.setTypeface(null, Typeface.BOLD);
		layout.addView(tv);
		final RadioGroup rg_lines = new RadioGroup(activity);
		RadioButton rb2 = dialog.newRadioButton();
		rb2.setText("  2 Zeilen");
		// Button ids are the line count times 1000, so Apply recovers the count by dividing: 3000
		// / 1000 gives 3.
		rb2.setId(2000);
		rg_lines.addView(rb2);
		RadioButton rb3 = dialog.newRadioButton();
		rb3.setText("  3 Zeilen");
		rb3.setId(3000);
		rg_lines.addView(rb3);
		RadioButton rb4 = dialog.newRadioButton();
		rb4.setText("  4 Zeilen");
		rb4.setId(4000);
		rg_lines.addView(rb4);
		RadioButton rb5 = dialog.newRadioButton();
		rb5.setText("  5 Zeilen");
		rb5.setId(5000);
		rg_lines.addView(rb5);
		// An entries value outside 2 to 5 leaves no button checked.
		if (activity.entries_per_channel == 2)
			rg_lines.check(2000);
		if (activity.entries_per_channel == 3)
			rg_lines.check(3000);
		if (activity.entries_per_channel == 4)
			rg_lines.check(4000);
		if (activity.entries_per_channel == 5)
			rg_lines.check(5000);
		layout.addView(rg_lines);

		tv = dialog.newTextView();
		tv.setText("Video Wiedergabe");
		tv.setTextSize(18f);
		tv.setPadding(10, 40, 10, 10);
		tv.setTypeface(null, Typeface.BOLD);
		layout.addView(tv);
		final RadioGroup rg_videoPlayback = new RadioGroup(activity);
		RadioButton rb_html = dialog.newRadioButton();
		rb_html.setText("  Samsung HTML");
		rb_html.setId(1000);
		rg_videoPlayback.addView(rb_html);
		RadioButton rb_avplay = dialog.newRadioButton();
		rb_avplay.setText("  Samsung AVPlay");
		rb_avplay.setId(2000);
		rg_videoPlayback.addView(rb_avplay);
		RadioButton rb_dreambox = dialog.newRadioButton();
		rb_dreambox.setText("  Dreambox");
		rb_dreambox.setId(3000);
		rg_videoPlayback.addView(rb_dreambox);
		// Each stored code checks the matching button: "HTML" checks 1000, "AVP" 2000 and "DBOX"
		// 3000.
		if (videoPlayback.equals("HTML"))
			rg_videoPlayback.check(1000);
		else if (videoPlayback.equals("AVP"))
			rg_videoPlayback.check(2000);
		else if (videoPlayback.equals("DBOX"))
			rg_videoPlayback.check(3000);
		layout.addView(rg_videoPlayback);
		// The margin is changed on the parameters object that the view already holds, after
		// addView has created it.
		LinearLayout.LayoutParams rg_videoPlayback_params = (LinearLayout.LayoutParams) rg_videoPlayback.getLayoutParams();
		rg_videoPlayback_params.setMargins(0, 0, 0, 40);

		final CheckBox cb_stationNumber = dialog.newCheckBox();
		cb_stationNumber.setText("  " + lang.station_numbers);
		cb_stationNumber.setChecked(showStationNumber);
		layout.addView(cb_stationNumber);

		final CheckBox cb_direct_switch = dialog.newCheckBox();
		cb_direct_switch.setText("  " + lang.direct_switch);
		cb_direct_switch.setChecked(directSwitch);
		layout.addView(cb_direct_switch);

		final CheckBox cb_vbuttons = dialog.newCheckBox();
		cb_vbuttons.setText("  " + lang.volume_buttons);
		cb_vbuttons.setChecked(volumeButtons);
		layout.addView(cb_vbuttons);

		final RadioGroup rg_language = new RadioGroup(activity);
		RadioButton rb_german = dialog.newRadioButton();
		rb_german.setText("  " + lang.german);
		rb_german.setId(1000);
		rg_language.addView(rb_german);
		RadioButton rb_english = dialog.newRadioButton();
		rb_english.setText("  " + lang.english);
		rb_english.setId(2000);
		rg_language.addView(rb_english);
		// "Deutsch" and "German" both count as German, and any other name preselects English.
		if (lang.name.equals("Deutsch") || lang.name.equals("German"))
			rg_language.check(1000);
		else
			rg_language.check(2000);

		dialog.setView(layout);
		dialog.setPositiveButton(lang.apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				directSwitch = cb_direct_switch.isChecked();
				volumeButtons = cb_vbuttons.isChecked();
				showStationNumber = cb_stationNumber.isChecked();
				// A checked id of 1000 means German; anything else, including no selection, sets
				// English.
				if(rg_language.getCheckedRadioButtonId() == 1000) {
					lang.set("German");
				} else {
					lang.set("English");
				}
				// There is no default branch, so if no button is checked, videoPlayback keeps its
				// previous value.
				switch (rg_videoPlayback.getCheckedRadioButtonId()) {
				case 1000:
					videoPlayback = "HTML";
					break;
				case 2000:
					videoPlayback = "AVP";
					break;
				case 3000:
					videoPlayback = "DBOX";
					break;
				}
				// With no line button checked, the id is -1, and integer division turns -1 / 1000
				// into 0.
				int entries = rg_lines.getCheckedRadioButtonId() / 1000;
				activity.entries_per_channel = entries;
				// Every one of the VIEW_NUM adapters receives the new count before the pager is
				// rebuilt and refreshed.
				for (int i = 0; i < DreamRoot.VIEW_NUM; i++) {
					activity.adapter[i].setEntriesPerChannel(entries);
				}
				activity.init_view_pager();
				activity.refreshViewThread();
				save();
			}
		});
		dialog.setNegativeButton(lang.cancel, null);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show_fullscreen();
	}

	public void languageDialog() {
		// English is position 0 and German position 1, which matches select_language below.
		final String[] languages = { lang.english, lang.german };
		final String lang_old = lang.name;
		int select_language = 0;
		if (lang.name.equals("Deutsch") || lang.name.equals("German"))
			select_language = 1;

		MyDialog dialog = new MyDialog(activity, lang.language);
		View myview = dialog.setView(R.layout.dialog_config_language);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.my_spinner_item, languages);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) myview.findViewById(R.id.spinner);
		spinner.setAdapter(adapter);
		spinner.setSelection(select_language);
		spinner.setPrompt(lang.language);
		// Each choice switches lang straight away, so the labels change while the dialog is still
		// open. The "(System)" marker is stripped before the name is passed to lang.set.
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String language = languages[pos].replace("(System)", "").trim();
				lang.set(language);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		dialog.setPositiveButton(lang.apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				save();
			}
		});
		// Cancel puts back the language that was active when the dialog opened, undoing the live
		// switch made by the spinner.
		dialog.setNegativeButton(lang.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				lang.set(lang_old);
			}
		});
		// Dismissing the dialog without a button also restores the original language.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				lang.set(lang_old);
			}
		});
		dialog.show();
	}

	public void resetDialog() {
		MyDialog dialog = new MyDialog(activity, lang.reset);
		dialog.setMessage(lang.really_reset);
		// Confirming resets every setting and persists the result; declining or cancelling changes
		// nothing.
		dialog.setPositiveButton(lang.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				reset();
				save();
			}
		});
		dialog.setNegativeButton(lang.no, null);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	/**
	 * Shows the first bouquet and the five fixed pages and hides the rest; configurePages keeps the
	 * bouquets to at most two, inside the VIEW_NUM flags.
	 */
	public void defaultPages() {
		// configure default pages
		for (int i = 0; i < DreamRoot.VIEW_NUM; i++)
			viewVisible[i] = false;
		viewVisible[0] = true;
		viewVisible[timerPage()] = true;
		viewVisible[moviePage()] = true;
		viewVisible[moviePage2()] = true;
		viewVisible[mediaPage()] = true;
		viewVisible[mediaPage2()] = true;
		// Marks the pages as configured, rebuilds the pager from the new flags, and then stores
		// everything.
		pagesConfigured = true;
		activity.init_view_pager();
		save();
	}

	public void reset() {
		// reset all config data
		dreamHost = "";
		homeHost = "192.168.178.2";
		dreamPort = "80";
		remoteHost = "";
		remotePort = "8443";
		tvHost = "xxx.xxx.xxx.xxx";
		tvPort = "8002";
		tvMac = "xx:xx:xx:xx:xx:xx";
		useSamsungApp = false;
		connectDreambox = false;
		loginName = "root";
		loginPassword = "";
		directSwitch = true;
		volumeButtons = true;
		showStationNumber = true;
		circularPages = false;
		videoPlayback = "HTML";
		movieLocInfo = null;
		movieLocInfo2 = null;
		mediaLocInfo = null;
		mediaLocInfo2 = null;
		// configure default pages
		for (int i = 0; i < DreamRoot.VIEW_NUM; i++)
			viewVisible[i] = false;
		viewVisible[0] = true;
		viewVisible[timerPage()] = true;
		viewVisible[moviePage()] = true;
		viewVisible[moviePage2()] = true;
		viewVisible[mediaPage()] = true;
		viewVisible[mediaPage2()] = true;
		// The values are saved before the pager is rebuilt and configureAll runs, so those calls
		// see the reset settings.
		save();
		activity.init_view_pager();
		activity.configureAll();
	}

	public void resetLocations() {
		// Clearing the picks makes every location getter return its default path until a new pick
		// is made.
		movieLocInfo = null;
		movieLocInfo2 = null;
		mediaLocInfo = null;
		mediaLocInfo2 = null;
	}

	public void load() {
		// Mode 0 is Context.MODE_PRIVATE, and save reads and writes the same preferences file.
		SharedPreferences config = activity.getSharedPreferences(DreamRoot.PREFS_NAME, 0);
		String language = config.getString("language", default_lang);
		// The language is applied first; when none is stored, the default passed to the
		// constructor is used.
		lang.set(language);
		version_code = config.getInt("version_code", 0);
		pagesConfigured = config.getBoolean("pagesConfigured", false);

		dreamHost = config.getString("dreamHost", "");
		homeHost = config.getString("homeHost", "192.168.178.2");
		dreamPort = config.getString("dreamPort", "80");
		remoteHost = config.getString("remoteHost", "");
		remotePort = config.getString("remotePort", "8443");
		tvHost = config.getString("tvHost", "192.168.178.8");
		tvPort = config.getString("tvPort", "8002");
		tvMac = config.getString("tvMac", "xx:xx:xx:xx:xx:xx");
		useSamsungApp = config.getBoolean("useSamsungApp", false);
		connectDreambox = config.getBoolean("connectDreambox", false);

		loginName = config.getString("loginName", "root");
		loginPassword = config.getString("loginPassword", "");
		
		// A missing key leaves the current pick as it is, while a stored "" becomes a pick with an
		// empty name, which the getters treat as the default path.
		String location = config.getString("movieLocation", null);
		if(location != null)
			movieLocInfo = new BouquetInfo(location, null);
		
		String location2 = config.getString("movieLocation2", null);
		if(location2 != null)
			movieLocInfo2 = new BouquetInfo(location2, null);
		
		String media = config.getString("mediaLocation", null);
		if(media != null)
			mediaLocInfo = new BouquetInfo(media, null);
		
		String media2 = config.getString("mediaLocation2", null);
		if(media2 != null)
			mediaLocInfo2 = new BouquetInfo(media2, null);
		
		// A page flag that has never been stored defaults to visible.
		for (int i = 0; i < DreamRoot.VIEW_NUM; i++) {
			viewVisible[i] = config.getBoolean("viewVisible-" + i, true);
		}
		directSwitch = config.getBoolean("directSwitch", false);
		volumeButtons = config.getBoolean("volumeButtons", true);
		showStationNumber = config.getBoolean("showStationNumber", true);
		circularPages = config.getBoolean("circularPages", false);
		videoPlayback = config.getString("videoPlayback", "HTML");
		// The line count lives on the activity and defaults to 4 when it has not been stored.
		activity.entries_per_channel = config.getInt("entriesPerChannel",4);

	}

	public void save() {
		SharedPreferences config = activity.getSharedPreferences(DreamRoot.PREFS_NAME, 0);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("language", lang.name);
		editor.putInt("version_code", version_code);
		editor.putBoolean("pagesConfigured", pagesConfigured);
		editor.putString("dreamHost", dreamHost);
		editor.putString("homeHost", homeHost);
		editor.putString("dreamPort", dreamPort);
		editor.putString("remoteHost", remoteHost);
		editor.putString("remotePort", remotePort);
		editor.putString("tvHost", tvHost);
		editor.putString("tvPort", tvPort);
		editor.putString("tvMac", tvMac);
		editor.putBoolean("useSamsungApp", useSamsungApp);
		editor.putBoolean("connectDreambox", connectDreambox);
		editor.putString("loginName", loginName);
		editor.putString("loginPassword", loginPassword);
		// A null pick is stored as "", so on the next load it comes back as a pick with an empty
		// name.
		if (movieLocInfo != null)
			editor.putString("movieLocation", movieLocInfo.name);
		else
			editor.putString("movieLocation", "");
		if (movieLocInfo2 != null)
			editor.putString("movieLocation2", movieLocInfo2.name);
		else
			editor.putString("movieLocation2", "");
		if (mediaLocInfo != null)
			editor.putString("mediaLocation", mediaLocInfo.name);
		else
			editor.putString("mediaLocation", "");
		if (mediaLocInfo2 != null)
			editor.putString("mediaLocation2", mediaLocInfo2.name);
		else
			editor.putString("mediaLocation2", "");
		// Without a box the page flags are cleared, so they are written only while a box was found.
		for (int i = 0; i < DreamRoot.VIEW_NUM && activity.dreamBoxFound; i++) {
			editor.putBoolean("viewVisible-" + i, viewVisible[i]);
		}
		editor.putBoolean("directSwitch", directSwitch);
		editor.putBoolean("volumeButtons", volumeButtons);
		editor.putBoolean("showStationNumber", showStationNumber);
		editor.putBoolean("circularPages", circularPages);
		editor.putString("videoPlayback", videoPlayback);
		editor.putInt("entriesPerChannel", activity.entries_per_channel);
		// commit writes the changes synchronously before save returns.
		editor.commit();
	}
	
	/**
	 * Backs the location spinners. It shows each entry's name and highlights the row marked
	 * through check() in the drop-down list.
	 */
	class SpinAdapter extends ArrayAdapter<BouquetInfo> {
		ArrayList<BouquetInfo> values;
		Context context;
		/**
		 * The value -1 means no row is highlighted until check() is called.
		 */
		int checkedPos = -1;

		public SpinAdapter(Context context, int textViewResourceId, ArrayList<BouquetInfo> values) {
			super(context, textViewResourceId, values);
			this.context = context;
			this.values = values;
		}

		public void check(int pos) {
			this.checkedPos = pos;
		}

		@Override
		public int getCount() {
			return values.size();
		}

		@Override
		public BouquetInfo getItem(int position) {
			return values.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call and convertView is not reused.
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tv.setTextColor(Color.DKGRAY);
			tv.setTextSize(18f);
			tv.setText(values.get(position).name);
			return tv;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			CheckedTextView tv = new CheckedTextView(context);
			// The check-mark drawable is removed, so the colours set below are the only sign of
			// the chosen row.
			tv.setCheckMarkDrawable(null);
			tv.setPadding(10, 10, 10, 10);
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// Only the row at checkedPos gets bold white text on the fixed highlight colour; every
			// other row is normal black text on white.
			if (checkedPos == position) {
				tv.setTypeface(null, Typeface.BOLD);
				tv.setTextColor(Color.WHITE);
				tv.setBackgroundColor(0xFF000080);
			} else {
				tv.setTypeface(null, Typeface.NORMAL);
				tv.setTextColor(Color.BLACK);
				tv.setBackgroundColor(Color.WHITE);
			}
			tv.setTextSize(19f);
			tv.setText(values.get(position).name);
			return tv;
		}
	};
}
