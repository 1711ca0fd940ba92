package com.xway.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** A WebView that loads an address or an HTML page alike. */
public class PowerWebView extends WebView {
    /**
     * Resolved through the screen when it is a BaseWebActivity, so the same name can stand for a
     * full URL.
     */
    private static final String HOME_PAGE = "index.html";

    public PowerWebView(Context context) {
        this(context, null);
    }

    public PowerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    /** Shows content: HTML when it is a page, else the address, a relative one resolved by the screen. */
    public void load(Context context, String content) {
        if (content == null || content.isEmpty()) {
            return;
        }
        // A leading "<" after trimming marks an HTML page; anything else is taken as an address.
        if (content.trim().startsWith("<")) {
            String home = getHomeUrl(context);
            // The home URL is the base only when absolute, so relative links resolve against it;
            // otherwise there is no base.
            loadDataWithBaseURL(home.contains("://") ? home : null, content, "text/html", "UTF-8", null);
        } else {
            loadUrl(content.contains("://") ? content : resolve(context, content));
        }
    }

    public String getHomeUrl(Context context) {
        return resolve(context, HOME_PAGE);
    }

    /** The type picks the home page's variant: any type but 0 loads it with ?type=<type>. */
    public void setContentType(Context context, int type) {
        if (type != 0) {
            loadUrl(getHomeUrl(context) + "?type=" + type);
        }
    }

    private static String resolve(Context context, String page) {
        return context instanceof BaseWebActivity ? ((BaseWebActivity) context).resolveUrl(page) : page;
    }
}
