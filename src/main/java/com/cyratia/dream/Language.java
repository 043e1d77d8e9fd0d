/*
 * Holds every user-visible text string of the app as a public field and fills them in one of two
 * languages, German or English. The constructor calls set with "English", so a new instance is
 * usable at once. Later calls to set overwrite the fields in place, so a caller can switch
 * language on the same object and then read the fields directly. Any name other than the two
 * German spellings falls back to English.
 */
package com.cyratia.dream;

public class Language {

	/**
	 * Name of the language last applied by set; which string ends up here depends on the branch
	 * taken, see set.
	 */
	public String name;

	public String about;
	public String download;
	public String end;
	public String yes;
	public String no;

	public String action;
	public String apply;
	public String edit;
	public String cancel;
	public String check_network_settings;
	public String cleanup;
	public String delete;
	public String delete_timer;
	public String delete_all_out_of_date_timers;
	public String copy;
	public String move;
	public String options;
	public String connection;
	public String cancel_download;
	public String dreambox_messages;
	public String ok;
	public String exit;
	public String exit_dbc;
	public String finish;
	public String network;
	public String network_problem;
	public String network_settings;
	public String no_connection;
	public String play;
	public String play_pause;
	public String poweroff;
	public String reset;
	public String really_delete;
	public String really_exit;
	public String really_reset;
	public String record;
	public String repeat;
	public String search_epg;
	public String settings;
	public String timer;
	public String edit_timer;
	public String stop;
	public String stop_recording;
	public String switch_to;
	public String sort;

	// Seitenauswahl
	public String page_selection;
	public String locations;
	public String pages;
	public String circular_page_list;
	public String recordings;
	public String media;
	public String week_days;

	// Sonstige Anzeigen
	public String direct_switch;
	public String disable;
	public String enable;
	public String info;
	public String language;
	public String loading;
	public String none;
	public String open_epg;
	public String remote_control;
	public String search;
	public String station_numbers;
	public String switching;
	public String volume_buttons;

	/**
	 * Display names of the two supported languages, written in the selected language: german is
	 * "Deutsch" after set("Deutsch") and "German" after set("English").
	 */
	public String german;
	public String english;

	/**
	 * Defaults to English, so every text field is non-null before any other call to set.
	 */
	public Language(){
		set("English");
	}

