/*
 * Binds a flat list of ServiceInfo records to a ListView in one of several display modes: TV and
 * radio channel rows, timers, movies, media files and one channel's EPG. In TV and radio modes the
 * list holds entries_per_channel consecutive events per channel. For that reason getCount,
 * getItem, setCurrentPosition and getView convert between row position and list index by
 * multiplying or dividing by that count. setCurrentPosition stores the playing service's
 * reference, and getView compares each row against it to paint the highlight. getView rebuilds
 * every row from the shared list, the current time and the mode, and gives the channel header a
 * touch flash and a click that calls the overridable onTitleClick hook.
 */
package com.cyratia.dream;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.text.Html;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Package-private and not final, so the empty hooks below can be overridden by subclasses in the
 * same package.
 */
class InfoAdapter extends BaseAdapter
{
	/**
	 * In TV and radio modes, the number of consecutive list entries forming one channel row, and
	 * the number of event lines getView fills (at most five). Radio mode forces it to 2.
	 */
	int entries_per_channel;
	DreamConfig config;
	
	/**
	 * Kept as given by setCurrentPosition, even when no entry matches it, so getView can still
	 * highlight by reference.
	 */
	String currentServiceRef = null;		
	/**
	 * Holds -1 when no service matches or the reference is null.
	 */
	int current_pos = -1;		// cached position of current service
	
	View touched;
	
	/**
	 * Returns the touched field, which nothing shown assigns, so it stays null unless a subclass
	 * sets it.
	 */
	public View getTouchedView(){return touched;}
	/**
	 * Default does nothing and reports the touch as unhandled; subclasses may override.
	 */
	public boolean onTouchHandler(View v){return false;}
	/**
	 * Called from the header click listener in TV and radio rows with the row position and that
	 * row's first entry; empty by default.
	 */
	public void onTitleClick(int pos,ServiceInfo si){}
	
	
   /**
    * Builds an outline-only rectangle: STROKE style draws just the border, w pixels wide, in the
    * given color.
    */
   ShapeDrawable createRectDrawable (int color, int w)
   {
	      ShapeDrawable rect = new ShapeDrawable(new RectShape());	      				
	      rect.getPaint().setColor (color);
	      rect.getPaint().setStyle (Paint.Style.STROKE);
	      rect.getPaint().setStrokeWidth (w);
	      return rect;
   }
   //---------------------------------------------------------------------------
	
	static final int DISPLAY_TV = 0; 
	static final int DISPLAY_RADIO = 1;
	static final int DISPLAY_TIMER =2; 
	static final int DISPLAY_MOVIES = 3;
	static final int DISPLAY_MOVIES_2 = 4;
	static final int DISPLAY_MEDIA = 5;
	static final int DISPLAY_MEDIA_2 = 6;    
	static final int DISPLAY_EPG = 99;  // channel epg view
	
  
		   
	int getDisplayMode(){return display_mode;}
	/**
	 * Leaving radio mode does not undo the forced value of 2, so a later setEntriesPerChannel call
	 * is needed to restore a larger count.
	 */
	void setDisplayMode(int mode){
		display_mode = mode;
		   if (display_mode == DISPLAY_RADIO) entries_per_channel = 2;		// fixed for radio
	}
	/**
	 * Ignored in radio mode, so the fixed value of 2 cannot be overridden there.
	 */
	void setEntriesPerChannel(int entries){if (display_mode != DISPLAY_RADIO) entries_per_channel = entries;}
   int display_mode; 
    
	List serviceList;
	ListView list_view;
	Context context;
	Drawable hilight_bg;
	GradientDrawable bg_blue;
	LayerDrawable progress_blue;
	LayerDrawable progress_white;
	LayerDrawable progress_red;

		
	/**
	 * The given mode and count are stored as is, except that radio again forces 2 entries per
	 * channel. The drawables are loaded once here and shared by every row.
	 */
	public InfoAdapter(Context context_, ListView list_view_,DreamConfig config,List list, int displaymode, int entriesperchannel)
	{
		context = context_;		
		this.config = config;
		list_view = list_view_;
		serviceList = list;
		display_mode = displaymode;
		entries_per_channel = entriesperchannel;
		
		if (display_mode == DISPLAY_RADIO) entries_per_channel = 2;		// fixed for radio
		
		hilight_bg = context.getResources().getDrawable (R.drawable.hilight_back);
		// The casts need these resources to inflate as a GradientDrawable and LayerDrawables; any
		// other drawable type throws ClassCastException at construction.
		bg_blue = (GradientDrawable) context.getResources().getDrawable (R.drawable.tv_back_blue1);     	
		progress_blue = (LayerDrawable) context.getResources().getDrawable (R.drawable.progress_blue);		
		progress_white = (LayerDrawable) context.getResources().getDrawable (R.drawable.progress_white);		
		progress_red = (LayerDrawable) context.getResources().getDrawable (R.drawable.progress_red);		
	}
	
