/*
 * Builds an on-screen remote control from rows of Android buttons and turns each press into an
 * HTTPS request that carries a numeric key code. Each button stores its code as a view tag. A
 * click calls sendCommand, which checks that the code is numeric and hands it to a worker thread
 * that calls send_command one or more times. send_command fetches the remote-control path through
 * the shared HttpsClient, pulls the e2result and e2resulttext values out of the reply with a plain
 * substring search, and stores them in fields guarded by the object's lock. A failure message
 * appears as a toast posted to the UI thread, and a click then calls updateTitle, which does
 * nothing in this class.
 */
package com.cyratia.dream;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyratia.share.network.HttpsClient;
import com.cyratia.share.system.MyThread;

/**
 * Holds one Activity for creating views and toasts, one HttpsClient for every request, the text
 * colours shared by text buttons, and the fields for the latest reply, which worker threads write.
 */
public class RemoteDream {
	/**
	 * Key codes are decimal strings because send_command pastes them straight into the request
	 * path, and sendCommand rejects any value that does not parse as an int. The numbering has
	 * gaps (198 is followed by 200, 203 by 205, and 226 by 240), so no code should derive one key
	 * by adding to another key's value.
	 */
	public final static String KEY_RESERVED		= "0";
	public final static String KEY_ESC			= "1";
	public final static String KEY_1			= "2";
	public final static String KEY_2			= "3";
	public final static String KEY_3			= "4";
	public final static String KEY_4			= "5";
	public final static String KEY_5			= "6";
	public final static String KEY_6			= "7";
	public final static String KEY_7			= "8";
	public final static String KEY_8			= "9";
	public final static String KEY_9			= "10";
	public final static String KEY_0			= "11";
	public final static String KEY_MINUS		= "12";
	public final static String KEY_EQUAL		= "13";
	public final static String KEY_BACKSPACE	= "14";	
	public final static String KEY_TAB			= "15";	
	public final static String KEY_Q			= "16";	
	public final static String KEY_W			= "17";	
	public final static String KEY_E			= "18";	
	public final static String KEY_R			= "19";	
	public final static String KEY_T			= "20";	
	public final static String KEY_Y			= "21";	
	public final static String KEY_U			= "22";
	public final static String KEY_I			= "23";
	public final static String KEY_O			= "24";
	public final static String KEY_P			= "25";	
	public final static String KEY_LEFTBRACE	= "26";	
	public final static String KEY_RIGHTBRACE	= "27";	
	public final static String KEY_ENTER		= "28";	
	public final static String KEY_LEFTCTRL		= "29";	
	public final static String KEY_A			= "30";	
	public final static String KEY_S			= "31";	
	public final static String KEY_D			= "32";
	public final static String KEY_F			= "33";
	public final static String KEY_G			= "34";
	public final static String KEY_H 			= "35";
	public final static String KEY_J 			= "36";
	public final static String KEY_K 			= "37";
	public final static String KEY_L 			= "38";
	public final static String KEY_SEMICOLON	= "39";
	public final static String KEY_APOSTROPHE	= "40";	
	public final static String KEY_GRAVE		= "41";	
	public final static String KEY_LEFTSHIFT	= "42";		
	public final static String KEY_BACKSLASH	= "43";	
	public final static String KEY_Z			= "44";	
	public final static String KEY_X			= "45";
	public final static String KEY_C			= "46";
	public final static String KEY_V			= "47";
	public final static String KEY_B			= "48";
	public final static String KEY_N			= "49";
	public final static String KEY_M			= "50";
	public final static String KEY_COMMA		= "51";
	public final static String KEY_DOT			= "52";
	public final static String KEY_SLASH		= "53";
	public final static String KEY_RIGHTSHIFT	= "54";
	public final static String KEY_KPASTERISK	= "55";	
	public final static String KEY_LEFTALT		= "56";	
	public final static String KEY_SPACE		= "57";	
	public final static String KEY_CAPSLOCK		= "58";	
	public final static String KEY_F1			= "59";
	public final static String KEY_F2			= "60";	
	public final static String KEY_F3			= "61";	
	public final static String KEY_F4			= "62";	
	public final static String KEY_F5			= "63";	
	public final static String KEY_F6			= "64";	
	public final static String KEY_F7			= "65";	
	public final static String KEY_F8			= "66";	
	public final static String KEY_F9			= "67";	
	public final static String KEY_F10			= "68";	
	public final static String KEY_NUMLOCK		= "69";
	public final static String KEY_SCROLLLOCK	= "70";	
	public final static String KEY_KP7			= "71";		// KP = numeric key pad
	public final static String KEY_KP8			= "72";	
	public final static String KEY_KP9			= "73";	
	public final static String KEY_KPMINUS		= "74";
	public final static String KEY_KP4			= "75";
	public final static String KEY_KP5			= "76";	
	public final static String KEY_KP6			= "77";	
	public final static String KEY_KPPLUS		= "78";	
	public final static String KEY_KP1			= "79";
	public final static String KEY_KP2			= "80";	
	public final static String KEY_KP3			= "81";	
	public final static String KEY_KP0			= "82";
	public final static String KEY_KPDOT		= "83";	
	public final static String KEY_103RD		= "84";	
	public final static String KEY_F13			= "85";
	public final static String KEY_102ND		= "86";	
	public final static String KEY_F11			= "87";	
	public final static String KEY_F12			= "88";	
	public final static String KEY_F14			= "89";	
	public final static String KEY_F15			= "90";	
	public final static String KEY_F16			= "91";	
	public final static String KEY_F17			= "92";	
	public final static String KEY_F18			= "93";		
	public final static String KEY_F19			= "94";		
	public final static String KEY_F20			= "95";		
	public final static String KEY_KPENTER		= "96";			
	public final static String KEY_RIGHTCTRL	= "97";	
	public final static String KEY_KPSLASH		= "98";	
	public final static String KEY_SYSRQ		= "99";	
	public final static String KEY_RIGHTALT		= "100";	
	public final static String KEY_LINEFEED		= "101";	
	public final static String KEY_HOME			= "102";	
	public final static String KEY_UP			= "103";
	public final static String KEY_PAGEUP		= "104";
	public final static String KEY_LEFT 		= "105";	
	public final static String KEY_RIGHT 		= "106";
	public final static String KEY_END 			= "107";
	public final static String KEY_DOWN 		= "108";	
	public final static String KEY_PAGEDOWN		= "109";
	public final static String KEY_INSERT		= "110";
	public final static String KEY_DELETE		= "111";
	public final static String KEY_MACRO		= "112";
	public final static String KEY_MUTE			= "113";
	public final static String KEY_VOLUMEDOWN	= "114";
	public final static String KEY_VOLUMEUP		= "115";
	public final static String KEY_POWER		= "116";
	public final static String KEY_KPEQUAL		= "117";	
	public final static String KEY_KPPLUSMINUS	= "118";	
	public final static String KEY_PAUSE		= "119";		
	public final static String KEY_F21			= "120";	
	public final static String KEY_F22			= "121";	
	public final static String KEY_F23			= "122";	
	public final static String KEY_F24			= "123";	
	public final static String KEY_KPCOMMA		= "124";
	public final static String KEY_LEFTMETA		= "125";
	public final static String KEY_RIGHTMETA	= "126";
	public final static String KEY_COMPOSE		= "127";
	
