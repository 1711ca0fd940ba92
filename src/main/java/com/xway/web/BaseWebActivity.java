package com.xway.web;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.function.Supplier;

/** A screen around a PowerWebView, whose web clients call the hooks below. */
public abstract class BaseWebActivity extends Activity {
    /** Lets an app take over a screen's load errors and requests. */
    public interface RequestHandler {
        boolean onError(WebView view, WebResourceRequest request, WebResourceError error);

        WebResourceResponse intercept(WebView view, WebResourceRequest request);
    }

    protected PowerWebView webView;

    /** Installs the web clients on webView and registers a new bridge from factory for its pages. */
    protected void setBridgeFactory(Supplier<WebBridge> factory) {
        // Both clients are replaced, so any client set on webView earlier is lost.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!onLoadError(view, request, error)) {
                    super.onReceivedError(view, request, error);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // WebView calls this on a background thread, so interceptRequest must not touch
                // views.
                return interceptRequest(view, request);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                onTitleReceived(title);
            }
        });
        // The bridge is visible to pages under WebBridge.NAME only from the next page load.
        webView.addJavascriptInterface(factory.get(), WebBridge.NAME);
    }

    /** True when the error is handled; otherwise the web view's own handling follows. */
    public abstract boolean onLoadError(WebView view, WebResourceRequest request, WebResourceError error);

    /** The address of a page of the app, from its name. */
    public abstract String resolveUrl(String template);

    /** An answer for the request, or null to let the web view load it. */
    public abstract WebResourceResponse interceptRequest(WebView view, WebResourceRequest request);

    public abstract void onTitleReceived(String title);
}