   int getCurrentPosition () {
   	return current_pos;   	
   }
   
   /**
    * p is a raw list index, not a row position; only the upper bound is checked.
    */
   String getServiceRef(int p) 
	{ 
		if (p >= serviceList.size()) return null;
		else return ((ServiceInfo) serviceList.get(p)).serviceRef;
	}
	

   /**
    * Scans the flat list for the first entry with a matching reference and, in TV and radio modes,
    * converts its index to a row. Example: with 3 entries per channel, a match at index 7 gives
    * row 7 / 3 = 2.
    */
   int setCurrentPosition (String current_ref)
   {      
   	currentServiceRef = current_ref;
   	int i;
      if (current_ref != null)
      {         	      		      	
      	for (i=0;i<serviceList.size();i++)      		
      	{               	     
      		// Assumes every entry's serviceRef is non-null; a null one throws here.
      		if (((ServiceInfo)serviceList.get(i)).serviceRef.equals (current_ref)) 
      		{
            	// movie list pos = service list pos,    		
      			if ( (display_mode == DISPLAY_TV) ||
      				  (display_mode == DISPLAY_RADIO) )	
      		      	i = i / entries_per_channel;
     		      // Assigns the cache and returns the same value in one step; the loop stops at
     		      // the first match.
     		      return (current_pos = i);
      		}
      	}
      }      
      current_pos = -1;
      return current_pos;
   }  
   
	ListView getListView(){
		return list_view;
	}
	//---------------------------------------------------------------------------
    String formatTime(long t_sec, String pattern)
    {
    	// t_sec is seconds since the epoch. Multiplying by 1000 as a long gives milliseconds, and
    	// DateFormat.format accepts that Number directly. The result uses the default time zone
    	// and locale.
    	SimpleDateFormat df = new SimpleDateFormat(pattern);
    	return df.format (t_sec * 1000);
    }

    //---------------------------------------------------------------------------
    String htmlToString(String s)
    {
    	// Html.fromHtml strips tags and decodes entities such as &nbsp;. A null input shows the
    	// literal text "(null)" instead of throwing.
    	if (s == null) return "(null)";
        return Html.fromHtml (s).toString();    	   	
    }

	/**
	 * Integer division drops an incomplete trailing group. For example, 7 entries with 3 per
	 * channel give 2 rows, and the seventh entry is never shown.
	 */
	public int getCount() {
		if ( (display_mode == DISPLAY_TV) ||
			  (display_mode == DISPLAY_RADIO) )		
		return (serviceList.size() / entries_per_channel);
		else
			return (serviceList.size() );
	}

	/**
	 * In grouped modes this returns the first entry of the channel's group: row 2 with 3 per
	 * channel returns index 6.
	 */
	public Object getItem(int p) {
		if ( (display_mode == DISPLAY_TV) ||
			  (display_mode == DISPLAY_RADIO) )			
			return serviceList.get(p*entries_per_channel);
		else
			return serviceList.get(p);
	}

	public long getItemId(int p) {
		return p;
	}
	