	public final static String KEY_STOP			= "128";
	public final static String KEY_AGAIN		= "129";
	public final static String KEY_PROPS		= "130";	
	public final static String KEY_UNDO			= "131";
	public final static String KEY_FRONT		= "132";
	public final static String KEY_COPY			= "133";
	public final static String KEY_OPEN			= "134";
	public final static String KEY_PASTE		= "135";
	public final static String KEY_FIND			= "136";
	public final static String KEY_CUT			= "137";
	public final static String KEY_HELP			= "138";
	public final static String KEY_MENU			= "139";	// Menu (show menu)
	public final static String KEY_CALC			= "140";
	public final static String KEY_SETUP		= "141";
	public final static String KEY_SLEEP		= "142";	// Sleep mode
	public final static String KEY_WAKEUP		= "143";
	public final static String KEY_FILE			= "144";
	public final static String KEY_SENDFILE		= "145";
	public final static String KEY_DELETEFILE	= "146";
	public final static String KEY_XFER			= "147";
	public final static String KEY_PROG1		= "148";
	public final static String KEY_PROG2		= "149";
	public final static String KEY_WWW			= "150";
	public final static String KEY_MSDOS		= "151";
	public final static String KEY_COFFEE		= "152";
	public final static String KEY_DIRECTION	= "153";
	public final static String KEY_CYCLEWINDOWS	= "154";
	public final static String KEY_MAIL			= "155";
	public final static String KEY_BOOKMARKS	= "156";
	public final static String KEY_COMPUTER		= "157";
	public final static String KEY_BACK			= "158";	// Back (show previous menu)
	public final static String KEY_FORWARD		= "159";	// Forward (show next menu)
	public final static String KEY_CLOSECD		= "160";	// close cd
	public final static String KEY_EJECTCD		= "161";
	public final static String KEY_EJECTCLOSECD	= "162";	// eject/close cd
	public final static String KEY_NEXTSONG		= "163";
	public final static String KEY_PLAYPAUSE	= "164";	// play/pause cd
	public final static String KEY_PREVIOUSSONG	= "165";	
	public final static String KEY_STOPCD		= "166";	
	public final static String KEY_RECORD		= "167";	// Record (record audio/video)
	public final static String KEY_REWIND		= "168";	
	public final static String KEY_PHONE		= "169";
	public final static String KEY_ISO			= "170";
	public final static String KEY_CONFIG		= "171";
	public final static String KEY_HOMEPAGE		= "172";
	public final static String KEY_REFRESH		= "173";
	public final static String KEY_EXIT			= "174";
	
