/*
 * Exercises the web screens. The launcher, MainActivity, finishes and starts WebViewActivity,
 * whose WebView loads the server's home page or a body passed in the extras, shows the page title
 * and offers close, manual and request-handler hooks. Robolectric's WebView runs no pages, so the
 * tests read back what it was asked to load and call the client callbacks themselves.
 * FullWebViewActivity is checked for showing a body on its own.
 */
package com.oblania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.oblania.res.Ids;
import com.xway.web.BaseWebActivity;
import com.xway.web.FullWebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    @Rule
    public final Site site = new Site();

    /** The screen that the launcher opens, with the given extras. */
    private WebViewActivity open(Intent extras) {
        // The launcher ends itself at once; the intent it started is reused with the test's extras
        // added.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent intent = shadowOf(main).getNextStartedActivity().putExtras(extras);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(WebViewActivity activity) {
        // The WebView's shadow holds what the screen asked it to load, along with its clients.
        return shadowOf((WebView) activity.findViewById(Ids.web_view));
    }

    @Test
    public void startLoadsTheHomePageAndItsTitle() {
        WebViewActivity activity = open(new Intent());
        ShadowWebView web = web(activity);
        // The home page is index.html resolved against the server's base URL.
        assertEquals(site.base + "/index.html", web.getLastLoadedUrl());
        // The title callback is called by hand; idling lets any update it posts reach the title
        // view.
        web.getWebChromeClient().onReceivedTitle(null, "Oblania");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Oblania", ((TextView) activity.findViewById(Ids.title_text)).getText().toString());
        // The close button finishes the screen.
        activity.findViewById(Ids.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void extrasGiveBodyTypeAndPortrait() {
        // A body extra starting with < is loaded as HTML data rather than as an address.
        WebViewActivity activity = open(new Intent().putExtra("body", "<p>body</p>").putExtra("port", 1));
        assertEquals("<p>body</p>", web(activity).getLastLoadDataWithBaseURL().data);
        // Port 1 asks for orientation 7, the platform's SCREEN_ORIENTATION_SENSOR_PORTRAIT.
        assertEquals(7, activity.getRequestedOrientation());
        activity = open(new Intent().putExtra("type", 2));
        // A nonzero type loads the home page with ?type= appended, here 2.
        assertEquals(site.base + "/index.html?type=2", web(activity).getLastLoadedUrl());
    }

    @Test
    public void manualButtonShowsTheServersManual() throws Exception {
        // The manual button fetches manual/2.html from the server and shows it as data rather than
        // by URL.
        site.put("manual/2.html", "<html><body>manual two</body></html>");
        WebViewActivity activity = open(new Intent());
        activity.findViewById(Ids.btn_manual).performClick();
        // The manual arrives asynchronously, so the looper is idled until the data load is
        // recorded.
        Site.idleUntil(() -> web(activity).getLastLoadDataWithBaseURL() != null);
        assertEquals("<html><body>manual two</body></html>", web(activity).getLastLoadDataWithBaseURL().data);
        // The button is enabled again once the manual is shown.
        assertTrue(activity.findViewById(Ids.btn_manual).isEnabled());
    }

    @Test
    public void handlerTakesLoadErrorsAndRequests() {
        WebViewActivity activity = open(new Intent());
        ShadowWebView web = web(activity);
        // With no handler set, interception returns null, so the WebView loads the request itself.
        assertNull(web.getWebViewClient().shouldInterceptRequest(null, (WebResourceRequest) null));
        WebResourceResponse answer = new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        // A one-element array lets the anonymous handler count its calls.
        int[] errors = {0};
        // webHandler is static, which is why Site resets it after each test.
        WebViewActivity.webHandler = new BaseWebActivity.RequestHandler() {
            @Override
            public boolean onError(WebView view, WebResourceRequest request, WebResourceError error) {
                errors[0]++;
                return true;
            }

            @Override
            public WebResourceResponse intercept(WebView view, WebResourceRequest request) {
                return answer;
            }
        };
        // A load error is passed to the handler exactly once.
        web.getWebViewClient().onReceivedError(null, null, null);
        assertEquals(1, errors[0]);
        // Interception now returns the handler's own response object.
        assertSame(answer, web.getWebViewClient().shouldInterceptRequest(null, (WebResourceRequest) null));
    }

    @Test
    public void fullWebPageShowsItsBody() {
        Intent intent = new Intent().putExtra("body", "<h1>full</h1>");
        // FullWebViewActivity takes the body extra directly, without going through the launcher.
        FullWebViewActivity activity = Robolectric.buildActivity(FullWebViewActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content view is the WebView holding the body as data.
        assertEquals("<h1>full</h1>", shadowOf((WebView) content.getChildAt(0)).getLastLoadDataWithBaseURL().data);
    }
}