	/**
	 * Fills a row for the current mode. A recycled view is reused without inflating, so it must
	 * come from the same layout that this mode inflates.
	 */
	public View getView(final int position, View view, ViewGroup parent) 
	{
		ServiceInfo si =null, si2=null;
		ServiceInfo si3=null, si4=null, si5=null;
		
        // create new time  
		final Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();   
        // Current time in whole seconds since the epoch, the same unit as eventStart, for the
        // progress calculation below.
        final int now_secs = (int)(time.toMillis(false) / 1000);
		float scale = context.getResources().getConfiguration().fontScale;		
		// setTextSize takes sp, which Android multiplies by fontScale. Dividing by fontScale
		// cancels that, so the text stays at 22 and 20 dp whatever the user's font setting.
		float size = 22/scale;
		float size2 = 20/scale;

		if ( (display_mode == DISPLAY_TV) ||
		     (display_mode == DISPLAY_RADIO) ) 
		{
	      // Index of this row's first entry; slots after it are filled only up to
	      // entries_per_channel and while still inside the list.
	      int p = position * entries_per_channel;				
	      if ( p < serviceList.size())
	      {
	      	si = (ServiceInfo) serviceList.get(p);
	      	
	      	if ( entries_per_channel > 1) {
	      		if ( (p+1) < serviceList.size()) 
	      			si2 = (ServiceInfo) serviceList.get(p + 1); 
	      	}
	      	if ( entries_per_channel > 2) {
	      		if ( (p+2) < serviceList.size()) 
	      			si3 = (ServiceInfo) serviceList.get(p + 2); 
	      	}	      	
	      	
	      	if ( entries_per_channel > 3) {
	      		if ( (p+3) < serviceList.size()) 
	      			si4 = (ServiceInfo) serviceList.get(p + 3); 
	      	}	      	
	      	
	      	if ( entries_per_channel > 4) {
	      		if ( (p+4) < serviceList.size()) 
	      			si5 = (ServiceInfo) serviceList.get(p + 4); 
	      	}		      	
	      	
	      }
	      else
	      {
	      	// Only reached when position lies past the last full group. All five slots then get
	      	// clones of the last entry, so the line-filling code below never meets a null slot.
	      	si = (ServiceInfo) serviceList.get(serviceList.size() - 1);
	      	si2 = si.clone(); si3 = si.clone(); si4 = si.clone(); si5 = si.clone();
	      }
		}
		else
		{
	      si = (ServiceInfo) serviceList.get(position);		      				
		}
		
    
      // Inflation happens only for a fresh row; reused views keep their earlier children and are
      // fully overwritten below.
      if (view == null) {        	
      	LayoutInflater inflater = LayoutInflater.from(context);         

        // special epg description view
      	if (display_mode == DISPLAY_EPG){
      		view = inflater.inflate (R.layout.list_item_epg, null);       
      	}
		else
			switch (display_mode){
			case DISPLAY_TV:
			case DISPLAY_RADIO:
				view = inflater.inflate (R.layout.list_item_service, null);       
				break;
				
			case DISPLAY_TIMER:
				view = inflater.inflate (R.layout.list_item_timer, null);       
				break;      		
				
			case DISPLAY_MOVIES:
			case DISPLAY_MOVIES_2:
				view = inflater.inflate (R.layout.list_item_movie, null);       
				break;      		
			case DISPLAY_MEDIA:	
			case DISPLAY_MEDIA_2:
				view = inflater.inflate (R.layout.list_item_media, null);       	
				break;
			}        
      } 
      
      
      // missing entry: show a marker instead
      if (si == null){
      	// Only reachable in non-grouped modes, when the list itself holds a null element.
      	TextView tv = (TextView)view.findViewById (R.id.name);
      	tv.setTextColor(Color.RED);
      	tv.setText ("Entry: null  pos = " + position);
      	return view;
      }
      
      //-----------------------------------------------------    
      // filter invalid time offsets, cap to endtimes
		//		-----------------------------------------------------
      int total = si.eventDuration;
      // Elapsed seconds, clamped to 0..duration. A future event shows 0 and a finished one shows
      // the full length.
      int prog = now_secs - si.eventStart;
      if (prog < 0) prog = 0;
      if (prog > total) prog = total;        
      // Rounded percent: 1350 of 5400 seconds gives 25.0 + 0.5, which truncates to 25. Float
      // division by zero does not throw, and the next line replaces that case with 0.
      int prog2 = (int) ( (100.0f * prog) / total + 0.5f);
      if (total <= 0) prog2 = 0;        
      // Hours and minutes of elapsed and total time: 3725 of 5400 seconds prints "1:02 / 1:30".
      String time_txt = String.format ("%d:%02d / %d:%02d", 
    		  prog / 3600, (prog/60) % 60,
    		  total / 3600, (total/60) % 60);     

      LinearLayout progress_line = (LinearLayout)view.findViewById (R.id.progress_line);
      ProgressBar progress_bar = (ProgressBar) view.findViewById (R.id.progress_bar);             
      TextView progress_tv = (TextView) view.findViewById (R.id.progress_tv);
     // Not every layout has this view; the TV and radio branch later uses it without a null check,
     // so their layout must provide it.
     if (progress_tv != null)progress_tv.setTextSize( 16/scale);
      
      TextView name = (TextView) view.findViewById (R.id.name); 
      TextView lines [] = new TextView [6];                
      lines[0] = (TextView) view.findViewById (R.id.line0);             
      lines[1] = (TextView) view.findViewById (R.id.line1);             
      lines[2] = (TextView) view.findViewById (R.id.line2);             
      lines[3] = (TextView) view.findViewById (R.id.line3);             
      lines[4] = (TextView) view.findViewById (R.id.line4);             
      lines[5] = (TextView) view.findViewById (R.id.line5);                                                      
      
      // findViewById returns null for ids missing from the inflated layout; line0, for example, is
      // only used in EPG mode.
      for (int i=0;i<6;i++)
          if (lines[i]!=null) lines[i].setTextSize (size2);
      
		// default view fg colors
   	Drawable dr = null;
   	int color1 = Color.WHITE;		// service name, title
		if ( (display_mode == DISPLAY_TV) ||
	   	 (display_mode == DISPLAY_RADIO) )	   		  
		   color1 = Color.rgb(200, 200, 200);		// service name & epg title
   	int color2 = Color.rgb(180, 180, 180);		// event info color
   	int color3 = Color.rgb(180, 180, 180);		// event info color		
		
   	// The playing service is highlighted in every mode except timer and EPG. In TV and radio the
   	// drawable goes on the inner item view; elsewhere it goes on the whole row.
   	if (si.serviceRef != null)
   	if ( (display_mode != DISPLAY_TIMER) && (display_mode != DISPLAY_EPG) )
 	      if (si.serviceRef.equals (currentServiceRef))	
 	      {  
 	      // paint hilite background	 	    	  	 
           dr = hilight_bg;
      	color1 = Color.WHITE;
 	      }
 	      
     	// EPG rows never take the highlight, so color1 is still white here and the date line is
     	// white.
     	if (display_mode == DISPLAY_EPG)
          color2 = color1;      

     	// media and movie titles may wrap
     	if ( (display_mode == DISPLAY_MEDIA) || (display_mode == DISPLAY_MEDIA_2) ||
     		 (display_mode == DISPLAY_MOVIES) || (display_mode == DISPLAY_MOVIES_2) )
     		name.setSingleLine (false);
     	else
     		name.setSingleLine (true);
      	// Set on every bind because a recycled view may keep a color from the highlighted row it
      	// showed before.
      	name.setTextColor(color1);

        if ( (display_mode == DISPLAY_TV) ||
    	     (display_mode == DISPLAY_RADIO) )
        {
        	String title = si.serviceName;        		
        	if (config.showStationNumber)
        	{
     			// Rows 1 to 9 get two extra non-breaking spaces in front, so one-digit numbers
     			// line up with two-digit ones. Position 0 shows as "1".
     			if (position < 9) title = String.format("&nbsp;&nbsp;%d &nbsp;&nbsp;", position+1)+title;        				
     			else title = String.format("%d &nbsp;&nbsp;", position+1)+title;        				
        	}
        	name.setText( htmlToString(title));
        }
        else
          name.setText (htmlToString(si.eventTitle));
       
        if ( (display_mode == DISPLAY_TV) ||
    	     (display_mode == DISPLAY_RADIO) )
        {
      	  // Progress of the channel's first (running) event only; the other lines show no
      	  // progress.
      	  progress_bar.setMax (100);
     	   progress_bar.setProgress (prog2);     	   
     	   progress_tv.setTextColor (Color.WHITE);
     	   progress_tv.setText (time_txt);
      		
       // support up to 5 lines shown
	         // line 1  
          int f = 1;
	       
          lines[f].setTextSize (size2);
          lines[f].setPadding (0,0,0,0);
          // An entry with no start time (eventStart of 0 or less) is drawn gray instead of white.
          if (si.eventStart <= 0) lines[f].setTextColor (Color.rgb (150, 150, 150));
          else	          lines[f].setTextColor (Color.WHITE);
          
          lines[f].setSingleLine (true);	          
          lines[f].setText (  (si.eventTimeString() + "  " +  	          		
          			htmlToString(si.eventTitle)) );
	          
	          // line 2
	          if ( entries_per_channel < 2)
	              lines[f + 1].setVisibility (View.GONE);
	          else
	          {
		          // Visibility is reset to VISIBLE because a recycled row may have had this line
		          // set to GONE under a smaller entries_per_channel.
		          lines[f + 1].setVisibility (View.VISIBLE);		          
		          lines[f + 1].setPadding (0,0,0,0);
		          lines[f + 1].setTextSize (size2);
		          if (si2.eventStart <= 0) lines[f + 1].setTextColor (Color.rgb (150, 150, 150));
		          else lines[f + 1].setTextColor (color3);		          		          
		          lines[f + 1].setSingleLine (true);		          
		          lines[f + 1].setText (  (si2.eventTimeString() + "  " +             		          		
	                    	htmlToString(si2.eventTitle)) );
	          }		          	          
	          
	          if ( entries_per_channel < 3)
	              lines[f + 2].setVisibility (View.GONE);
	          else
	          {
		          // line 3 
		          lines[f + 2].setVisibility (View.VISIBLE);		          
		          lines[f + 2].setPadding (0,0,0,0);
		          lines[f + 2].setTextSize (size2);
		          if (si3.eventStart <= 0) lines[f + 2].setTextColor (Color.rgb (150, 150, 150));
		          else lines[f + 2].setTextColor (color3);		          		          
		          lines[f + 2].setSingleLine (true);		          
		          lines[f + 2].setText ((si3.eventTimeString() + "  " + htmlToString(si3.eventTitle)));		          
	          }
	          
	          if ( entries_per_channel < 4)
	              lines[f + 3].setVisibility (View.GONE);
	          else
	          {		          
		          //line 4
		          lines[f + 3].setVisibility (View.VISIBLE);		          
		          lines[f + 3].setPadding (0,0,0,0);
		          lines[f + 3].setTextSize (size2);
		          if (si4.eventStart <= 0) lines[f + 3].setTextColor (Color.rgb (150, 150, 150));
		          else lines[f + 3].setTextColor (color3);		          		          
		          lines[f + 3].setSingleLine (true);
		          lines[f + 3].setText ((si4.eventTimeString() + "  " + htmlToString(si4.eventTitle)));		          
	          }
	          
	          if ( entries_per_channel < 5)
	              lines[f + 4].setVisibility (View.GONE);
	          else
	          {
		          // line 5
		          lines[f + 4].setVisibility (View.VISIBLE);		          
		          lines[f + 4].setPadding (0,0,0,0);
		          lines[f + 4].setTextSize (size2);
		          if (si5.eventStart <= 0) lines[f + 4].setTextColor (Color.rgb (150, 150, 150));
		          else lines[f + 4].setTextColor (color3);		          		          
		          lines[f + 4].setSingleLine (true);
		          lines[f + 4].setText ((si5.eventTimeString() + "  " + htmlToString(si5.eventTitle)));		          
	          } 
	          
	          // mark events running at 20:19
	          if (entries_per_channel > 0) {		          
	        	  
	        	  String starttime = si.eventStartTimeString();
	        	  String endtime = si.eventEndTimeString();
	        	  // Runs after the per-line colors above, so a match overrides gray or white. The
	        	  // compare follows time order only when both strings are zero-padded HH:MM.
	        	  if ( (starttime.compareTo( "20:19") <=0) &&  (endtime.compareTo("20:19") >=0) ){
	        		  lines[f].setTextColor(Color.rgb(255, 255, 187));
	        	  }
	          }
	          
	          if (entries_per_channel > 1) {		          
	        	  
	        	  String starttime = si2.eventStartTimeString();
	        	  String endtime = si2.eventEndTimeString();
	        	  if ( (starttime.compareTo( "20:19") <=0) &&  (endtime.compareTo("20:19") >=0) ){
	        		  lines[f +1].setTextColor(Color.rgb(255, 255, 187));
	        	  }

	          }
	          
	          if (entries_per_channel > 2) {		          
	        	  
	        	  String starttime = si3.eventStartTimeString();
	        	  String endtime = si3.eventEndTimeString();
	        	  if ( (starttime.compareTo( "20:19") <=0) &&  (endtime.compareTo("20:19") >=0) ){
	        		  lines[f +2].setTextColor(Color.rgb(255, 255, 187));
	        	  }
	          }
	          
	          if (entries_per_channel > 3) {		          
	        	  
	        	  String starttime = si4.eventStartTimeString();
	        	  String endtime = si4.eventEndTimeString();
	        	  if ( (starttime.compareTo( "20:19") <=0) &&  (endtime.compareTo("20:19") >=0) ){
	        		  lines[f +3].setTextColor(Color.rgb(255, 255, 187));
	        	  }
	          }
	          
	          if (entries_per_channel > 4) {		          
	        	  String starttime = si5.eventStartTimeString();
	        	  String endtime = si5.eventEndTimeString();
	        	  if ( (starttime.compareTo( "20:19") <=0) &&  (endtime.compareTo("20:19") >=0) ){
	        		  lines[f +4].setTextColor(Color.rgb(255, 255, 187));
	        	  }
	          }
	          
        }                
      
   
      // 	-----------------------------------------------------
      // timer view
      if (display_mode == DISPLAY_TIMER)
      {   
      	// This initial color stays only for timer state 2, which gets the highlight background
      	// instead of its own color.
      	int color = Color.rgb (255, 255, 187);
      	switch (si.timerState)
      	{
      	case 0: color = Color.WHITE; 
      	break;
      	case 1: color = 0xffc8ffc8; break;
      	case 2:
      		// paint hilite background
      		dr = hilight_bg;
      		break;      		
      	case 3: color = Color.GRAY; break;
      	default: color = 0xffaa0000; break;
      	}               		    	
      	// Only state 2 shows the progress line. It is set to GONE otherwise so a recycled row does
      	// not keep a stale bar.
      	if (si.timerState == 2) 
      	{
		      progress_line.setVisibility (View.VISIBLE);        	  
      	   progress_bar.setMax (100);
      	   progress_bar.setProgress (prog2);
      	   progress_tv.setTextColor (color);
      	   progress_tv.setText (time_txt);
      	}
      	else progress_line.setVisibility (View.GONE);

      	name.setTextColor(color);
      	name.setTextSize (size);
        name.setSingleLine (false);

        lines[1].setTextSize (size2);
        lines[1].setTextColor (color);
        lines[1].setSingleLine (true);        
        lines[1].setText (si.serviceName);
        
        
        lines[2].setTextSize (size2);
        lines[2].setTextColor (color);
        lines[2].setSingleLine (true);
        lines[2].setText (si.eventDateString() + "  " + si.eventTimeString());
        
        
      }                            

      // 	-----------------------------------------------------
      // media view
		//		-----------------------------------------------------
		if ( (display_mode == DISPLAY_MEDIA) ||
			  (display_mode == DISPLAY_MEDIA_2) )
		{
			// Size in whole mebibytes; files under 1 MB show an empty size line, also in a reused row.
			long M = si.movieSize / (1024*1024);
			// Integer division floors, so 1,572,864 bytes show as "1 MB".
			if (M > 0)
			{
	        lines[1].setTextSize (size2);
	        lines[1].setSingleLine (true);                
	        lines[1].setText ((M) + " MB");
			}
			else
			  lines[1].setText ("");
		}
      
   	//		-----------------------------------------------------
      // full EPG description view
		//		-----------------------------------------------------
      if (display_mode == DISPLAY_EPG)
      {
          // line0 and line1 exist in the EPG layout; line2 is hidden. The description may wrap,
          // unlike the single-line date above it.
          lines[0].setTextSize (size2);
          lines[0].setTextColor(color2);
          lines[0].setSingleLine (true);                
          lines[0].setText (si.eventDayTimeString());
          
          lines[1].setTextSize (size2);
          lines[1].setTextColor(color3);
          lines[1].setSingleLine (false);                
          lines[1].setText (htmlToString(si.eventDescription));

          lines[2].setVisibility (View.GONE);
      }	   
      

              
   	//		-----------------------------------------------------
      // movie view
		//		-----------------------------------------------------
      if ( (display_mode == DISPLAY_MOVIES) || (display_mode == DISPLAY_MOVIES_2) )                 
      {                      
          // Floored whole mebibytes, as in media mode; files under 1 MB show "0 MB" here rather
          // than an empty line.
          long M = si.movieSize / (1024*1024);      

          lines[1].setTextSize (size2);
          lines[1].setTextColor(color2);
          lines[1].setText (htmlToString(si.serviceName) + "    " + si.eventDateStartString() ); 
          
          lines[2].setTextSize (size2);
          lines[2].setTextColor(color3);
          lines[2].setText ((si.movieLength) + " min    " + M + " MB" );              
      }
      
   	//		-----------------------------------------------------
      //		final setups
		//		-----------------------------------------------------          
  
   	if ( (display_mode != DISPLAY_TV) && (display_mode != DISPLAY_RADIO) )
		{
	      // Setting null on non-highlighted rows clears any highlight left on a recycled view.
	      view.setBackgroundDrawable(dr);		
		}

   	if ( (display_mode == DISPLAY_TV) || 
      	  (display_mode == DISPLAY_RADIO) )
   	{
   	   View ch = view.findViewById (R.id.list_item_header);
   	   View item = view.findViewById (R.id.list_item);   	   
 	      View space = view.findViewById (R.id.space);

				// Converts dp to pixels: at 320 dpi the factor is 2, so the spacer is 32 px on a
				// highlighted row and 8 px otherwise.
				float scaleFactor = context.getResources().getDisplayMetrics().densityDpi / 160f;
			
	      int h1 = (int) (16 * scaleFactor);
	      int h2 = (int) (4 * scaleFactor);
	      
	      item.setBackgroundDrawable (dr);
      
      // A highlighted row gets a clear header and a taller spacer; other rows get the dark header
      // color and a short spacer.
      if (dr != null)
      {
    	   ch.setBackgroundColor(0); 
      	space.getLayoutParams().height = h1;
      }
      else
      {
      	ch.setBackgroundColor(0xff333344);      		
      	space.getLayoutParams().height = h2;
      }                  
	      
	      
// mark: add touch + click       
  	    // the header's own colour, clear on the highlighted row
  	    final int ch_color = (dr != null) ? 0 : 0xff333344;
  	    if (ch != null) 
  	    {
  	    // Listeners are replaced on every bind, so a recycled header always reports its current
  	    // position and service.
  	    ch.setOnTouchListener (new View.OnTouchListener()
	     {
	       @Override
	       public boolean onTouch(View v, MotionEvent event) 
	       {
	    	   if(event.getAction() == MotionEvent.ACTION_DOWN)
	    	   {
	    		   // flash the header, then restore its color
	    		   ch.setBackgroundColor(0xff3060a0);
					// The header goes back to its own colour after 500 ms even if no ACTION_UP
					// arrives.
					new Handler().postDelayed(new Runnable () {
						@Override
						public void run()
						{
							ch.setBackgroundColor(ch_color); 								        		            	
						}
					}, 500);	    			   
	    	   }
	    	   if(event.getAction() == MotionEvent.ACTION_UP)
	    	   {
	    		ch.setBackgroundColor(ch_color);
	    	   }

				// Returning false leaves the event unconsumed, so the click listener below still
				// receives the tap.
				return false; 
	       }
	        });
         // A copy of the row's service, taken at bind time, is passed to onTitleClick.
         final ServiceInfo clicked = si;
  	      ch.setOnClickListener (new View.OnClickListener()
	     {
	       @Override
	       public void onClick(View v) 
	       {
				// position and clicked are captured per bind, so each header reports the row it
				// was last bound to.
				onTitleClick (position, clicked);
	       }
	        });
    }
	     

        } // is TV, RADIO view
		  
      // Returns the same view whether it was inflated or recycled, now filled for this position.
      return view; 
	}
		
}
