/*
 * Opens Multi-EPG from the menu, builds the web view activity from the started intent and compares
 * the URL last loaded by its first WebView.
 */
package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.cyratia.share.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Menu "Multi-EPG" shows the EPG site in the web view. */
public class MultiEpgTest extends ToolTestBase {

    @Test
    public void menuLoadsEpgSite() {
        start();
        menu("Multi-EPG");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next(app)).setup().get();
        WebView view = first(web.getWindow().getDecorView(), WebView.class);
        assertEquals("http://epg.dreamapp.example/epg.cgi", shadowOf(view).getLastLoadedUrl());
    }
}
