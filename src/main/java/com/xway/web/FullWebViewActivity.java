package com.xway.web;

import android.app.Activity;
import android.os.Bundle;

/** Shows the HTML of the "body" extra on the whole screen. */
public class FullWebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerWebView webView = new PowerWebView(this);
        setContentView(webView);
        // The body extra is passed through as it is and may be null when the intent lacks it.
        webView.load(this, getIntent().getStringExtra("body"));
    }
}
