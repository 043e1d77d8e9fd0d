/*
 * Fills the window with a WebView set up from the launching intent's extras, pads it clear of the
 * system bars through adjustLayout, and loads the page only after all settings are in place.
 */
package com.cyratia.share.activity;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyratia.share.compat.Activity;

//------------------------------------------------------------------------------------------------
// Shows the page of extra "url" at the initial zoom of extra "scale" (percent); links open here.
public class WebViewActivity extends Activity {

    WebView web_view;

    @Override public void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();

        web_view = new WebView(this);
        web_view.setWebViewClient(new WebViewClient());
        web_view.getSettings().setJavaScriptEnabled(true);
        // A missing "scale" extra gives 100, that is actual size.
        web_view.setInitialScale(b.getInt("scale", 100));
        setContentView(web_view);

        adjustLayout(web_view, 0xFF222222);
        web_view.loadUrl(b.getString("url"));
    }
}
