/*
 * Shows a swipeable remote control with a page for a Samsung TV and, when a Dreambox host is
 * given, a second page for the Dreambox. onCreate reads the connection settings from the launching
 * intent, builds each remote object, inflates its page through add_rc_layout, and only then wires
 * the ViewPager, whose adapter hands out those prebuilt pages. The Samsung connection follows the
 * activity's visibility: it opens in onResume and closes in onPause, and its connect callback
 * recolours the first page's title.
 */
package com.cyratia.dream;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyratia.share.compat.Activity;
import com.cyratia.share.network.HttpsClient;
import com.cyratia.share.system.MyThread;

public class RemoteActivity extends Activity {

String			dream_host,		dream_port;
boolean 		dream_ssl;
HttpsClient 	https_client;

String			tv_host,		tv_port,		tv_mac;

ViewPager 		viewPager;
/**
 * Index 0 is always the Samsung page and index 1 the Dreambox page; num_pages counts the filled
 * slots.
 */
TextView[] 		tv_title = new TextView[2];
LinearLayout[] 	pages = new LinearLayout[2];
RemoteDream 	dream_remote;
RemoteSamsung 	sam_remote;
int 			num_pages = 0, current_view = 0;


public void init_view_pager() {
	
	PagerAdapter adapter = new PagerAdapter() {

		@Override
		public int getCount() { return num_pages; }
		
		@Override
		public CharSequence getPageTitle (int position) { return "Page " + position; }
		
		@Override
		public boolean isViewFromObject(View view, Object o) { return view == o; }

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			// The modulo maps any position back to a stored page; it needs num_pages of at least
			// 1, which holds because the Samsung page is added before the adapter exists.
			int i = position % num_pages;
			View v = pages[i];
			
			// re-attach the page at the front of the pager
			if (v.getParent() == container) container.removeView(v);
	        container.addView(v, 0);
			return v;
		}

		@Override
		public void startUpdate(ViewGroup container) { }
		
		@Override
		public void finishUpdate(ViewGroup container) { }
		
		// Returning POSITION_NONE makes each notifyDataSetChanged call drop and re-instantiate the
		// current items, which is how reset_view_pager and update_view_pager refresh the pages.
		@Override
		public int getItemPosition(Object object) { return POSITION_NONE; }
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) { }
		
		@Override
		public Parcelable saveState() { return null; }
	    
		};

	viewPager.setAdapter(adapter);
	viewPager.setOffscreenPageLimit(0);
	viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) { current_view = position; }
	});

	current_view = 0;
	viewPager.setCurrentItem(current_view);
	viewPager.getAdapter().notifyDataSetChanged();	
}

public void reset_view_pager() {
	
	current_view = 0;
	viewPager.setCurrentItem(current_view);
	viewPager.getAdapter().notifyDataSetChanged();	
	
}

public void update_view_pager() { viewPager.getAdapter().notifyDataSetChanged(); }

void show_toast(final String text) {
	Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
}

/**
 * Must be called Samsung first, then Dreambox: the new page's index decides which remote fills it,
 * and that remote must already exist. A third call would run past the two-slot arrays.
 */
void add_rc_layout(Context context, String label, int row_height) {

	final int id = num_pages++;
	LayoutInflater li = LayoutInflater.from(context);
	pages[id] = (LinearLayout) li.inflate(R.layout.remote_control, null);

	tv_title[id] = (TextView) pages[id].findViewById(R.id.text_view);
	tv_title[id].setText(label);
	
	LinearLayout button_layout = (LinearLayout) pages[id].findViewById(R.id.button_layout);

	if (id == 0)
		sam_remote.init_view(button_layout, row_height);

	if (id == 1)
		dream_remote.init_view(button_layout, row_height);
	
}

@Override
public void onCreate(Bundle savedInstanceState)
{
	setTheme( R.style.MyHoloThemeLight );
	super.onCreate(savedInstanceState);

	// Assumes the intent carries extras; without them the following calls throw
	// NullPointerException.
	Bundle extras = getIntent().getExtras();
	extras.getString("device");
	dream_host = extras.getString("dream_host");
	dream_port = extras.getString("dream_port");
	// SSL, the host, port, login and MAC all come from the intent extras.
	dream_ssl = extras.getBoolean("dream_ssl");
	tv_host = extras.getString("tv_host");
	tv_port = extras.getString("tv_port");
	tv_mac = extras.getString("tv_mac");
	String cmd = extras.getString("cmd");
		
	setContentView(viewPager = new ViewPager(this));

	if (Build.VERSION.SDK_INT >= 35)
		adjustLayout(viewPager, 0xFF222222);

	// Together with saveState returning null, no pager state is restored; the pages are rebuilt in
	// each onCreate.
	viewPager.setSaveEnabled(false);
	
	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	display.getWidth();
	int h = display.getHeight();
	// Splits the display height, less 122 pixels, into twelve rows; for example h = 1920 gives
	// 1798 / 12 = 149.8, truncated to 149.
	int row_height = (int)((h - 122) / 12.0f);

	sam_remote = new RemoteSamsung(this,tv_host,tv_port,tv_mac,"Remote") {
		@Override
		public void connectHandler(boolean connected) {
			if (connected) {
				new MyThread() {
					@Override
					public void run() {
						// Waits 1.5 seconds on a background thread before showing the connected
						// state, so the title change is posted through handler instead of being
						// set from this thread.
						sleep(1500);
						handler.post(new Runnable() {
							@Override
							public void run() {
								tv_title[0].setText("Samsung TV");
								tv_title[0].setBackground(title_green);
							}});
					}}.start();
				return;
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					tv_title[0].setBackground(title_red);
					tv_title[0].setText("TV Offline");
				}});
		}};
	add_rc_layout(this,"Samsung TV",row_height);

	// Without a Dreambox host no second page is added, and the pager shows only the Samsung page.
	if (dream_host != null)
	{
		https_client = new HttpsClient(dream_host, dream_port, dream_ssl);
		https_client.setCredentials(extras.getString("dream_login"), extras.getString("dream_pwd"));
		https_client.setTimeout(5000);
		dream_remote = new RemoteDream(this,https_client);
		add_rc_layout(this,"Dreambox",row_height);
	}

	// Runs after every add_rc_layout call because the adapter reads num_pages and the pages array.
	init_view_pager();
	if (cmd != null && cmd.equals("apps"))
		sam_remote.launchAppDialog();
}

@Override protected void onDestroy() { super.onDestroy(); }

@Override protected void onRestart() { super.onRestart(); }

@Override protected void onStart() { super.onStart(); }

@Override protected void onResume() {
	// Connects each time the activity comes to the foreground; with the disconnect in onPause, the
	// TV link is held only while the remote is visible.
	sam_remote.connect();
	super.onResume();
}

@Override protected void onPause() {
	sam_remote.disconnect();
	super.onPause();
}

@Override protected void onStop() { super.onStop(); }

@Override public void onBackPressed() {
	// Reports RESULT_OK with an empty intent to the caller before closing.
	Intent intent = new Intent();
	setResult(RESULT_OK, intent);
	finish();
	super.onBackPressed();
}

}
