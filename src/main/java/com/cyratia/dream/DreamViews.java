package com.cyratia.dream;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyratia.share.system.MyThread;

import java.util.ArrayList;

/**
 *
 * this class contains most of the dream box specific GUI code
 *
 */

public abstract class DreamViews extends DreamWeb
{


/**
 *   updateCurrentService ()
 */

@Override
void updateCurrentService()
{
  if (getCurrentService())
    showCurrentService();

}


/**
 *   showCurrentService ()
 */

@Override
void showCurrentService()
{

// scroll to current service in list

  handler.post(new Runnable() { public void run()
  {

    // current_pos stays -1 when the current service is not in this page's list. In that case the
    // marks on other pages are left untouched and no scroll happens.
    int current_pos = -1;

    // no current position mark on page 2
    String ref = (current_view != 2) ? currentServiceRef : null;

    InfoAdapter adapter = DreamViews.this.adapter[current_view];

    current_pos = adapter.setCurrentPosition(ref);
    adapter.notifyDataSetChanged();

    // clear the current service mark on all other pages
    // and update view

    if (current_pos != -1)
      for (int i = 0; i < VIEW_NUM; i++)
        if (i != current_view)
        {
          adapter = DreamViews.this.adapter[i];
          adapter.setCurrentPosition(null);
          adapter.notifyDataSetChanged();
        }

    // do_scroll is cleared by a touch scroll and after one automatic scroll, so the list is moved
    // to the current service at most once per refresh.
    if (do_scroll[current_view])
    {
      adapter        =  DreamViews.this.adapter[current_view];
      ListView list  = adapter.getListView();
      int first      = list.getFirstVisiblePosition();
      int last       = list.getLastVisiblePosition();

      // scroll only if not on screen

      if (current_pos != -1 &&
          (current_pos < ++first || current_pos > --last))
      {
        // The target row is placed a quarter of the screen height below the list top, over 200 ms.
        int height = screen_height / 4;

        list.smoothScrollToPositionFromTop(current_pos, height, 200);

        do_scroll[current_view] = false;
      }
    }
  }});


// also update the title and button with the current info

  handler.post(new Runnable() { public void run()
  {
    DreamViews.this.button3.setImageBitmap(power_red);

    String name = currentServiceName;

    // currentState -1 shows the red title when the Samsung remote is not connected. States 3 to 6
    // are video and get a pause icon. Any other state keeps the red power icon set above.
    switch (currentState)
    {
      case -1:
        if (samsung_rc.isConnected())  setTitleText(name, title_bg_green, Color.WHITE);
        else                           setTitleText(name, title_bg_red, Color.WHITE);
        button3.setImageBitmap(power_green);
        break;

      case 0:
        setTitleText(name, title_bg_green, Color.WHITE);
        button3.setImageBitmap(power_red);
        break;

      case 1:
        setTitleText("RADIO   " + name, title_bg_green, Color.WHITE);
        button3.setImageBitmap(power_red);
        break;

      case 3:
      case 4:
      case 5:
      case 6:
        setTitleText("Video: " + name, title_bg_blue, Color.WHITE);
        button3.setImageBitmap(pause_white);
        break;

    } }});

}


/**
 *   refreshViewThread()
 */

@Override
void refreshViewThread() { refreshViewThread(current_view, true); }

/**
 * The loading flag makes a second request for the same page return at once while a refresh runs.
 * It is cleared only at the end of the thread.
 */
@Override
void refreshViewThread(final int page, final boolean update)
{
  // start in thread

  if (loading[page]) return; else loading[page] = true;

  show_progress(page);

  new MyThread()
  {
    public void run()
    {
      if (update)
      {
        refreshView(page, false);
        updateCurrentService();
      }
      else refreshView(page, true);

      // The progress bar stays up for at least half a second after the list is filled.
      sleep(500);

      hide_progress(page);
      loading[page] = false;
    }

  }.start();

}


/**
 *   setPageLabel ()
 */

void setPageLabel(final int page, int disp)
{
  final String label;

  switch (disp)
  {
    case DISPLAY_TV:
    case DISPLAY_RADIO:
      label = config.bouquetName(page);
      break;

    case DISPLAY_TIMER: label = "Timer";
      break;

    case DISPLAY_MOVIES: label = config.movieLocation();
      break;

    case DISPLAY_MOVIES_2: label = config.movieLocation2();
      break;

    case DISPLAY_MEDIA: label = config.mediaLocation();
      break;

    case DISPLAY_MEDIA_2: label = config.mediaLocation2();
      break;

    case DISPLAY_VOID: label = "VOID";
      break;

    default: label = "";
  }

  handler.post(new Runnable() { public void run()
  {
    // set  bouquet/page label:

    RelativeLayout list_title = (RelativeLayout) pages[page].getChildAt(0);
    TextView bouquet_label = (TextView) list_title.getChildAt(0);
    bouquet_label.setText(label);
  } });


}



/**
 *   refreshView ()
 */

@Override
void refreshView(final int page, boolean set_page)
{
  int disp = what[page];
  boolean success = true;

  // enable scrolling step into list
  do_scroll[page] = true;

  // fill list

  setPageLabel(page, disp);

  switch (disp)
  {
    case DISPLAY_TV:
      success = init_event_list(page, DISPLAY_TV);
      break;

    case DISPLAY_RADIO:
      success = init_event_list(page, DISPLAY_RADIO);
      break;

    case DISPLAY_TIMER:
      success = init_timer_list(page);
      break;

    case DISPLAY_MOVIES:
      success = init_movie_list(page, config.movieLocation());
      break;

    case DISPLAY_MOVIES_2:
      success = init_movie_list(page, config.movieLocation2());
      break;

    case DISPLAY_MEDIA:
      success = init_media_list(page, config.mediaLocation());
      break;

    case DISPLAY_MEDIA_2:
      success = init_media_list(page, config.mediaLocation2());
      break;

    default:
      break;
  }

  // On failure no current-service scan or scroll is done.
  if (!success)
  {
    // show toast if init failed
    String name = disp >= 0 && disp < DISPLAY_NAMES.length ? DISPLAY_NAMES[disp] : "";
    showToast("Init List failed: disp = " + name);
    return;
  }

  ArrayList<ServiceInfo> svs = getList(page);

  // check if current service is on this page
  int pos = -1;
  // With duplicate refs, the last match wins.
  for (int i = 0; i < svs.size(); i++)
  {
    ServiceInfo event = svs.get(i);
    if (event.serviceRef.equals(currentServiceRef))
      pos = i;
  }

  // switch view to current service page (set_view_pager takes the page's display mode)
  if (set_page && pos != -1)
    handler.post(new Runnable() { public void run()
      { if (set_page) set_view_pager(disp); }});

  // scroll to current position in list
  showCurrentService();
}


/**
 *   showEPG ()
 */

@Override
void showEPG()
{
  RelativeLayout layout = (RelativeLayout) epg_view.getChildAt(0);
  layout.setVisibility(View.GONE);
  final ListView lv     = (ListView) epg_view.getChildAt(1);

  progress_start(lang.loading + " EPG ...");

  new MyThread() { public void run()
  {
    // The EPG list is fetched only when empty. On a failed fetch the spinner started above is
    // finished too.
    if (epg_list.isEmpty())
      if (!init_epg_list())
      {
        showToast("Network Problem");
        progress_finish();
        return;
      }

    // update view in main thread
    handler.post(new Runnable() { public void run()
    {
      // stop spinner
      progress_finish();

      // set text
      if  (epg_list.size() <= 2)
        setTitleText(epgServiceName, title_bg_grey, Color.BLACK);
      else
      if (epgServiceRef != null)
        setTitleText("EPG   " + epgServiceName, title_bg_grey, Color.BLACK);
      else
        setTitleText("EPG  Search", title_bg_grey, Color.BLACK);

      // fill list

      epg_adapter.notifyDataSetChanged();
      lv.setSelection(0);

      // show list

      epg_layout.setVisibility(View.VISIBLE);
      // The main layout is made INVISIBLE rather than GONE, so its views keep their layout while
      // the EPG is shown.
      main_layout.setVisibility(View.INVISIBLE);

    }});
  }}.start();

}


/**
 *   hideEPG ()
 */

@Override
void hideEPG(final int disp)
{
  handler.post(new Runnable() { public void run()
  {
    // A disp of -1 keeps the current pager page.
    if (disp != -1)  set_view_pager(disp);

    epg_layout.setVisibility(View.INVISIBLE);
    main_layout.setVisibility(View.VISIBLE);

    setTitleText("", title_bg_grey, Color.BLACK);

    // refresh & return position in list
    refreshViewThread();
  }});
}


/**
 *   init_remote_view ()
 */

@Override
void init_remote_view(final int page, int type)
{
  LinearLayout remote_view = (LinearLayout) inflater.inflate(R.layout.remote_control, null);

  TextView remote_view_label = (TextView) remote_view.findViewById(R.id.text_view);
  LinearLayout remote_button_layout = (LinearLayout) remote_view.findViewById(R.id.button_layout);

  if (type == 0) {
    dream_rc.init_view(remote_button_layout);
    remote_view_label.setText("Remote Control");
  }
  else {
    samsung_rc.init_view(remote_button_layout);
    remote_view_label.setText("Samsung");
  }

  pages[page] = remote_view;
}


/**
 *   set_page_display ()
 */

@Override
void set_page_display(int page, int mode)
{
  // tag the list with its page index
  ListView list = (ListView) pages[page].getChildAt(1);
  // The page index is stored as a string tag, and the click handlers parse it back with
  // Integer.parseInt.
  list.setTag(String.format("%d", page));

  // set display mode
  adapter[page].setDisplayMode(mode);
  what[page] = mode;

  // set the page label
  setPageLabel(page, mode);
}


/**
 *   init_epg_view ()
 */

@Override
void init_epg_view()
{
  // Page -1 marks the EPG list, and DISPLAY_EPG makes its items open serviceDialog on click.
  init_page(-1, DISPLAY_EPG);
}


/**
 *  init_page ()
 */

@Override
void init_page(int page, int disp)
{
  int entries = entries_per_channel;

  // The EPG (page -1) has no slot in do_scroll.
  if (page >= 0)  do_scroll[page] = true;

  // create the two layers
  LinearLayout page_layout = (LinearLayout) inflater.inflate(R.layout.list, null);
  RelativeLayout list_title = (RelativeLayout) page_layout.findViewById(R.id.list_title);

  TextView bouquet_label = (TextView) list_title.findViewById(R.id.list_label);
  bouquet_label.setTextColor(Color.WHITE);
  bouquet_label.setTextSize(23.0f / font_scale);
  bouquet_label.setGravity(Gravity.CENTER);

  bouquet_label.setText("Page " + page);

  ListView list_view = (ListView) page_layout.findViewById(R.id.list_view);
  list_view.setBackgroundResource(R.drawable.tv_back_frame);

  // A touch scroll by the user turns off automatic scrolling to the current service on this page.
  if (page != -1) {
    list_view.setOnScrollListener(new AbsListView.OnScrollListener()
    {
      public void onScrollStateChanged(AbsListView view, int scrollState)
      {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
          do_scroll[page] = false;
      }

      public void onScroll(AbsListView view, int firstVisibleItem,
          int visibleItemCount, int totalItemCount) {}
    });
  }

  final ProgressBar progress = (ProgressBar) list_title.findViewById(R.id.list_progress);
  progress.setVisibility(View.GONE);

  InfoAdapter adapter;


  if (page == -1)  // EPG
  {
    adapter = new InfoAdapter(context, list_view, config, epg_list, disp, entries);
    epg_view = page_layout;
    epg_layout.addView(page_layout);
    epg_progress = progress;
    epg_adapter = adapter;
  }
  else             // normal page
  {
    // Only page 0 reacts to title clicks by switching the channel.
    if (page == 0)
      adapter = new InfoAdapter(context, list_view, config, lists[page], page, entries)
      {
        @Override
        public void onTitleClick(int pos, ServiceInfo event)
          { setChannel(pos, event); }

      };
    else
      adapter = new InfoAdapter(context, list_view, config, lists[page], page, entries);


    // remember what to display on this page
    pages[page] = page_layout;
    DreamViews.this.progress[page] = progress;
    DreamViews.this.adapter[page] = adapter;
    what[page] = disp;
  }

  list_view.setAdapter(adapter);


  // set tag on the view to be able to change list after click
  list_view.setTag(String.format("%d", page));


  // Every page except 0, including the EPG, gets a 2 px gradient divider.
  if (page != 0)
  {
    int[] colors = { 0xCCCCCCCC, 0xFF333333 };
    GradientDrawable divider_grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
    list_view.setDivider(divider_grad);
    list_view.setDividerHeight(2);
  }


// to get a context menu when pressing long on an item

    list_view.setLongClickable(true);

  list_view.setOnItemClickListener(new AdapterView.OnItemClickListener()
  {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      // get the specific event from the clicked click line
      InfoAdapter list_adapter = (InfoAdapter) parent.getAdapter();
      final ServiceInfo event = (ServiceInfo) list_adapter.getItem(position);

      int p = Integer.parseInt((String) list_view.getTag());

      // Timer, movie and EPG entries open their own dialogs. All other entries fall through to
      // switching or the context menu.
      switch (event.displayTag)
      {
        case DISPLAY_MOVIES:
        case DISPLAY_MOVIES_2:
          movieDialog(event, true);
        return;

        case DISPLAY_TIMER:
          timerDialog(event, true);
        return;

        case DISPLAY_EPG:
          serviceDialog(event.clone(), 0);
        return;

      }

      // set channel or context menu
      if (config.directSwitch)
        setChannel(position, event);
      else
        contextMenuDialog(list_view, event, p, position, false);
    }
  });

