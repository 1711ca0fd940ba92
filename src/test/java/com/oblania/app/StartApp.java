/*
 * Runs the app once as a program rather than inside a test suite. It builds the launcher, serves a
 * local folder on the app's configured port, and opens the web screen that the launcher starts.
 * Because Robolectric's WebView renders nothing, it fetches the loaded page itself and hands its
 * title to the chrome client. It then prints every shown TextView's text and writes a PNG of the
 * window.
 */
package com.oblania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.oblania.res.Ids;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import appserver.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app as a person would: the server stand-in on the folder named by -Dsite (site/),
 * then the launcher under Robolectric, the app's host here. Prints what the screen shows and saves
 * it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) {
        // Runs the single test through JUnitCore and maps success to exit code 0 and any failure
        // to 1, so the class can be started like a program.
        System.exit(new JUnitCore().run(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The launcher is built first; its next started activity is the intent for the web screen.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The site folder defaults to "site" relative to the working directory. The port comes
        // from the app's base URL, so the screen's requests land on this server.
        AppServer server = new AppServer(new File(System.getProperty("site", "site")), URI.create(ServerConfig.getBaseUrl()).getPort());
        server.start();
        try {
            Activity screen = Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            WebView web = screen.findViewById(Ids.web_view);
            // Robolectric records the URL that the WebView was asked to load; this URL is fetched
            // directly below.
            String url = shadowOf(web).getLastLoadedUrl();
            // The web engine is not here: the page's title is handed on as it would hand it on.
            String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
            // The non-greedy match takes the first title element's text. Without DOTALL, a title
            // that spans lines is not matched, and the screen keeps its own title.
            Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(page);
            if (title.find()) {
                shadowOf(web).getWebChromeClient().onReceivedTitle(web, title.group(1));
                // Idling the main looper lets any work posted by the title callback run before the
                // screen is printed.
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println(screen.getClass().getSimpleName() + " shows " + url);
            print(screen.getWindow().getDecorView());
            View root = screen.getWindow().getDecorView();
            // Native graphics mode makes draw paint real pixels into a bitmap the size of the
            // decor view as laid out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target folder must already
            // exist or opening the stream throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // The server stops even if loading or drawing fails, which frees the port.
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first. Button extends TextView, so button labels print too, and
     * only views that are actually shown count.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
