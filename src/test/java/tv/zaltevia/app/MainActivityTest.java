/*
 * Robolectric tests that launch MainActivity through its launcher intent and check the WebView it
 * gets from the bridge: its start URL, user-agent suffix, which links stay inside, and the region
 * check that can hide the page. The @Before hook parks AsyncTask background work in geoChecks, so
 * a test first sees the loading state, then runs the queued check and idles the main looper to
 * deliver its result. The geo test starts a local HTTP server and reads what it prints from
 * captured System.out.
 */
package tv.zaltevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import geo.GeoCheckServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // The geo check's background work waits here until a test runs it.
    private final List<Runnable> geoChecks = new ArrayList<>();

    @Before
    public void holdGeoChecks() {
        // JUnit makes a new instance per test, so each test starts with an empty list; queued
        // tasks run only when a test calls run.
        ShadowPausedAsyncTask.overrideExecutor(geoChecks::add);
    }

    private static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("tv.zaltevia.app");
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
    }

    @Test
    public void launcherStartsMainActivityOnTheSite() {
        assertEquals(MainActivity.class.getName(), launcherIntent().getComponent().getClassName());
        MainActivity activity = launch();
        assertEquals("https://video.example", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertEquals("ZalteVia", activity.getString(R.string.app_name));
    }

    @Test
    public void webViewCarriesAppUserAgentOnceAndKeepsOnlySiteLinksInside() {
        MainActivity activity = launch();
        WebView webView = activity.getBridge().getWebView();
        String userAgent = webView.getSettings().getUserAgentString();
        assertTrue(userAgent.endsWith(" ZalteViaApp/1.0.0 (Android)"));
        // A second call must leave the string unchanged, so the suffix is not appended twice.
        activity.onWebViewCreated(webView);
        assertEquals(userAgent, webView.getSettings().getUserAgentString());

        WebViewClient client = webView.getWebViewClient();
        assertEquals(MainActivity.class.getName() + "$ZalteViaWebViewClient", client.getClass().getName());
        // The third host ends in the same letters as the site but is neither it nor a subdomain,
        // so only it should return true and open an external browser.
        for (String url : new String[] {"https://video.example/watch", "https://m.video.example/", "https://xvideo.example/"}) {
            // The proxy answers every WebResourceRequest method with the URL's Uri, which covers
            // getUrl.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
            assertEquals(url.contains("xvideo"), client.shouldOverrideUrlLoading(webView, request));
        }
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://xvideo.example/", browser.getDataString());
    }

    // Launches the app, checks the loading indicator is up, runs the geo check; returns the content frame.
    private FrameLayout launchAndCheckRegion() {
        // The progress bar must be the last child of the content frame until the check's result
        // arrives.
        FrameLayout content = launch().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ProgressBar);
        // Index 0 is this launch's task, because each earlier task was removed when it ran.
        geoChecks.remove(0).run();
        // Idling runs the task's result on the main thread, where the views change.
        shadowOf(Looper.getMainLooper()).idle();
        return content;
    }

    @Test
    public void geoCheckBlocksOnlyWhenTheSiteRefusesTheRegion() throws Exception {
        List<String> blocked = new CopyOnWriteArrayList<>();
        // The server must listen on the port the app's check calls, taken from server.url.
        int port = URI.create(System.getProperty("server.url")).getPort();
        HttpServer server = GeoCheckServer.start(port, blocked);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            FrameLayout content = launchAndCheckRegion();
            // After a 200 only the page is left: the progress bar is gone and nothing covers the
            // page.
            assertEquals(1, content.getChildCount());
            assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
            assertTrue(printed.toString().contains("ZalteViaApp/1.0.0 GeoCheck -> 200"));

            blocked.add("127.0.0.1");
            content = launchAndCheckRegion();
            // A 403 hides the WebView and adds a frame whose first child holds the message.
            assertEquals(2, content.getChildCount());
            assertEquals(View.GONE, content.getChildAt(0).getVisibility());
            TextView message = (TextView) ((FrameLayout) content.getChildAt(1)).getChildAt(0);
            assertEquals("此服务在您所在地区不可用", message.getText().toString());
        } finally {
            System.setOut(out);
            server.stop(0);
        }

        // With the server stopped the check cannot connect, yet the page still shows: only a
        // refusal blocks.
        FrameLayout content = launchAndCheckRegion();
        assertEquals(1, content.getChildCount());
        assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
    }
}