	public final static String KEY_MOVE			= "175";
	public final static String KEY_EDIT			= "176";
	
	public final static String KEY_SCROLLUP		= "177";	
	public final static String KEY_SCROLLDOWN	= "178";
	
	public final static String KEY_KPLEFTPAREN	= "179";	
	public final static String KEY_KPRIGHTPAREN	= "180";	
	public final static String KEY_INTL1		= "181";
	public final static String KEY_INTL2		= "182";
	public final static String KEY_INTL3		= "183";
	public final static String KEY_INTL4		= "184";
	public final static String KEY_INTL5		= "185";
	public final static String KEY_INTL6		= "186";
	public final static String KEY_INTL7		= "187";
	public final static String KEY_INTL8		= "188";
	public final static String KEY_INTL9		= "189";
	public final static String KEY_LANG1		= "190";
	public final static String KEY_LANG2		= "191";
	public final static String KEY_LANG3		= "192";
	public final static String KEY_LANG4		= "193";
	public final static String KEY_LANG5		= "194";
	public final static String KEY_LANG6		= "195";
	public final static String KEY_LANG7		= "196";
	public final static String KEY_LANG8		= "197";
	public final static String KEY_LANG9		= "198";
	public final static String KEY_PLAYCD		= "200";	// Play CD	  (start playing audio cd)
	public final static String KEY_PAUSECD		= "201";	// Pause CD	  (pause playing audio cd)
	public final static String KEY_PROG3		= "202";	// Prog3
	public final static String KEY_PROG4		= "203";	// Prog4
	public final static String KEY_SUSPEND		= "205";	// Suspend
	public final static String KEY_CLOSE		= "206";	
	public final static String KEY_PLAY			= "207";
	public final static String KEY_FASTFORWARD	= "208";	// 	Fast Forward	  (fast forward in media)
	public final static String KEY_BASSBOOST	= "209";	//Bass Boost (enhance base frequencies)
	public final static String KEY_PRINT		= "210";	// Print	  (print a document)
	public final static String KEY_HP			= "211";
	public final static String KEY_CAMERA		= "212";	// Camera	  (activate digital camera)
	public final static String KEY_SOUND		= "213";	// Sound	  (activate sound software)
	public final static String KEY_QUESTION		= "214";	// Question
	public final static String KEY_EMAIL		= "215";	// Email	  (activate email software)
	public final static String KEY_CHAT			= "216";	// Chat 	  (activate chat software)
	public final static String KEY_SEARCH		= "217";	// 	Search	  (activate search portal)
	public final static String KEY_CONNECT		= "218";	// Connect	  (activate network connection)
	public final static String KEY_FINANCE		= "219";	// Finance	  (start/activate finance software
	public final static String KEY_SPORT		= "220";	// Sport
	public final static String KEY_SHOP			= "221";	// Shop
	public final static String KEY_ALTERASE		= "222";	//Alt Erase	  (erase Alt Gr-Key)
	public final static String KEY_CANCEL		= "223";	// 	Cancel	  (erase Ctl + Alt)
	public final static String KEY_BRIGHTNESSDOWN="224";	//	Brightness	  (decrease LCD-display brightness)
	public final static String KEY_BRIGHTNESSUP	= "225";	//Brightness		  (increase LCD-display brightness)
	public final static String KEY_MEDIA		= "226";
	
