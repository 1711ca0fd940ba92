/*
 * Shows web content with close, back, manual and update buttons. onCreate loads either a body
 * string from the intent or the web view's home URL, and onClick routes taps: close and back
 * finish, manual fetches content on a background thread, update starts an update check. Load
 * errors and request interception go to the static webHandler when one is set, and relative URLs
 * are resolved against ServerConfig's base URL.
 */
package com.oblania.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.oblania.res.Drawables;
import com.oblania.res.Ids;
import com.oblania.res.Layouts;
import com.oblania.res.Strings;

import com.xway.app.Bumper;
import com.xway.app.Messages;
import com.xway.web.BaseWebActivity;
import com.xway.web.WebBridge;

public class WebViewActivity extends BaseWebActivity implements View.OnClickListener {
    private Button updateButton;
    private Button manualButton;
    private TextView titleView;
    /**
     * Static, so one handler serves every instance; while null, load errors return false and no
     * request is intercepted.
     */
    public static BaseWebActivity.RequestHandler webHandler=null;

    private void setTitleText(String title)
    {
        titleView.setText(title);
    }

    /**
     * Always restores the update button; only a negative result also shows an error dialog, so
     * zero or positive results end silently.
     */
    private void showResultDialog(int result)
    {
        updateButton.setText(Messages.check_update);
        updateButton.setEnabled(true);
        if (result < 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false).setTitle(this.getString(Messages.error_title)).setIcon(Drawables.app_icon).setMessage(getString(Messages.update_failed)).setPositiveButton(this.getString(Messages.ok), (dialog, which) -> {
            });
            builder.create().show();
        }
    }

    private void showResult(final int result)
    {
        // Posts to the UI thread, where the button and dialog are changed.
        this.runOnUiThread(()-> showResultDialog(result));
    }

    private void loadManualContent(String content)
    {
        this.manualButton.setEnabled(true);
        this.webView.load(this, content);
    }

    /**
     * Runs on the thread started in onClick; loading the content and re-enabling the manual button
     * happen on the UI thread.
     */
    private void fetchManual()
    {
        final String content=Bumper.Manual(2);
        this.runOnUiThread(() -> loadManualContent(content));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_web_view);
        findViewById(Ids.btn_close).setOnClickListener(this);
        Button backButton = findViewById(Ids.btn_back);
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);
        titleView = findViewById(Ids.title_text);
        this.webView = findViewById(Ids.web_view);
        manualButton = findViewById(Ids.btn_manual);
        manualButton.setOnClickListener(this);
        updateButton = findViewById(Ids.btn_update);
        updateButton.setOnClickListener(this);
        manualButton.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.VISIBLE);
        setBridgeFactory(() -> new WebBridge());
        Intent intent = getIntent();
        String body = intent.getStringExtra("body");
        // A non-empty body extra is loaded directly; otherwise the home URL is loaded with the
        // content type from the type extra, 0 by default.
        if (body == null || body.isEmpty()) {
            this.webView.load(this, this.webView.getHomeUrl(this));
            this.webView.setContentType(this, intent.getIntExtra("type", 0));
        } else {
            this.webView.load(this, body);
        }
        int port = intent.getIntExtra("port", 0);
        // Port value 1 locks the screen to sensor-driven portrait; other values keep the default
        // orientation.
        if (port == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public boolean onLoadError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        if (webHandler != null) {
            return webHandler.onError(webView, webResourceRequest, webResourceError);
        }
        return false;
    }

    @Override
    public String resolveUrl(String template) {
        String baseUrl = ServerConfig.getBaseUrl();
        if (baseUrl.endsWith("/") && template.startsWith("/")) {
            return baseUrl + template.substring(1);
        }
        if (baseUrl.endsWith("/") || template.startsWith("/")) {
            return baseUrl + template;
        }
        return baseUrl + "/" + template;
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != Ids.btn_close && id != Ids.btn_back) {
            if (id == Ids.btn_manual) {
                this.manualButton.setEnabled(false);
                new Thread(()->fetchManual()).start();
                // The home URL loads at once while the manual is fetched; loadManualContent later
                // replaces it.
                this.webView.load(this, this.webView.getHomeUrl(this));
                return;
            } else if (id == Ids.btn_update) {
                this.updateButton.setEnabled(false);
                // The button stays disabled until showResultDialog restores it.
                this.updateButton.setText(Messages.checking_update);
                Bumper.checkUpdate(this,this.getString(Strings.update_source),(result)->showResult(result));
                return;
            } else {
                return;
            }
        }
        finish();
    }

    @Override
    public WebResourceResponse interceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        if (webHandler != null) {
            return webHandler.intercept(webView, webResourceRequest);
        }
        return null;
    }

    @Override
    public void onTitleReceived(String title) {
        // Goes through the UI thread because titleView is a view.
        this.runOnUiThread(()->setTitleText(title));
    }

}
