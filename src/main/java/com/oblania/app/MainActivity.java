package com.oblania.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The launcher: reads the server's address and opens the web screen. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ServerConfig must be set before WebViewActivity makes any server request.
        super.onCreate(savedInstanceState);
        ServerConfig.init(this);
        startActivity(new Intent(this, WebViewActivity.class));
        // Finishing here means Back from the web screen does not return to this empty launcher.
        finish();
    }
}