	public final static String KEY_UNKNOWN		= "240";
	
	/**
	 * From this group, init_view binds KEY_OK, KEY_INFO, KEY_AUDIO, KEY_VIDEO, the four colour
	 * keys, the channel keys, KEY_TV, KEY_RADIO and KEY_TEXT to buttons.
	 */
	public final static String KEY_OK			= "352";
	public final static String KEY_SELECT		= "353";
	public final static String KEY_GOTO			= "354";
	public final static String KEY_CLEAR		= "355";
	public final static String KEY_POWER2		= "356";
	public final static String KEY_OPTION		= "357";
	public final static String KEY_INFO			= "358";	
	public final static String KEY_TIME			= "359";
	public final static String KEY_VENDOR		= "360";
	public final static String KEY_ARCHIVE		= "361";
	public final static String KEY_PROGRAM		= "362";
	public final static String KEY_CHANNEL		= "363";
	public final static String KEY_FAVORITES	= "364";
	public final static String KEY_EPG			= "365";
	public final static String KEY_PVR			= "366";
	public final static String KEY_MHP			= "367";
	public final static String KEY_LANGUAGE		= "368";
	public final static String KEY_TITLE		= "369";
	public final static String KEY_SUBTITLE		= "370";
	public final static String KEY_ANGLE		= "371";
	public final static String KEY_ZOOM			= "372";
	public final static String KEY_MODE			= "373";
	public final static String KEY_KEYBOARD		= "374";
	public final static String KEY_SCREEN		= "375";
	public final static String KEY_PC			= "376";
	public final static String KEY_TV			= "377";
	public final static String KEY_TV2			= "378";
	public final static String KEY_VCR			= "379";
	public final static String KEY_VCR2			= "380";
	public final static String KEY_SAT			= "381";	// 	Sat		  (satelite (dvb))
	public final static String KEY_SAT2			= "382";
	public final static String KEY_CD			= "383";
	public final static String KEY_TAPE			= "384";
	public final static String KEY_RADIO		= "385";
	public final static String KEY_TUNER		= "386";
	public final static String KEY_PLAYER		= "387";
	public final static String KEY_TEXT			= "388";
	public final static String KEY_DVD			= "389";
	public final static String KEY_AUX			= "390";	//	Aux		  (e.g. set TV-tuner back into "AUX"-Mode)
	public final static String KEY_MP3			= "391";
	public final static String KEY_AUDIO		= "392";	//	Audio	  (shortcut to audio-device (independent of plugged-in device))
	public final static String KEY_VIDEO		= "393";	//	Video	  (same as "audio", but for video)
	public final static String KEY_DIRECTORY	= "394";
	public final static String KEY_LIST			= "395";	//	List	  (shortcut to file listing)
	public final static String KEY_MEMO			= "396";	//	Memo	  (shortcut to memo)
	public final static String KEY_CALENDAR		= "397";	//	Calendar  (shortcut to calendar)
	public final static String KEY_RED			= "398";	// Red key
	public final static String KEY_GREEN		= "399";	// Green key
	public final static String KEY_YELLOW		= "400";	// Yellow key
	public final static String KEY_BLUE			= "401";	// Blue key
	public final static String KEY_CHANNELUP	= "402";
	public final static String KEY_CHANNELDOWN	= "403";
	public final static String KEY_FIRST		= "404";
	public final static String KEY_LAST			= "405";
	public final static String KEY_AB			= "406";
	public final static String KEY_NEXT			= "407";
	public final static String KEY_RESTART		= "408";
	public final static String KEY_SLOW			= "409";
	public final static String KEY_SHUFFLE		= "410";
	public final static String KEY_BREAK		= "411";
	public final static String KEY_PREVIOUS		= "412";
	public final static String KEY_DIGITS		= "413";
	public final static String KEY_TEEN			= "414";
	public final static String KEY_TWEN			= "415";
	public final static String KEY_DEL_EOL		= "448";
	public final static String KEY_DEL_EOS		= "449";
	public final static String KEY_INS_LINE		= "450";
	public final static String KEY_DEL_LINE		= "451";