	/**
	 * Chooses a table by exact, case-sensitive match, so only "Deutsch" or "German" select German;
	 * "deutsch", "English" or "" all give English. A null name throws NullPointerException at the
	 * first equals call. Both branches assign the same fields, so no string from an earlier
	 * language survives a switch.
	 */
	public void set(String name) {

		if (name.equals("Deutsch") || name.equals("German")) {

			// Keeps the argument as given, so after this branch name is either "Deutsch" or
			// "German".
			this.name = name;

			about = "Über DB Control";
			action = "Aktion";
			apply = "Übernehmen";
			cancel = "Abbrechen";
			cancel_download = "Download abbrechen";
			check_network_settings = "Bitte überprüfen Sie die Netzwerkeinstellungen.";
			circular_page_list = "zirkuläre Seitenliste";
			cleanup = "Cleanup";
			connection = "Verbindung";
			copy = "Kopieren";
			delete = "Löschen";
			delete_timer = "Timer entfernen ?";
			delete_all_out_of_date_timers = "Alle abgelaufenen Timer entfernen ?";
			direct_switch = "Direktes Umschalten";
			disable = "Deaktivieren";
			download = "Download";
			dreambox_messages = "Dreambox Meldungen";
			edit = "Bearbeiten";
			edit_timer = "Timer bearbeiten ";
			enable = "Aktivieren";
			end = "Ende";
			english = "Englisch";
			exit = "Beenden";
			exit_dbc = "Dreambox Control beenden";
			finish = "Beenden";
			german = "Deutsch";
			info = "Info";
			language = "Sprache";
			loading = "Lade";
			locations = "Verzeichnisse";
			media = "Videos";
			move = "Verschieben";
			network = "Netzwerk";
			network_problem = "Netzwerkproblem";
			network_settings = "Netzwerkeinstellungen";
			no = "Nein";
			none = "Keine";
			no_connection = "Keine Verbindung";
			ok = "OK";
			open_epg = "Öffne EPG";
			options = "Optionen";
			pages = "Seiten";
			page_selection = "Seitenauswahl";
			play = "Abspielen";
			play_pause = "Abspielen/Pause";
			poweroff = "Ausschalten";
			reset = "Zurücksetzen";
			really_delete = "Wirklich löschen ?";
			really_exit = "Möchten Sie das Programm beenden ?";
			really_reset = "Alle Einstellungen auf Standardwerte zurücksetzen ?";
			record = "Aufnehmen";
			recordings = "Aufnahmen";
			remote_control = "Fernbedienung";
			search = "Suchen";
			search_epg = "EPG durchsuchen";
			repeat = "Wiederholen";
			settings = "Einstellungen";
			sort = "Sortieren";
			station_numbers = "Sender nummerieren";
			stop = "Stoppen";
			stop_recording = "Aufnahme stoppen";
			switching = "Umschalten ...";
			switch_to = "Umschalten";
			timer = "Timer";
			volume_buttons = "Gerätetasten (Lautstärke)";
			// Seven two-letter day abbreviations, Monday first, separated by two spaces; the
			// English variant uses the same spacing, so both strings are 26 characters long.
			week_days = "Mo  Di  Mi  Do  Fr  Sa  So";
			yes = "Ja";
		}

		else {

			// Any unrecognised input, English itself included, is stored as the fixed name
			// "English" rather than as the argument.
			this.name = "English";

			about = "About DB Control";
			action = "Action";
			apply = "Apply";
			cancel = "Cancel";
			cancel_download = "Stop Download";
			check_network_settings = "Please check network settings.";
			circular_page_list = "Circular page list";
			cleanup = "Cleanup";
			connection = "Connection";
			copy = "Copy";
			delete = "Delete";
			delete_timer = "Delete Timer? ";
			delete_all_out_of_date_timers = "Delete all out of date timers ?";
			direct_switch = "Direct Switching";
			disable = "Disable";
			download = "Download";
			dreambox_messages = "Dreambox Messages";
			edit = "Edit";
			edit_timer = "Edit Timer ";
			enable = "Enable";
			end = "End";
			english = "English";
			exit = "Exit";
			exit_dbc = "Exit Dreambox Control";
			finish = "Finish";
			german = "German";
			info = "Info";
			language = "Language";
			loading = "Loading";
			locations = "Locations";
			media = "Videos";
			move = "Move";
			network = "Network";
			network_problem = "Network Problem";
			network_settings = "Network Settings";
			no = "No";
			none = "None";
			no_connection = "No Connection";
			ok = "OK";
			open_epg = "Open EPG";
			options = "Options";
			pages = "Pages";
			page_selection = "Page Selection";
			play = "Play";
			play_pause = "Play/Pause";
			poweroff = "Poweroff";
			reset = "Reset";
			really_delete = "Really delete?";
			really_exit = "Do you really want to exit ?";
			really_reset = "Reset all settings to default values ?";
			record = "Record";
			recordings = "Recordings";
			remote_control = "Remote Control";
			search = "Search";
			search_epg = "Search EPG";
			repeat ="Repeat";
			settings = "Settings";
			sort = "Sort";
			station_numbers = "Show station numbers";
			stop = "Stop";
			stop_recording = "Stop recording";
			switching = "Switching ...";
			switch_to = "Switch to";
			timer = "Timer";
			volume_buttons = "Use volume buttons";
			week_days = "Mo  Tu  We  Th  Fr  Sa  Su";
			yes = "Yes";
		}

	}

}
