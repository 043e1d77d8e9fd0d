/*
 * Builds the app's dialogs and toasts. These include confirmations, video transport panels, the
 * timer editor, web-interface probes, power and download dialogs, and per-page context menus.
 * Everything runs on state inherited from DreamBasic: handler, config, videoDevice, dream_rc,
 * samsungApp, https_client and the EPG fields. Each dialog only gathers input and hands the action
 * to an inherited method such as timerAdd, showEPG, powerState or the play and stop helpers. Video
 * commands go to the Dreambox as repeated remote keys, or to the Samsung app as named commands
 * with a seconds argument, chosen by videoDevice or config.videoPlayback. Network work such as
 * timer changes and file downloads runs on a MyThread. UI updates from other threads go back
 * through handler or runOnUiThread.
 */
package com.cyratia.dream;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyratia.share.dialog.ConfirmDialog;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.network.HttpsClient;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.text.SimpleDateFormat;

public abstract class DreamDialog extends DreamBasic {

	// t is given in seconds
	String formatTime(long t, String format) {
		// The seconds are scaled to milliseconds in long arithmetic, so large timestamps cannot
		// overflow int. SimpleDateFormat uses the device's default zone and locale, so t = 3600
		// with "HH:mm" reads 01:00 only on a UTC device.
		return new SimpleDateFormat(format).format(t*1000L);
	}

	/**
	 * The toast is created on the calling thread but shown through handler, so the show always
	 * happens on the handler's thread even when the caller is elsewhere.
	 */
	void showToast(String msg) {
		final MyToast toast = new MyToast(this, msg);
		handler.post(new Runnable() {
			public void run() {
				toast.show();
			}
		});
	}

	/**
	 * Same as showToast, except the posted runnable calls show_long for the longer display.
	 */
	void showToastLong(String msg) {
		final MyToast toast = new MyToast(this, msg);
		handler.post(new Runnable() {
			public void run() {
				toast.show_long();
			}
		});
	}
	
	/**
	 * Shows a plain scrollable text at size 18 in a fullscreen dialog whose only button closes it.
	 */
	void textDialog(String title, String text) {
		MyDialog dialog = new MyDialog(activity, title);
		TextView tv = dialog.newTextView();
		tv.setTextSize(18);
		tv.setText(text);
		dialog.setView(tv);
		dialog.setPositiveButton(lang.ok, null);
		dialog.show_fullscreen();
	}
	