	public final static String KEY_ASCII		= "510";
	public final static String KEY_MAX			= "511";
	
	/**
	 * BTN_0 and BTN_1 follow the same string form as the keys and pass the numeric check in
	 * sendCommand like any key, but init_view binds neither.
	 */
	public final static String BTN_0 = "256";
	public final static String BTN_1 = "257";
	
	/**
	 * Button height in raw pixels, read when each button's layout params are built. A later change
	 * through set_button_height or init_view affects only buttons added after it, never ones
	 * already placed in a row.
	 */
	int button_h = 116;
	/**
	 * Set only when a reply carries an e2result tag. If a later reply lacks that tag, result_state
	 * becomes null but this field keeps the text of the earlier reply.
	 */
	String result_txt;
	/**
	 * Holds the e2result value of the latest reply that had a body, or null when that tag was
	 * absent. It is left untouched when the request fails or the body is null, because
	 * send_command returns before assigning it.
	 */
	String result_state;
	/**
	 * Shared by every button made through addButton. Callers that pass a single colour to
	 * setTextColor, as init_view does for some addButton2 results, replace it for that button
	 * only.
	 */
	ColorStateList text_color_list;
	/**
	 * Every request goes through this client. It has no default value here, so a constructor or
	 * setHttpClient must supply one before the first send, or loadString fails with a
	 * NullPointerException.
	 */
	HttpsClient https_client;
	/**
	 * Used to create views, to post toasts to the UI thread and, in the second constructor, to
	 * read shared preferences.
	 */
	Activity activity;

	public RemoteDream(Activity activity, HttpsClient https_client)
	{
		this.activity = activity;
		// Pressed maps to Color.WHITE. A spec holding only 0 matches any state, so every other
		// state gets 0xff000080. ColorStateList tries entries in order, so the pressed entry must
		// stay first or it would never be reached.
		int[][] state ={
        		 {android.R.attr.state_pressed}, new int[]{0}
         };
		int[] color ={
			Color.WHITE, 0xff000080
		};
		text_color_list = new android.content.res.ColorStateList(state, color);
		this.https_client = https_client;
	}

	/**
	 * Builds its own client with the login of the app's settings and a 5000 ms timeout.
	 */
	public RemoteDream(Activity activity, String ip_address, String basic_address, boolean use_ssl)
	{
		// Repeats the colour setup of the first constructor, so a change to button text colours
		// must be made in both.
		this.activity = activity;
		int[][] state ={
        		 {android.R.attr.state_pressed}, new int[]{0}
         };
		int[] color ={
			Color.WHITE, 0xff000080
		};
		text_color_list = new android.content.res.ColorStateList(state, color);
		https_client = new HttpsClient(ip_address,basic_address,use_ssl);
		// Mode 0 is Context.MODE_PRIVATE. The login name falls back to "root" when that preference
		// has never been saved.
		android.content.SharedPreferences prefs = activity.getSharedPreferences(DreamRoot.PREFS_NAME, 0);
		https_client.setCredentials(prefs.getString("loginName", "root"), prefs.getString("loginPassword", ""));
		https_client.setTimeout(5000);
	}
	
