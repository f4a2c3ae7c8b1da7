package com.elroro.teacher;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the web UI in a WebView and hands it the InAppUpdater JavaScript bridge.
 */
public class MainActivity extends AppCompatActivity {
    private InAppUpdaterBridge updaterBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The layout's root is the WebView itself.
        WebView webView = (WebView) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        webView.getSettings().setJavaScriptEnabled(true);
        updaterBridge = new InAppUpdaterBridge(this, webView);
        webView.addJavascriptInterface(updaterBridge, "InAppUpdater");
        webView.loadUrl("file:///android_asset/public/index.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        updaterBridge.onHostResume();
    }
}