  // long click -> menu dialog
  list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
      // The pressed row is painted black as feedback before the menu opens.
      view.setBackgroundColor(0xFF000000);

      InfoAdapter list_adapter = (InfoAdapter) parent.getAdapter();
      ServiceInfo event = (ServiceInfo) list_adapter.getItem(position);

      int p = Integer.parseInt((String) list_view.getTag());

      contextMenuDialog(list_view, event, p, position, true);
      return true;
    }
  });


}


/**
 *  Functions to work with the ViewPager
 */

@Override
public void init_view_pager()
{
  // create the adapter and set to viewpager; it keeps its own copy of the flags, which worker
  // threads change before they post the next init_view_pager

  ViewPagerAdapter pager_adapter = new ViewPagerAdapter(context, pages,
                                        config.viewVisible.clone(), config.circularPages);

  if (viewPager == null)
    viewPager = (ViewPager) main_layout.findViewById(R.id.viewpager);

  // Saving is turned off so the pager does not restore a stale position over the one set below.
  viewPager.setSaveEnabled(false);
  viewPager.setAdapter(pager_adapter);
  // Values below 1 are raised to the pager's minimum of 1 by ViewPager.
  viewPager.setOffscreenPageLimit(0);

  // set the page change listener

  viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

    ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();

    @Override
    public void onPageSelected(int position)
    {
      current_view = adapter.position_to_view(position);
      // The post-increment lets the first selection after init_view_pager through without a
      // refresh when page_changes starts at 0.
      if (config.autoRefresh && page_changes++ > 0)
        refreshViewThread();
    }
  });

  // set the current page item
  current_view = 0;

  // With circular pages and more than two views, the pager starts at numVisibleViews() * 50 so it
  // can be swiped left from the start. For example, 4 views start at item 200. page_changes = 0
  // makes the page selection fired by this initial jump skip the auto-refresh.
  if (config.circularPages && config.numVisibleViews() > 2)
  {
    page_changes = 0;
    viewPager.setCurrentItem(config.numVisibleViews() * 50);
  }
  else
  {
    // Here the first onPageSelected already counts as a real change, so auto-refresh applies from
    // the start.
    page_changes = 1;
    viewPager.setCurrentItem(0);
  }
  viewPager.getAdapter().notifyDataSetChanged();

}

