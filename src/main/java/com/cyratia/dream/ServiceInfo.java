/*
 * Holds one service record with its channel, current event, timer and recording fields, and
 * formats the event times as display strings. Times are seconds since the epoch. The formatters
 * return an empty string when eventStart is zero or negative, and they use the default locale and
 * time zone. clone() makes a shallow field copy, or returns null if copying throws.
 */
package com.cyratia.dream;

import java.text.SimpleDateFormat;

class ServiceInfo implements Cloneable
{
	String serviceRef;
	String serviceName;

	int eventID;
	int eventStart;
	int eventDuration;
	int eventCurrentTime;
	String eventTitle;
	String eventDescription;
	
	int timerAfterEvent;
	int timerDisabled;
	int timerJustPlay;
	int timerRepeated;
	int timerLocation;
	String timerCanceled;
	int timerState;
		
	int displayTag;
	boolean highlight;

	String movieFile;
	String movieLength;
	long   movieSize;
	
	@Override
	public ServiceInfo clone()
	{
		ServiceInfo result = null;
		try { result = (ServiceInfo) super.clone(); } catch (Exception e) { }
		return result;
	}
	
	// formatTime(time,"HH:mm") where time is a long in seconds
	String formatTime(long time, String format)
	{
		// The seconds are multiplied by 1000 because SimpleDateFormat expects milliseconds, so
		// 3600 becomes 3600000.
		return (new SimpleDateFormat(format)).format(time*1000);
	} 
		
	public String eventDateString()
	{
		if (eventStart <= 0) return "";
		String date = formatTime(eventStart,"d. MMMM");
		String day  = formatTime(eventStart,"EEEE");
		return day + ",  " + date;
	}
	
	public String eventTimeString()
	{
		if (eventStart <= 0) return "";
		if (eventStart <= 0) return "00:00 - 00:00";
		
		// The end is the start plus the duration in seconds; for example 72000 + 5400 gives 77400,
		// which formats one and a half hours after the start.
		int event_end = eventStart + eventDuration;
		String time_start = formatTime(eventStart,"HH:mm");
		String time_end   = formatTime(event_end,  "HH:mm");
		return time_start + " - " + time_end;
	}
	
	public String eventStartTimeString()
	{
		if (eventStart <= 0) return "";
		if (eventStart <= 0) return "00:00";
		
		return formatTime(eventStart,"HH:mm");
	}
	
	public String eventEndTimeString()
	{
		if (eventStart <= 0) return "";
		if (eventStart <= 0) return "00:00";
		
		int event_end = eventStart+eventDuration;
		return formatTime(event_end,"HH:mm");
	}

	/**
	 * Gives the weekday and date followed by the start–end range from eventTimeString.
	 */
	public String eventDayTimeString()
	{
		if (eventStart <= 0) return "";
		String date = formatTime(eventStart,"EEEE  d. MMMM");
		return date + "  " + eventTimeString();
	}

	public String eventDateStartString()
	{
		if (eventStart <= 0) return "";
		return formatTime(eventStart,"d. MMMM yyyy  HH:mm");
	}
}