	/**
	 * The details stay hidden until the user presses Details, which posts a second dialog titled
	 * "Error" through acknowledge.
	 */
	void errorDialog(String title, String msg, final String details) {
		MyDialog dialog = new MyDialog(activity, title);
		dialog.setMessage(msg);
		dialog.setPositiveButton("OK", null);
		dialog.setNegativeButton("Details", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog , int id) {
				acknowledge("Error", details);
			}
		});
		dialog.show_fullscreen();
	}
	
	/**
	 * Builds and shows the dialog directly, so it must run on the UI thread; acknowledge below is
	 * the variant to use from other threads.
	 */
	void acknowledge0(String title, String msg) {
		MyDialog dialog = new MyDialog(activity, title);
		dialog.setMessage(msg);
		dialog.setPositiveButton("OK", null);
		dialog.show();
	}

	/**
	 * Defers acknowledge0 through handler, so errorDialog and background code can call this from
	 * any thread.
	 */
	void acknowledge(final String title, final String msg) {
		handler.post(new Runnable() {
			public void run() {
				acknowledge0(title, msg);
			}
		});
	}

	/**
	 * The Exit button ends the activity through finish().
	 */
	void acknowledgeFinish(String title, String msg) {
		MyDialog dialog = new MyDialog(activity, title);
		dialog.setMessage(msg);
		dialog.setPositiveButton("OK", null);
		dialog.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		dialog.show();
	}

	void showBoxMessage(String msg) {
		// When config.showMessages is off, box messages are dropped silently; otherwise they
		// appear as a long toast with a "Dreambox:" header line.
		if (! config.showMessages) return;
		msg = "Dreambox:\n" + msg;
		showToastLong(msg);
	}

	/**
	 * Only the yes button finishes the activity; no passes a null listener and just closes the
	 * dialog.
	 */
	void exitDialog() {
		MyDialog dialog = new MyDialog(activity, "Dreambox Control");
		dialog.setMessage(lang.really_exit);
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		};
		dialog.setPositiveButton(lang.yes, yes );
		dialog.setNegativeButton(lang.no, null );
		dialog.show();
	}

	/**
	 * preset is an index into values and is selected before the listener is attached. The chosen
	 * position is kept in the spinner's tag, which timerDialog reads back as an Integer.
	 */
	void initSpinner(final Spinner spinner, String[] values, int preset) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this ,R.layout.my_spinner_item, values);
		adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(preset);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Storing the position as the tag lets the OK handler read the selection without
				// holding the adapter.
				spinner.setTag(new Integer(position));
			};
			public void onNothingSelected(AdapterView<?> parentView) {
			};
		});
	}
	
	/**
	 * Dreambox-style seek panel: a list of fixed jumps, each turned into a remote key repeated
	 * several times, or into a signed second count for the Samsung app. setAutoDismiss(false)
	 * keeps the dialog open between presses, so only Stop closes it explicitly.
	 */
	void dboxVideoControlDialog() {
		final MyDialog dialog = new MyDialog(activity, "Video Control");
		dialog.setAutoDismiss(false);

		// Every label is sign, number, space, unit, and the click handler parses that shape. A new
		// entry must keep it, and forward entries must stay in the first five rows for the
		// colouring below.
		final String[] items = 
				new String[] {" +10 min", " +05 min", " +01 min", " +30 sec", " +15 sec", "  -15 sec", "  -30 sec", "  -01 min", "  -05 min", "  -10 min"};
		ListView lv = new ListView(dialog.getContext());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.config_menu_item, items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView item = (TextView) super.getView(position, convertView, parent);
				item.setTextSize(24);
				item.setBackgroundColor(Color.WHITE);
				// Rows 0 to 4 are the forward jumps, drawn green; rows 5 to 9 are backward, drawn
				// red.
				if (position < 5) item.setTextColor(Color.rgb(0,128,0));
				else item.setTextColor(Color.rgb(160,0,0));
				return item;
			}
		};

		dialog.addListView(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {

				// After trim, "  -05 min" splits into "-05" and "min". Integer.parseInt accepts
				// the leading plus or minus, so the sign carries into sec and cnt.
				String parts[] = items[pos].trim().split(" ");
				int cnt = 1;
				String cmd = "";
				int sec = 0;
				if (parts[1].startsWith("sec")) {
					sec = Integer.parseInt(parts[0]);
					// Seconds go in 15-second steps: "-30 sec" gives cnt -2 and KEY_1. The sign is
					// dropped further down.
					cnt = sec / 15;
					 if (sec > 0)	cmd = RemoteDream.KEY_3;
					 else			cmd = RemoteDream.KEY_1;
				}
				else if (parts[1].startsWith("min")) {
					cnt = Integer.parseInt(parts[0]);
					sec = cnt * 60;
					// Under 5 minutes, the one-minute command is repeated. From 5 minutes on, the
					// five-minute command is used: "+10 min" gives KEY_9 sent twice.
					if (Math.abs(cnt) < 5) {
						 if (cnt > 0)	cmd = RemoteDream.KEY_6;
						 else			cmd = RemoteDream.KEY_4;
					}
					else {
						cnt /= 5;
						 if (cnt > 0)	cmd = RemoteDream.KEY_9;
						 else			cmd = RemoteDream.KEY_7;
					}
				}
				// The direction is already encoded in the key choice, so the repeat count is sent
				// as a magnitude. For example, "-05 min" gives cnt -5, then -1 with KEY_7, and is
				// sent once.
				if (cnt < 0) cnt = -cnt;

				// The two device checks are independent ifs, so an unknown videoDevice sends
				// nothing. Samsung receives the signed seconds, e.g. "-01 min" gives "-60".
				if (videoDevice.equals("Dreambox"))	dream_rc.sendCommand(cmd, cnt);
				if (videoDevice.equals("Samsung"))  samsungApp.sendCommand("forward_video", ""+sec);
			}			
		});
		
		// Because auto-dismiss is off, Stop has to close the dialog itself after stopping
		// whichever device is playing.
		dialog.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (videoDevice.equals("Dreambox"))	stopDreamboxVideo();
				if (videoDevice.equals("Samsung"))	stopSamsungVideo();
				dialog.dismiss();
			}
		});

		// Pause leaves the dialog open; on the Dreambox it sends KEY_PLAY, on Samsung it sends
		// pause_video.
		dialog.setNeutralButton("Pause", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (videoDevice.equals("Dreambox"))	dream_rc.sendCommand(RemoteDream.KEY_PLAY);
				if (videoDevice.equals("Samsung"))  samsungApp.sendCommand("pause_video", "");
			}
		});
		dialog.show_fullscreen();
	}

	/**
	 * With DBOX playback the key-based panel above is used instead. Otherwise this builds a
	 * Samsung panel with two relative-seek bars, a speed bar and a zoom bar, each streaming its
	 * value to samsungApp as it moves.
	 */
	void videoControlDialog() {
		if (config.videoPlayback.equals("DBOX")) {
			dboxVideoControlDialog();
			return;
		}
		
		final MyDialog dialog = new MyDialog(activity, "Video Control");
		dialog.setAutoDismiss(false);
		
		final TextView seek_txt = dialog.newTextView();
		seek_txt.setTextSize(20);
		seek_txt.setText("Vor/Zur\u00fcckspulen");
		seek_txt.setPadding(50,40,40,30);
		final TextView seek_text = dialog.newTextView();
		seek_text.setTextSize(32);
		seek_text.setGravity(android.view.Gravity.CENTER);
		seek_text.setText("  0:00");
		seek_text.setPadding(50,0,50,30);
		// Relative seek range is 0 to 900 seconds, i.e. up to 15 minutes forward.
		final SeekBar seek_bar1 = dialog.newSeekBar();
		seek_bar1.setPadding(90,0,90,0);
        seek_bar1.setMax(15*60);
        seek_bar1.setProgress(0);
        
        seek_bar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	// sec is per-listener state holding the last offset sent, so the two bars never share
        	// it.
        	int sec = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	// Skipping unchanged values avoids resending the same seek_time. It also swallows
            	// the callback caused by the reset below, because sec is already 0 when
            	// setProgress(0) fires.
            	if (sec == progress) return;
            	sec = progress;
                seek_text.setText(String.format("+%d:%02d", sec/60, sec%60));
                samsungApp.sendCommand("seek_time", ""+sec);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                samsungApp.sendCommand("seek_start", "");        	
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                samsungApp.sendCommand("seek_stop", ""+sec);
                // About 1.5 seconds after release, the label and bar snap back to zero, so every
                // drag is relative to the position reached by the last one.
                handler.postDelayed(new Runnable() {
					public void run() {
						seek_text.setText("  0:00");
						sec = 0;
		                seek_bar1.setProgress(0);
					}
				}, 1500);
            }
        });

		final SeekBar seek_bar2 = dialog.newSeekBar();
		seek_bar2.setPadding(90,0,90,0);
        seek_bar2.setMax(15*60);
        seek_bar2.setProgress(0);
        // Rotated 180 degrees so the bar fills from the right as the backward control; its
        // progress is negated before sending.
        seek_bar2.setRotation(180);
        
        seek_bar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	int sec = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	if (sec == -progress) return;
            	sec = -progress;
                // The label shows the magnitude with a minus sign while the command gets the
                // negative value. Progress 75 shows "-1:15" and sends "-75".
                seek_text.setText(String.format("-%d:%02d", progress/60, progress%60));
                samsungApp.sendCommand("seek_time", ""+sec);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                samsungApp.sendCommand("seek_start", "");        	
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                samsungApp.sendCommand("seek_stop", ""+sec);
                handler.postDelayed(new Runnable() {
					public void run() {
						seek_text.setText("  0:00");
						sec = 0;
		                seek_bar2.setProgress(0);
					}
				}, 1500);
            }
        });
		
		final TextView speed_txt = dialog.newTextView();
		speed_txt.setTextSize(20);
		speed_txt.setText("Geschwindigkeit");
		speed_txt.setPadding(50,90,40,30);
		final TextView speed_text = dialog.newTextView();
		speed_text.setTextSize(32);
		speed_text.setGravity(android.view.Gravity.CENTER);
		speed_text.setText("1,00");
		speed_text.setPadding(50,0,50,30);
		final SeekBar speed_bar = dialog.newSeekBar();
		speed_bar.setPadding(90,0,90,0);
        // Speed has eight steps, progress 0 to 7 mapping to speeds 1 to 8.
        speed_bar.setMax(7);
        speed_bar.setProgress(0);
        
        speed_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 2 gives speed 3.0. The label is formatted with the default locale, but
                // the command uses Float.toString, so it always gets "3.0" with a dot.
                float speed = progress + 1;
                speed_text.setText(String.format("%.2f", speed));
                samsungApp.sendCommand("speed_video", ""+speed);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
		
		final TextView zoom_txt = dialog.newTextView();
		zoom_txt.setTextSize(20);
		zoom_txt.setText("Zoomen");
		zoom_txt.setPadding(50,90,40,30);
		final TextView zoom_text = dialog.newTextView();
		zoom_text.setTextSize(32);
		zoom_text.setGravity(android.view.Gravity.CENTER);
		zoom_text.setText("1,00");
		zoom_text.setPadding(50,0,50,30);
		final SeekBar zoom_bar = dialog.newSeekBar();
		zoom_bar.setPadding(90,0,90,0);
        // Zoom starts centred at 50, which maps to scale 1.0.
        zoom_bar.setMax(100);
        zoom_bar.setProgress(50);
        
        zoom_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each progress step is 0.01, so the range is 0.5 to 1.5; progress 75 gives 1.25.
                float scale = (progress-50)/100.0f + 1.0f;
                zoom_text.setText(String.format("%.2f", scale));
                samsungApp.sendCommand("scale_video", ""+scale);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        // Views are stacked in reading order: seek header and value, forward bar, backward bar,
        // then speed and zoom groups.
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(seek_txt);
        ll.addView(seek_text);
        ll.addView(seek_bar1);
        ll.addView(seek_bar2);
        ll.addView(speed_txt);
        ll.addView(speed_text);
        ll.addView(speed_bar);
        ll.addView(zoom_txt);
        ll.addView(zoom_text);
        ll.addView(zoom_bar);
        ll.setPadding(10, 10, 10, 10);
        dialog.setView(ll);
        
		// Stop is the only button here that closes the dialog, since auto-dismiss is off.
		dialog.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
    				if (videoDevice.equals("Dreambox"))	stopDreamboxVideo();
    				if (videoDevice.equals("Samsung"))	stopSamsungVideo();
    				dialog.dismiss();
    			}
            });
        dialog.setNegativeButton("Pause", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
				if (videoDevice.equals("Dreambox"))	dream_rc.sendCommand(RemoteDream.KEY_PLAY);
				if (videoDevice.equals("Samsung"))  samsungApp.sendCommand("pause_video", "");
            }
        });
		dialog.show_fullscreen();
	}	

	/**
	 * Asks for confirmation, naming currentServiceName. The stop is routed by videoDevice, and
	 * cancel does nothing.
	 */
	void stopVideoDialog() {
		final MyDialog dialog = new MyDialog(activity, "Stop Video");
		dialog.setMessage(currentServiceName);
        dialog.setPositiveButton(lang.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
	   				if (videoDevice.equals("Dreambox"))	stopDreamboxVideo();
	   				if (videoDevice.equals("Samsung"))	stopSamsungVideo();
                   }
               });
        dialog.setNegativeButton(lang.cancel, null);
		dialog.show();
	}	

	/**
	 * A diagnostic menu of Dreambox web API endpoints; the chosen one is fetched through
	 * showWebResult under "/web/".
	 */
	void showWebResultDialog() {
		MyDialog dialog = new MyDialog(activity, "Deambox Web Interface");
		final String[] commands = new String[] {"about", "signal", "currenttime", "powerstate", "deviceinfo", "epgmulti", "epgservice",
				"epgsearch?search=Voyager", "getcurrent", "getcurrlocation", "getlocations", "gettags", "movielist",
				"movielist.html", "getservices", "getallservices", "mediaplayercurrent", "mediaplayerlist",
				"mediaplayerlist?path=playlist", "mediaplayerlist?path=/media/net/",
				"movielist?dirname=/media/net/Videos/Aufnahmen/", "pluginlistread", "settings", "subservices",
				"timerlist", "vol?set=set150", "bouquetTVList", "bouquetRadioList"};
		dialog.setItems(commands, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				// Most commands need no arguments, and some entries already carry their query
				// string in the command itself.
				String cmd = commands[pos];
				String args = null;
				if (cmd.equals("epgservice")) {
					// epgservice uses the first service of list 0, so that list must be loaded and
					// non-empty.
					String ref = getList(0).get(0).serviceRef;
					args = "sRef=" + encodeURL(ref);
					Time now = new Time(Time.getCurrentTimezone());
					now.setToNow();
					// The current time in whole seconds, since the endpoint takes epoch seconds.
					int t = (int)(now.toMillis(false)/1000);
					// The window runs from one hour ahead (+3600) to five hours ahead (+18000),
					// each written with a ".00" suffix.
					args += "&time=" + (t+3600) + ".00";
					args += "&endTime=" + (t+18000) + ".00";
					showToastLong(args);
				}
				if (cmd.equals("epgmulti")) {
					// The multi-EPG request is keyed by the first TV bouquet. Its encoded argument
					// and its raw reference are both shown in dialogs before the fetch.
					args = "bRef=" + encodeURL(config.tvBouquetList.get(0).ref);
					acknowledge("bRef", args);
					acknowledge("bRef", config.tvBouquetList.get(0).ref);
					new Time(Time.getCurrentTimezone()).setToNow();
					// The client timeout is raised to 60000 here, and nothing in this handler puts
					// it back.
					https_client.setTimeout(60000);
				}
				if (cmd.equals("bouquetTVList")) {
					args = "sRef=" + encodeURL(config.tvBouquetList.get(0).ref);
				}
				// The bouquet list commands take the first TV or radio bouquet reference as sRef.
				if (cmd.equals("bouquetRadioList")) {
					args = "sRef=" + encodeURL(config.radioBouquetList.get(0).ref);
				}
				showWebResult("/web/" + cmd, args);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show_fullscreen();
	}

	/**
	 * Edits the EPG search text, prefilled with the previous search, and reloads the EPG with it.
	 */
	void epgSearchDialog() {
		MyDialog dialog = new MyDialog(activity, lang.search_epg);
		final EditText text = (EditText) dialog.setView(R.layout.dialog_search_epg).findViewById(R.id.search_txt);
		text.setText(epgSearchString);
		// Puts the cursor after the existing text so typing appends.
		text.setSelection(epgSearchString.length());
		dialog.setPositiveButton(lang.search, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				epgSearchString = text.getText().toString().trim();
				// Clearing epgServiceRef and emptying epg_list before showEPG makes the next
				// display start fresh from the new search string.
				epgServiceRef = null;
				epg_list.clear();
				showEPG();
			}
		});
		dialog.setNegativeButton(lang.cancel, null);
		dialog.show();
	}
	
	/**
	 * Jump dialog for the Dreambox remote: each entry becomes a number of repeated wind key
	 * presses in one direction.
	 */
	void remoteWindDialog(final int direction) {
		// direction 0 means forward, anything else means backward.
		String title = direction == 0 ? "Vorw\u00e4rts" : "R\u00fcckw\u00e4rts";
		MyDialog dialog = new MyDialog(activity, title);
		dialog.setAutoDismiss(false);
		final String[] items = 
			new String[] {"15 Seconds","30 Seconds","45 Seconds"," 1 Minute"," 2 Minutes"," 3 Minutes"," 4 Minutes"," 5 Minutes"," 6 Minutes"," 7 Minutes"," 8 Minutes"," 9 Minutes","10 Minutes","15 Minutes","30 Minutes"};
	    dialog.setItems(items, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int pos) {
                String parts[] = items[pos].trim().split(" ");
                int cnt = 1;
                String cmd = "";
                if (parts[1].startsWith("Seconds")) {
                	// Seconds are counted in 15-second presses, so "45 Seconds" sends the key
                	// three times.
                	cnt = Integer.parseInt(parts[0])/15;
                	cmd = direction == 0 ? RemoteDream.KEY_3 : RemoteDream.KEY_1;
                }
                else if (parts[1].startsWith("Minute")) {
                	cnt = Integer.parseInt(parts[0]);
                	// Below 10 minutes the per-minute key is repeated, e.g. " 5 Minutes" sends
                	// KEY_6 or KEY_4 five times. From 10 on, the count is in fives: "10 Minutes"
                	// gives 2 and "30 Minutes" gives 6 presses of KEY_9 or KEY_7.
                	if (cnt < 10) {
                		cmd = direction == 0 ? RemoteDream.KEY_6 : RemoteDream.KEY_4;
                	}
                	else {
                		cnt /= 5;
                		cmd = direction == 0 ? RemoteDream.KEY_9 : RemoteDream.KEY_7;                		
                	}
                }
                dream_rc.sendCommand(cmd, cnt);
	           }
	       });
		dialog.show();
	}
	
	/**
	 * Sends a single raw remote code typed by the user to the Dreambox, with "128" as the starting
	 * value.
	 */
	void remoteControlDialog() {
		MyDialog dialog = new MyDialog(activity, lang.remote_control);
		final EditText text = (EditText) dialog.setView(R.layout.dialog_remote).findViewById(R.id.edit_cmd);
		text.setText("128");
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
        	String s = text.getText().toString();
            s = s.trim();
            // Only surrounding whitespace is removed; the text is passed as typed, without
            // checking that it is numeric.
            dream_rc.sendCommand(s, true);
           }
       });
       dialog.setNegativeButton(lang.cancel, null);
       dialog.show();
	}

	/**
	 * Edits or creates a Dreambox timer for sinfo. It shows the event times, prefills start and
	 * stop, then rebuilds start, duration, repeat mask, action and after-event choice from the
	 * form. The result goes to timerChange (edit) or timerAdd (new) on a background thread.
	 */
	void timerDialog(final ServiceInfo sinfo, final boolean edit) {
		// t1 and t2 are event start and end in epoch seconds. They stay fixed so the OK handler
		// can fall back to them and timerChange can find the original timer.
		final int t1 = sinfo.eventStart;
		final int t2 = t1 + sinfo.eventDuration;
		String start_str = formatTime(t1, "HH:mm");
		String end_str = formatTime(t2, "HH:mm");
		String start_preset;
		String end_preset;
		if (!edit) {
			// A new timer starts with all options cleared, so the spinners and day boxes below
			// open at their first choice and unchecked.
			sinfo.timerRepeated = 0;
			sinfo.timerDisabled = 0;
			sinfo.timerJustPlay = 0;
			sinfo.timerAfterEvent = 0;
			// new timer: start 2 minutes earlier, stop 5 minutes later
			start_preset = formatTime(t1 - 120, "HH:mm");
			end_preset = formatTime(t2 + 300, "HH:mm");
		}
		else {
			start_preset = start_str;
			end_preset = end_str;
		}
		// Some locales give the abbreviated month a trailing dot; it is trimmed so the header does
		// not end in ".".
		String day_str = formatTime(t1, "EEEE  d. MMM");
		if (day_str.endsWith(".")) day_str = day_str.substring(0, day_str.length()-1);
		String date_str = day_str + "   " + start_str + " - " + end_str;
		// The dates are kept separately for start and end, each from its preset time. An event
		// crossing midnight then gets its end date from t2 and not from t1, and a padded start
		// before midnight the day before.
		final String day1 = formatTime(edit ? t1 : t1 - 120, "yyyy-MM-dd");
		final String day2 = formatTime(edit ? t2 : t2 + 300, "yyyy-MM-dd");
		// The 'Z' is a literal, not a zone. Parsing therefore uses the default time zone, matching
		// formatTime, so a time typed as shown round-trips to the same instant.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");

		MyDialog dialog = new MyDialog(activity, lang.timer);
		View view = dialog.setView(R.layout.dialog_timer);
		TextView service_tv = (TextView) view.findViewById(R.id.service);
		service_tv.setTypeface(null, Typeface.BOLD);
		service_tv.setText(sinfo.serviceName);
		TextView date_tv = (TextView) view.findViewById(R.id.date);
		date_tv.setTypeface(null, Typeface.BOLD);
		date_tv.setText(date_str);
		final EditText edit_title = (EditText) view.findViewById(R.id.edit_title);
		edit_title.setText(sinfo.eventTitle);
		edit_title.setSelection(sinfo.eventTitle.length());
		((TextView) view.findViewById(R.id.tv_start)).setText("Start");
		final EditText edit_start = (EditText) view.findViewById(R.id.edit_start);
		edit_start.setText(start_preset);
		((TextView) view.findViewById(R.id.tv_end)).setText("Stop");
		final EditText edit_end = (EditText) view.findViewById(R.id.edit_end);
		edit_end.setText(end_preset);
		((TextView) view.findViewById(R.id.tv_repeat)).setText(lang.repeat);
		((TextView) view.findViewById(R.id.tv_days)).setText(lang.week_days);
		((TextView) view.findViewById(R.id.tv_action)).setText(lang.action);
		((TextView) view.findViewById(R.id.tv_finish)).setText(lang.end);

		final Spinner action_spinner = (Spinner) view.findViewById(R.id.spinner_action);
		// The spinner index is the timerJustPlay value itself: 0 is record, 1 is switch.
		initSpinner(action_spinner, new String[] {lang.record, lang.switch_to}, sinfo.timerJustPlay);

		final CheckBox[] cb_day = new CheckBox[7];
		LinearLayout cb_line = (LinearLayout) view.findViewById(R.id.cb_line);
		// Checkbox d stands for bit d of timerRepeated; a mask of 5 checks boxes 0 and 2. cb_line
		// must hold the seven checkboxes as its first children.
		for (int d = 0; d < 7; d++) {
			cb_day[d] = (CheckBox) cb_line.getChildAt(d);
			cb_day[d].setChecked((sinfo.timerRepeated & (1 << d)) != 0);
		}

		final Spinner finish_spinner = (Spinner) view.findViewById(R.id.spinner_finish);
		// The after-event choice is stored as its index, 0 to 3, in timerAfterEvent.
		initSpinner(finish_spinner, new String[] {"Auto", "Standby", lang.poweroff, lang.none}, sinfo.timerAfterEvent);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				sinfo.eventTitle = edit_title.getText().toString().trim();
				// The typed HH:mm is joined to the date computed for that end, e.g. day1 +
				// "T20:15Z". Only the time can be changed in the form, not the day.
				String start = day1 + "T" + edit_start.getText().toString().trim() + "Z";
				String end = day2 + "T" + edit_end.getText().toString().trim() + "Z";
				// Both tags are written by the listener set in initSpinner.
				sinfo.timerJustPlay = (Integer) action_spinner.getTag();
				sinfo.timerAfterEvent = (Integer) finish_spinner.getTag();
				int start_t = t1;
				// If a field does not parse, a toast shows the exception and that end keeps its
				// original event time.
				try {
					start_t = (int)(format.parse(start).getTime()/1000);
				} catch (Exception e) {
					showToast(e.toString());
				}
				int end_t = t2;
				try {
					end_t = (int)(format.parse(end).getTime()/1000);
				} catch (Exception e) {
					showToast(e.toString());
				}
				sinfo.eventStart = start_t;
				// The duration is always recomputed from the two parsed times, not carried over
				// from the event.
				sinfo.eventDuration = end_t - start_t;
				int repeated = 0;
				for (int d = 0; d < 7; d++) {
					if (cb_day[d].isChecked()) repeated += 1 << d;
				}
				// With now at 10:00 and a start of 20:00 three days ahead, the loop steps back to
				// yesterday's 20:00, and the final +86400 gives today's 20:00. The start lands
				// within the next 24 hours after now.
				if (repeated != 0) {
					// repeated timer: shift the start by whole days relative to the current time
					int now = (int)(getCurrentTime()/1000);
					while (start_t > now) start_t -= 86400;
					start_t += 86400;
				}
				sinfo.eventStart = start_t;
				sinfo.timerRepeated = repeated;
				// The timer request is made off the UI thread. Edits pass the old t1 and t2 with
				// the updated sinfo.
				new MyThread() {
					public void run() {
						if (edit) timerChange(sinfo.serviceRef, t1, t2, sinfo);
						else timerAdd(sinfo);
					}
				}.start();
			}
		});
		dialog.setNegativeButton(lang.cancel, null);
		dialog.show_fullscreen();
	}

	/**
	 * Shows an event's channel, day and time, and description. Record adds a timer at once through
	 * timerAddEvent, while Timer opens the editor in new-timer mode.
	 */
	void serviceDialog(final ServiceInfo sinfo, int mode) {
		MyDialog dialog = new MyDialog(activity, sinfo.eventTitle);
		String s = sinfo.serviceName + "\n" + sinfo.eventDayTimeString();
		TextView tv = dialog.newTextView();
		tv.setPadding(20, 10, 20, 20);
		tv.setTextSize(18);
		tv.setText(s + "\n\n" + sinfo.eventDescription);
		dialog.setView(tv);
		dialog.setPositiveButton(lang.record, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				timerAddEvent(sinfo);
			}
		});
		dialog.setNegativeButton(lang.timer, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				timerDialog(sinfo, false);
			}
		});
		dialog.show_fullscreen();
	}

	/**
	 * Shows a recording's description. Without buttons it is read-only. For the service now
	 * playing it offers Stop; otherwise it offers Play, routed by config.videoPlayback.
	 */
	void movieDialog(final ServiceInfo sinfo, boolean buttons) {
		MyDialog dialog = new MyDialog(activity, sinfo.eventTitle);
		TextView tv = dialog.newTextView();
		tv.setPadding(20, 10, 20, 10);
		tv.setTextSize(17);
		tv.setText(sinfo.eventDescription);
		dialog.setView(tv);
		if (!buttons) {
			dialog.show_fullscreen();
			return;
		}
		// currentServiceRef marks what is playing, which decides between Stop and Play.
		if (sinfo.serviceRef.equals(currentServiceRef)) {
			dialog.setPositiveButton(lang.stop, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (videoDevice.equals("Dreambox"))	stopDreamboxVideo();
					if (videoDevice.equals("Samsung"))	stopSamsungVideo();
				}
			});
			dialog.setNegativeButton(lang.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			dialog.show_fullscreen();
			return;
		}
		dialog.setNeutralButton(lang.play, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (config.videoPlayback.equals("DBOX"))
					playDreamboxVideo(sinfo);
				else
					playSamsungVideo(sinfo);
			}
		});
		dialog.setNegativeButton(lang.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog.show_fullscreen();
	}

	void powerDialog() {
		// cmds and labels are parallel by index, so the two arrays must be changed together.
		final int[] cmds = new int[] {10, 11, 12, 13, 5, 4, 1, 2, 3};
		String[] labels = new String[] {"TV: Wakeup", "TV: Connect", "TV: Disconnect", "TV: Stop ControlTV", "DB: Standby", "DB: Wakeup",
				"DB: Shutdown", "DB: Reboot", "DB: Restart Enigma"};
		final MyDialog dialog = new MyDialog(activity, "Power Menu");
		// The title icon sends powerState(0) and closes the menu.
		dialog.setTitleButton(R.drawable.file48, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface idialog, int id) {
				powerState(0);
				dialog.dismiss();
			}
		});
		Button[] buttons = new Button[9];
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundColor(Color.WHITE);
		for (int i = 0; i < 9; i++) {
			buttons[i] = dialog.newButton(labels[i]);
			buttons[i].setGravity(android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL);
			ll.addView(buttons[i]);
		}
		dialog.setView(ll);
		dialog.show();
		// Each button's listener is attached with its command copied into a final local, so each
		// click sees its own code.
		for (int i = 0; i < 9; i++) {
			final int cmd = cmds[i];
			buttons[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Codes 10 to 13 drive the Samsung app; any other code goes to powerState
					// unchanged, e.g. "DB: Reboot" sends 2.
					if (cmd == 10) samsungApp.wakeUp();
					else if (cmd == 11) samsungApp.connect();
					else if (cmd == 12) samsungApp.disconnect();
					else if (cmd == 13) samsungApp.exit();
					else powerState(cmd);
					dialog.dismiss();
				}
			});
		}
	}

    /**
     * Downloads a recording into video_folder on a background thread. A progress dialog shows
     * megabytes received, can open the finished file in a video app, and offers a cancel choice.
     */
    void downloadDialog(ServiceInfo sinfo) {
        String fname = sinfo.movieFile;
        final long size = sinfo.movieSize;

        // Only the last path segment of the recording's file name is kept, so the local copy lives
        // directly under video_folder.
        final String local_name = new File(fname).getName();

        final File local_file = new File(video_folder, local_name);
        // Integer megabytes: 1572864000 bytes gives a bar maximum of 1500, and a file under 1 MB
        // gives 0.
        final int max_mb = (int)(size/1048576);

        final MyDialog dialog = new MyDialog(activity, lang.download);
        dialog.setAutoDismiss(false);
        View v = dialog.setView(R.layout.dialog_progress);
        final TextView progress_text = (TextView) v.findViewById(R.id.progress_text);
        final ProgressBar progress_bar = (ProgressBar) v.findViewById(R.id.progress_bar);
        final TextView progress_val = (TextView) v.findViewById(R.id.progress_value);
        progress_text.setText(fname);
        progress_val.setText("0");
        progress_bar.setMax(max_mb);

        // The progress listener is installed on the shared https_client and removed once
        // getHttpFile returns. Another transfer running meanwhile would report into this dialog.
        https_client.setOnProgressListener(new HttpsClient.OnProgressListener() {
            public void onProgress(final int kb) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Kilobytes are cut down to whole megabytes, so 1536 KB shows as 1 MB.
                        int mb = kb / 1024;
                        String s = String.format("%d / %d MB", mb, max_mb);
                        progress_bar.setProgress(mb);
                        progress_val.setText(s);
                    }
                });
            }
        });

        // Opens the local file through ACTION_VIEW with a video MIME type, letting the system
        // choose a player.
        dialog.setPositiveButton("Open Video", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   Intent i = new Intent();
            	   i.setAction(android.content.Intent.ACTION_VIEW);
            	   i.setDataAndType(Uri.fromFile(local_file), "video/*");
            	   startActivity(i);
               }
           });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   cancelDownloadDialog(local_name, (Dialog) dialog);
               }
           });
        dialog.show();
        // The remote path is URL-encoded into the file query of the box's web interface.
        final String cmd = "/file?file=" + encodeURL(fname);
        new MyThread() {
        	public void run() {
        		getHttpFile(cmd, local_file);
        		https_client.setOnProgressListener(null);
        		// The dialog is closed when the download ends, whether it finished or was stopped
        		// by the cancel dialog.
        		dialog.dismiss();
        	}
        }.start();
    }

    /**
     * Confirms cancelling a running download. A checkbox labelled "continue in the background"
     * lets the transfer go on with only the progress dialog closed.
     */
    void cancelDownloadDialog(String local_name, Dialog diag) {
        MyDialog dialog = new MyDialog(activity, lang.cancel_download);
        dialog.setMessageTextSize(18);
        dialog.setMessage(local_name);
        final CheckBox cb = dialog.newCheckBox();
        cb.setText("  im Hintergrund fortsetzen");
        cb.setChecked(false);
        dialog.setView(cb);
        dialog.setViewPadding(10, 10, 0, 0);

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        		   public void onClick(DialogInterface dialog, int id) {
        			   // OK always closes the progress dialog; the transfer itself is cut through
        			   // set_limit(0) only when the box is unchecked.
        			   if (! cb.isChecked())
                           https_client.set_limit(0);		// Cancel
                       diag.dismiss();
        		   }
        	   });
        // Cancel only closes this confirmation and leaves the download and its progress dialog
        // alone.
        dialog.setNegativeButton(lang.cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   dialog.dismiss();
               }
           });

        dialog.show();
    }

  	/**
  	 * A labelled entry in a context menu. Subclasses override run with the action, and the base
  	 * run does nothing.
  	 */
  	class ContextMenuItem {
		String title;
		public ContextMenuItem(String t) { title = t; }
		/**
		 * ArrayAdapter shows entries by toString, so the label is the title.
		 */
		public String toString() { return title; };
		public void run(ListView lv, int what, int pos) {}
	}
  	
	/**
	 * Builds the long-press menu for one list entry, choosing its entries by the kind of page.
	 * sinfo is the clicked entry and pos its row; the item array is then trimmed and shown as a
	 * list that runs the chosen action and closes.
	 */
	void contextMenuDialog(final ListView lv, final ServiceInfo sinfo, int page, final int pos, final boolean long_click) {
		// what maps page to a menu kind. page == -1 selects DISPLAY_EPG, the single-event menu.
		int w = DISPLAY_EPG;
		if (page != -1) {
			w = what[page];
		}
		final int _what = w;
		final MyDialog dialog = new MyDialog(this);
		String title = "Title";
		// This has room for 8 entries. DISPLAY_TV and DISPLAY_RADIO add the page's events per
		// channel, so that value must not exceed 8.
		ContextMenuItem item[] = new ContextMenuItem[8];
		// j counts entries in the cases that build items incrementally; f_cnt is the final count
		// copied into the adapter.
		int j, k = 0;
		int f_cnt = 3;
		switch (w) {
		case DISPLAY_TV:
		case DISPLAY_RADIO:
			// Rows are numbered from 1 in the title, so pos 0 shows as "1".
			title = (pos+1) + "  " + sinfo.serviceName;
			f_cnt = 0;
			// One menu line per event the page shows for each channel, each opening that event's
			// details.
			int n = adapter[page].entries_per_channel;
			for (k=0; k<n; k++) {
				// The list holds n events per channel in a row, so channel pos starts at pos*n.
				final int fk = pos*n + k;
				ServiceInfo epg_info = getList(page).get(fk);
				String s = htmlToString(epg_info.eventTitle);
				String z = epg_info.eventStartTimeString() + "  " + s;
				item[f_cnt++] = new ContextMenuItem(z) {
					public void run(ListView lview, int w, int index) {
						// A clone is passed so that editing the event in serviceDialog does not
						// change the list entry.
						ServiceInfo sinfo = getList(w).get(fk).clone();
						serviceDialog(sinfo, 0);
					}
				};
			}
			// EPG narrows the EPG to this channel by setting the channel fields and clearing the
			// cached list before showEPG.
			dialog.setNegativeButton("EPG", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					epgServiceRef = sinfo.serviceRef;
					epgServiceName = sinfo.serviceName;
					epg_list.clear();
					showEPG();
				}
			});
			dialog.setPositiveButton(lang.switch_to, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					setChannel(pos, sinfo);
				}
			});
			break;
		// Timer pages always get three entries: delete, edit and cleanup.
		case DISPLAY_TIMER:
			title = sinfo.eventTitle;
			j = 0;
			item[j++] = new ContextMenuItem(lang.delete) {
				public void run(ListView lview, int w, int index) {
					String info_str = lang.delete_timer;
					// timerState 2 adds the stop-recording text in front of the delete prompt.
					if (sinfo.timerState == 2) info_str = lang.stop_recording + " / " + info_str;
					new ConfirmDialog(activity, htmlToString(sinfo.eventTitle), info_str) {
						public void positiveHandler() {
							timerDelete(sinfo);
						}
					}.show();
				}
			};
			item[j++] = new ContextMenuItem(lang.edit) {
				public void run(ListView lview, int w, int index) {
					timerDialog(sinfo, true);
				}
			};
			item[j++] = new ContextMenuItem(lang.cleanup) {
				public void run(ListView lview, int w, int index) {
					// The cleanup threshold is the clicked timer's start, captured when the menu
					// is built.
					final int start = sinfo.eventStart;
					new ConfirmDialog(activity, lang.cleanup, lang.delete_all_out_of_date_timers) {
						public void positiveHandler() {
							timerCleanup(start);
						}
					}.show();
				}
			};
			f_cnt = j;
			break;
		// Recording and media pages share this list. Info is left out for media, Stop or Play
		// depends on whether sinfo is playing, and Move is for DISPLAY_MOVIES only. Delete is for
		// both movie pages, giving up to four entries.
		case DISPLAY_MOVIES:
		case DISPLAY_MOVIES_2:
		case DISPLAY_MEDIA:
		case DISPLAY_MEDIA_2:
			title = sinfo.eventTitle;
			j = 0;
			// Media pages get no Info entry.
			if (w != DISPLAY_MEDIA && w != DISPLAY_MEDIA_2)
				item[j++] = new ContextMenuItem(lang.info) {
					public void run(ListView lview, int w, int index) {
						movieDialog(sinfo, true);
					}
				};
			if (sinfo.serviceRef.equals(currentServiceRef))
				item[j++] = new ContextMenuItem(lang.stop) {
					public void run(ListView lview, int w, int index) {
						if (videoDevice.equals("Dreambox"))	stopDreamboxVideo();
						if (videoDevice.equals("Samsung"))	stopSamsungVideo();						
					}
				};
			else
				item[j++] = new ContextMenuItem(lang.play) {
					public void run(ListView lview, int w, int index) {
	   					if (config.videoPlayback.equals("DBOX"))
	   	    				playDreamboxVideo(sinfo);
	   					else
	   	    				playSamsungVideo(sinfo);
					}
				};
			if (w == DISPLAY_MOVIES) {
				item[j++] = new ContextMenuItem(lang.move) {
					public void run(ListView lview, int w, int index) {
						MyDialog dialog = new MyDialog(activity, sinfo.eventTitle);
						dialog.setMessage("Verschieben nach");
						final RadioGroup grp = new RadioGroup(activity);
						RadioButton rb = dialog.newRadioButton();
						rb.setText("  /raid1/Videos/Dreambox");
						rb.setId(1001);
						grp.addView(rb);
						rb = dialog.newRadioButton();
						rb.setText("  /raid1/Videos/Konzerte");
						rb.setId(1002);
						grp.addView(rb);
						// The first destination is preselected, so OK always has a choice.
						grp.check(1001);
						dialog.setView(grp);
						dialog.setNegativeButton("Cancel", null);
						dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface idialog, int id) {
								// The radio IDs 1001 and 1002 map to the targets "video" and
								// "concert" passed to movieMove.
								if (grp.getCheckedRadioButtonId() == 1001) movieMove(sinfo, "video");
								else movieMove(sinfo, "concert");
							}
						});
						dialog.show();
					}
				};
			};
			if (w == DISPLAY_MOVIES || w == DISPLAY_MOVIES_2) {
						item[j++] = new ContextMenuItem(lang.delete) {
							public void run(ListView lview, int w, int index) {
									new ConfirmDialog(activity, sinfo.eventTitle, lang.really_delete ) {
										public void positiveHandler() {
												movieDelete(sinfo.serviceRef);
										}
									}.show();
							}
						};
			}
			f_cnt = j;
			break;
			
		case DISPLAY_EPG:
			title = sinfo.eventTitle;
			item[0] = new ContextMenuItem(lang.info) {
				public void run(ListView lview, int w, int index) {
					textDialog(sinfo.eventTitle, sinfo.eventDescription);
				}
			};
			item[1] = new ContextMenuItem(lang.record) {
				public void run(ListView lview, int w, int index) {
					timerAddEvent(sinfo);
				}
			};
			item[2] = new ContextMenuItem(lang.edit_timer) {
				public void run(ListView lview, int w, int index) {
					timerDialog(sinfo, false);
				}
			};
			f_cnt = 3;
			break;

		default:
			f_cnt = 0;
			break;
		}

		// Copies just the filled entries, so the adapter never sees the unused null slots of the
		// eight-entry array.
		final ContextMenuItem[] it = new ContextMenuItem[f_cnt];
		for (j=0; j<f_cnt; j++) {
			it[j] = item[j];
		}
		dialog.setTitle(title);

		// Long event titles are cut to one line with an ellipsis so each row keeps a fixed height.
		final ArrayAdapter<ContextMenuItem> itemsAdapter = new ArrayAdapter<ContextMenuItem>(this, R.layout.config_menu_item, it) {
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView item = (TextView) super.getView(position, convertView, parent);
				item.setSingleLine(true);
				item.setEllipsize(TextUtils.TruncateAt.END);
				return item;
			}
		};
		dialog.addListView(itemsAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface idialog, int p) {
				ContextMenuItem cmi = itemsAdapter.getItem(p);
				// _what is the resolved menu kind, not page. Item actions that call getList(w) rely
				// on DISPLAY_TV and DISPLAY_RADIO matching their list index.
				cmi.run(lv, _what, pos);
				// The menu is closed after the chosen action has been started; the action may
				// already have opened its own dialog.
				dialog.dismiss();
			}
		});
		// Recorded as active_dialog before showing, so other code in the activity can reach the
		// open menu.
		active_dialog = dialog;
		dialog.show();
	}
}