@Override
public void reset_view_pager()
{
  current_view = 0;

  if (config.circularPages && config.numVisibleViews() > 2)
    viewPager.setCurrentItem(config.numVisibleViews() * 50);
  else
    viewPager.setCurrentItem(0);

  viewPager.getAdapter().notifyDataSetChanged();
}

@Override
public void update_view_pager()
{
  handler.post(new Runnable() { public void run() {
    viewPager.getAdapter().notifyDataSetChanged();
  }});
}

@Override
public void set_view_pager(int disp)
{
  int visible_page = 0;
  int i;

  for (i = 0; i < pages.length; i++)
    if  (config.viewVisible[i])
    {
      if (what[i] == disp)
        break;
      visible_page++;
    }

  // The loop ran to the end only if no visible page displays disp.
  if (i == pages.length)
  { // no visible page shows disp
    showToast(String.format("set_view_pager: page %d disabled", disp));
    return;
  }

  // visible_page counts only visible pages before the match, so it is an offset from the circular
  // base item. For example, 3 visible views with the match as the second visible page gives item
  // 151.
  if (config.circularPages && config.numVisibleViews() > 2)
    viewPager.setCurrentItem(config.numVisibleViews() * 50 + visible_page);
  else
    viewPager.setCurrentItem(visible_page);
}

}