	void showToast(final String txt)
	{
		// The caller is the worker thread in sendCommand, and a Toast must be made and shown on a
		// thread with a Looper, so the work is posted to the UI thread. txt is final so the
		// Runnable can capture it.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(activity, txt, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Converts an HTML entity such as &and; or &plus; into its plain character for use as a button
	 * label; any markup is dropped.
	 */
	String html(String in)
	{
		// For example, "Vol &plus;" becomes "Vol +", and "Prg &minus;" becomes "Prg −" with a
		// minus sign rather than a hyphen.
		return Html.fromHtml(in).toString();
	}

	/**
	 * Returns the text between the first '>' after the first occurrence of tag and the next '<',
	 * or null when xml is null or any of the three searches fails. The search is plain substring
	 * matching, not XML parsing, so "e2result" also matches inside "e2resulttext" and whichever
	 * appears first wins. Example: in "<e2result>True</e2result>" the tag is found at 1, '>' at 9
	 * and '<' at 14, giving substring(10, 14) = "True".
	 */
	String getTagValue(String xml, String tag)
	{
        if (xml == null)
            return null;

        int i = xml.indexOf(tag);
        if (i == -1)
            return null;
        
        i = xml.indexOf(">", i);
        if (i == -1)
            return null;
        
        int j = xml.indexOf("<", i);
        if (j == -1)
            return null;

        String val = xml.substring(i + 1, j);
        // Quotes are stripped after extraction, so a value written as 'True' still yields True for
        // the comparison in send_command.
        val = val.replaceAll("'", "");
        return val;
	}
	
	/**
	 * Synchronized on the same lock as send_command, so a read waits for any request in flight.
	 * Reading the state and then the text with two separate calls can still return values from two
	 * different replies if a command runs in between.
	 */
	public synchronized String getResultState()
	{
		return result_state;
	}
	
	public synchronized String getResultText()
	{
		return result_txt;
	}
	
	/**
	 * Takes effect only for buttons created later. No check is made, so -1 equals MATCH_PARENT and
	 * -2 equals WRAP_CONTENT once passed into the layout params.
	 */
	public void set_button_height(int height)
	{
		button_h = height;
	}

	/**
	 * Does not take the object's lock. send_command reads the field once per request, so a request
	 * already running finishes with the old client.
	 */
	public void setHttpClient(HttpsClient client)
	{
		https_client = client;
	}
	
	/**
	 * Sends one key press over HTTPS and blocks until the reply arrives, so it must run off the UI
	 * thread. Returns null on success and a message to show otherwise; a "False" state returns the
	 * device's result text, which may itself be null. Calls from several threads run one at a
	 * time, so the result fields always hold one reply.
	 */
	public synchronized String send_command(String key_code)
	{
		// key_code is inserted without URL encoding. The sendCommand overloads pass only values
		// that parsed as int, but a direct caller of this public method gets no such check. For
		// KEY_OK the path is /web/remotecontrol?command=352&rcu=advanced.
		String url = "/web/remotecontrol?command="+key_code+"&rcu=advanced";

		HttpsClient.HttpsResult https_result = https_client.loadString(url);
		// Transport errors are checked before the body is read, and both result fields keep their
		// earlier values.
		if (https_result.hasError())
			return "HttpsClient: "+https_result.getErrorText();
			
		String result = https_result.getString();
		if (result == null)
			return "HttpsClient: result = null";

		// Only e2result decides failure. Any value other than exactly "False", including "True" or
		// a missing tag, counts as success and returns null.
		result_state = getTagValue(result, "e2result");
		if (result_state != null)
		{
			result_txt = getTagValue(result, "e2resulttext");
			if (result_state.equals("False"))
				return result_txt;
		}
		return null;
	}

	public void sendCommand(final String command)
	{
		sendCommand(command, 1);
	}

	public void sendCommand(final String command, final int repeat)
	{
		sendCommand(command,repeat,false);
	}

	public void sendCommand(final String command, boolean update_title)
	{
		sendCommand(command,1,update_title);
	}
	
	/**
	 * The int parse runs on the calling thread, so a non-numeric code throws there and no thread
	 * is started. The sends then run on a new MyThread, so a click listener on the UI thread never
	 * blocks on the network.
	 */
	public void sendCommand(final String command, final int repeat, final boolean update_title)
	{
		// throws NumberFormatException if the key code is not numeric
		Integer.parseInt(command);
		new MyThread()
		{
			public void run()
			{
				// Only the last send's result survives the loop. With repeat 3, failures on the
				// first two sends are dropped, and a toast appears only if the third fails. A
				// repeat of 0 or less sends nothing and shows nothing, but update_title still
				// leads to updateTitle.
				String result = null;
				for (int i=0; i < repeat; i++)
					result = send_command(command);
				if (result != null)
					showToast(result);
				if (update_title)
				{
					// updateTitle runs on this worker thread after the sleep, so an override that
					// touches views must post that work to the UI thread itself.
					sleep(500);
					updateTitle();
				}
			}
		}.start();
	}

	/**
	 * Every button click reaches here through sendCommand with update_title true, including clicks
	 * whose command failed.
	 */
	public void updateTitle()
	{
		// to be overwritten by derived classes
	}
	
	/**
	 * Same as addButton, but swaps the background drawable afterwards. It returns the button so
	 * init_view can chain setTextColor, which replaces the shared pressed/default colour list with
	 * one fixed colour.
	 */
	Button addButton2(LinearLayout row, String name, String key_code)
	{
		Button button = addButton(row, name, key_code);
		button.setBackgroundResource(R.drawable.button_remote2);
		return button;
	}

	Button addButton(LinearLayout row, String name, String key_code)
	{
		Button button = new Button(activity);
		// Width 0 with weight 1 gives each button an equal share of the row whatever its label
		// length: three buttons get a third each, and four get a quarter.
		LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, button_h);
		blp.weight = 1.0f;
		blp.setMargins(1,1,1,1);	// left,top,right,bottom in pixels 
		// The size is in scaled pixels, while the height and margins are raw pixels, so a large
		// system font scale can make labels crowd a fixed button_h.
		button.setTextSize(22);
		button.setBackgroundResource(R.drawable.button_remote);
		button.setTextColor(text_color_list);
		button.setText(name);
		// The listener reads the key code back from the tag at click time, not from the parameter,
		// so calling setTag on the button later changes what it sends.
		button.setTag(key_code);
		row.addView(button,blp);
		button.setOnClickListener(new View.OnClickListener()
		{
	         @Override
	         public void onClick(View view)
	         {
	        	String key_code = (String)view.getTag();
	        	// update_title is true, so each click also schedules updateTitle on the worker
	        	// thread.
	        	sendCommand(key_code, true);
	         }
		});
		return button;
	}
	
