/*
 * Shows a web page in a WebView that fills the activity, with JavaScript and pinch zoom on; the
 * address comes from the launching intent's "url" extra. The back key closes the whole activity
 * instead of stepping back through page history.
 */
package com.valleto.slotbonanza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebWindow extends Activity
{
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Scale 1 together with overview mode and wide viewport starts the page zoomed out to fit
        // its full width on screen.
        webView.setInitialScale(1);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        webView.loadUrl(getIntent().getExtras().getString("url"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) //Back key pressed
        {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
