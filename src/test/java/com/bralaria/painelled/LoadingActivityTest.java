/*
 * Robolectric tests of LoadingActivity's routing, rendered with native graphics. A local
 * HttpServer answers /site.txt, and its body picks the path: a trimmed address opens
 * NewAppActivity with it as "url", and any other body leads to consent and the Mobile Ads start. A
 * reply held back past the timeout sends the screen to MainActivity instead. Progress is read from
 * ShadowLog tags and from the next started activity, and save writes a screenshot of a screen into
 * the target directory.
 */
package com.bralaria.painelled;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadingActivityTest {
    /** The README's start command: offline, the loading screen opens the main screen. */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void offlineOpensMain() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the loading screen take the offline path.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity loading = Robolectric.setupActivity(LoadingActivity.class);
        save(loading, "loading");
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Lets MainActivity's delayed start-up work run before the screenshot is taken.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        save(main, "main");
    }

    /** Serves the given body at the site_address on this machine while the test runs. */
    private HttpServer serve(String body, CountDownLatch hold) throws Exception {
        // Fixed port, so each test stops its server, in finally or at the end, before another one
        // binds it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8716), 0);
        server.createContext("/site.txt", exchange -> {
            try {
                // The latch lets a test delay the reply; a count of zero answers at once.
                hold.await();
            } catch (InterruptedException ignored) { }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the exact byte count of the UTF-8 body written next.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Starts the loading screen online and waits until the download's answer is handled. */
    private Activity startOnline() throws Exception {
        Activity loading = Robolectric.setupActivity(LoadingActivity.class);
        // Polls up to 200 times at 50 ms, about ten seconds, running queued main-looper work
        // between sleeps until LoadingActivity logs something; posted results run only while the
        // looper idles.
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag("LoadingActivity").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return loading;
    }

    @Test
    public void onlineWithAnAddressOpensItInNewAppActivity() throws Exception {
        // Leading spaces and the trailing newline must be trimmed away, as the url extra assert
        // shows.
        HttpServer server = serve("  http://127.0.0.1:8716/app\n", new CountDownLatch(0));
        try {
            Intent next = shadowOf(startOnline()).getNextStartedActivity();
            assertEquals(NewAppActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("http://127.0.0.1:8716/app", next.getStringExtra("url"));
            Activity app = Robolectric.buildActivity(NewAppActivity.class, next).setup().get();
            WebView web = (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("http://127.0.0.1:8716/app", shadowOf(web).getLastLoadedUrl());
        } finally {
            server.stop(0);
        }
    }

    /** Any other body, or no server at all, runs consent and starts ads behind the package check. */
    @Test
    public void onlineWithoutAnAddressRunsConsentThenThePackageCheck() throws Exception {
        HttpServer server = serve("none", new CountDownLatch(0));
        // Run 0 gets the "none" body; run 1 comes after the server was stopped, so the request
        // fails, and both runs must take the same path.
        for (int run = 0; run < 2; run++) {
            ShadowLog.clear();
            Activity loading = startOnline();
            assertFalse(ShadowLog.getLogsForTag("UserMessagingPlatform").isEmpty());
            // The first MobileAds log entry must be the initialize call.
            assertEquals("initialize", ShadowLog.getLogsForTag("MobileAds").get(0).msg);
            // With this app's id the package check finishes the screen before the topic and ad.
            assertTrue(loading.isFinishing());
            assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").isEmpty());
            assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
            // Neither run starts another activity.
            assertNull(shadowOf(loading).getNextStartedActivity());
            server.stop(0);
        }
    }

    @Test
    public void timeoutOpensMainWhenNothingElseHas() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        HttpServer server = serve("none", hold);
        try {
            Activity loading = Robolectric.setupActivity(LoadingActivity.class);
            // After nine seconds with the reply still held, nothing has been started yet.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
            assertNull(shadowOf(loading).getNextStartedActivity());
            // One more second crosses the timeout, and MainActivity is opened.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(MainActivity.class.getName(),
                    shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Releasing the latch lets the held handler finish so stop can complete.
            hold.countDown();
            server.stop(0);
        }
    }

    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the qualifiers on the offline
        // test fix.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist; FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