	/**
	 * Image counterpart of addButton with the same sizing, tag and click handling. It shows no
	 * text, so text_color_list does not apply.
	 */
	ImageButton addImageButton(LinearLayout row, int image_id, String key_code)
	{
		ImageButton button = new ImageButton(activity);
		button.setImageResource(image_id);
		LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, button_h);
		blp.weight = 1.0f;
		blp.setMargins(1,1,1,1);	// left,top,right,bottom in pixels
		button.setBackgroundResource(R.drawable.button_remote);
		button.setTag(key_code);
		row.addView(button,blp);
		button.setOnClickListener(new View.OnClickListener()
		{
	         @Override
	         public void onClick(View view)
	         {
	        	String key_code = (String)view.getTag();
	        	sendCommand(key_code, true);
	         }
		});
		return button;
	}

	LinearLayout addRow(LinearLayout parent_view)
	{
		// A new LinearLayout is horizontal by default, so buttons added to the row sit side by
		// side. The row fills the parent's width and takes the height of its tallest child.
		LinearLayout row = new LinearLayout(activity);
		
		LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		blp.setMargins(0,0,0,0);	// left,top,right,bottom in pixels 
		// Rows are appended in call order, so when parent_view is vertical, init_view's order of
		// addRow calls is the top-to-bottom order on screen.
		parent_view.addView(row,blp);
		return row;
	}
	
	void init_view(LinearLayout parent_view)
	{
		// Passing 0 keeps the current button_h.
		init_view(parent_view,0);
	}
	
	void init_view(LinearLayout parent_view, int button_height)
	{
		// Only a positive height overrides button_h. It has to be set here, before any button
		// below is made, because each button reads it at creation.
		if (button_height > 0)
			this.button_h = button_height;
		
		// Builds twelve rows in order: nine of three buttons (digits, navigation, volume and
		// channel) and then three of four (colour keys, playback, and source with record). Every
		// call appends, so calling init_view twice on the same parent adds a second full set.
		LinearLayout row = addRow(parent_view);
		addButton(row, "1", KEY_1);
		addButton(row, "2", KEY_2);
		addButton(row, "3", KEY_3);
		
		row = addRow(parent_view);
		addButton(row, "4", KEY_4);
		addButton(row, "5", KEY_5);
		addButton(row, "6", KEY_6);

		row = addRow(parent_view);
		addButton(row, "7", KEY_7);
		addButton(row, "8", KEY_8);
		addButton(row, "9", KEY_9);

		row = addRow(parent_view);
		addButton(row, " < ", KEY_LEFT);
		addButton(row, "0", KEY_0);
		addButton(row, " > ", KEY_RIGHT);
		
		row = addRow(parent_view);
		addButton(row, "INFO", KEY_INFO);
		// &and; and &or; become upward and downward wedge characters that serve as arrow labels.
		addButton(row, html("&and;"), KEY_UP);
		addButton(row, "MENU", KEY_MENU);

		row = addRow(parent_view);
		addButton(row, "<", KEY_LEFT);
		addButton(row, "OK", KEY_OK);
		addButton(row, ">", KEY_RIGHT);
		
		row = addRow(parent_view);
		addButton(row, "AUDIO", KEY_AUDIO);
		addButton(row, html("&or;"), KEY_DOWN);
		addButton(row, "PVR", KEY_VIDEO);
		
		row = addRow(parent_view);
		addButton(row, html("Vol &plus;"), KEY_VOLUMEUP);
		addButton(row, "EXIT", KEY_EXIT);
		addButton(row, html("Prg &plus;"), KEY_CHANNELUP);

		row = addRow(parent_view);
		addButton(row, html("Vol &minus;"), KEY_VOLUMEDOWN);
		// The mute key shows an image instead of a label, so this row mixes two Buttons and one
		// ImageButton, all sized alike by weight.
		addImageButton(row, R.drawable.mute32, KEY_MUTE);
		addButton(row, html("Prg &minus;"), KEY_CHANNELDOWN);

		row = addRow(parent_view);
		// Passing one colour to setTextColor replaces text_color_list for these buttons, so their
		// text keeps the same colour when pressed.
		addButton2(row, "A", KEY_RED).setTextColor(Color.RED);
		addButton2(row, "B", KEY_GREEN).setTextColor(0xff008000);
		addButton2(row, "C", KEY_YELLOW).setTextColor(Color.YELLOW);
		addButton2(row, "D", KEY_BLUE).setTextColor(Color.BLUE);

		row = addRow(parent_view);
		addButton2(row, "<<", KEY_PREVIOUSSONG);
		addButton2(row, "> ||", KEY_PLAY);
		addButton2(row, "[  ]", KEY_STOP);
		addButton2(row, ">>", KEY_NEXTSONG);
		
		row = addRow(parent_view);
		addButton2(row, "TV", KEY_TV);
		addButton2(row, "Radio", KEY_RADIO);
		addButton2(row, "Text", KEY_TEXT);
		addButton2(row, "Rec", KEY_RECORD).setTextColor(Color.RED);
	}
}
