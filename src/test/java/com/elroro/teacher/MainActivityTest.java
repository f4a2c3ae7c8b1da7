/*
 * Starts MainActivity under Robolectric and checks that its WebView has JavaScript enabled, has
 * loaded the bundled index page, and exposes an InAppUpdaterBridge under the name InAppUpdater.
 */
package com.elroro.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app: MainActivity under Robolectric, showing the page with the updater bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsPageWithUpdaterBridge() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Reaches the WebView as MainActivity does, as the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/public/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("InAppUpdater") instanceof InAppUpdaterBridge);
        // Prints the title and loaded URL as a visible record of the started app.
        System.out.println("MainActivity started: " + activity.getTitle() + ", WebView at "
            + shadowOf(webView).getLastLoadedUrl() + " with InAppUpdater");
    }
}
