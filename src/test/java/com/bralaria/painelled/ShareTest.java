/*
 * Covers the full-screen launch and return, and sharing the preview as GIF or PNG, all by clicking
 * views and advancing Robolectric's clock. start() grants the notification permission and clears
 * FileProvider's static root cache before it builds the activity. capture() alternates between
 * draining the activity's encoder thread and 100 ms of main-looper time until an activity is
 * started for result. images() opens the shared content URI, decodes it with ImageIO and checks
 * each frame against the preview container's size. Native graphics mode makes the captured frames
 * hold real pixels.
 */
package com.bralaria.painelled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/** Full screen, its return, and sharing the preview as a GIF or PNG, driven through the UI. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// GifFrameCapture times the capture with System.currentTimeMillis; instrumenting the app's package
// makes that read Robolectric's clock, the one that idleFor advances, so frames come every 100 ms.
@Config(instrumentedPackages = "com.bralaria.painelled")
public class ShareTest {

    private static void idle(long ms) {
        // Advances in one jump and draws no frames. Tasks due in between still run in time order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the main screen as the app does and lets the layout listener restore the settings. */
    private static MainActivity start() {
        // Granted so that the notification permission request does not sit among started activities.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // FileProvider caches its roots statically, but each test has a new cache dir (Robolectric #8773).
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the posted layout work finish before tests read sizes or click buttons.
        idle(1000);
        return a;
    }

    /** Advances 100 ms at a time (draining the encoder thread) until an activity is started. */
    private static IntentForResult capture(MainActivity a, int steps) {
        for (int i = 0; i < steps; i++) {
            // The field is read again on each step and may be null, in which case there is no
            // encoder queue to drain.
            HandlerThread t = a.encoderThread;
            // Waits until the encoder looper has run its queued work before the main clock moves
            // on.
            if (t != null) shadowOf(t.getLooper()).idle();
            idle(100);
            IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            // Returns the first activity started for result. Otherwise null comes back once steps
            // × 100 ms have passed, e.g. 300 steps allow 30 s of clock.
            if (r != null) return r;
        }
        return null;
    }

    /** Checks the chooser's SEND intent and returns the size of each image in the shared file. */
    private static List<String> images(MainActivity a, Intent chooser, String format) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/" + format, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The share must be a chooser wrapping ACTION_SEND with a content URI from the app's
        // FileProvider authority.
        assertEquals("com.bralaria.painelled.provider", uri.getAuthority());
        List<String> sizes = new ArrayList<>();
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName(format).next();
            reader.setInput(ImageIO.createImageInputStream(in));
            // getNumImages(true) scans the whole stream, so a GIF yields one size per frame and a
            // PNG yields one.
            int n = reader.getNumImages(true);
            for (int i = 0; i < n; i++) sizes.add(reader.getWidth(i) + "x" + reader.getHeight(i));
        }
        String expected = a.binding.previewContainer.getWidth() + "x" + a.binding.previewContainer.getHeight();
        // Every frame must match the container in pixels, e.g. a 1000x562 container needs each
        // entry to read 1000x562.
        for (String s : sizes) assertEquals(expected, s);
        return sizes;
    }

    @Test
    public void fullScreenGetsSettingsAndStopsAtPackageCheck() {
        MainActivity a = start();
        a.binding.fullscreenButton.performClick();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Full screen is started for result with request code 2 and carries the current settings
        // as extras: default speed 50, direction -1 and blinkText false.
        assertEquals(2, r.requestCode);
        assertEquals(NovoFullScreenActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals("LED DISPLAY", r.intent.getStringExtra("text"));
        assertEquals(50, r.intent.getIntExtra("speed", 0));
        assertEquals(-1, r.intent.getIntExtra("direction", 0));
        assertFalse(r.intent.getBooleanExtra("blinkText", true));
        // The package check compares with another app id, so this app's screen refuses to open.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> Robolectric.buildActivity(NovoFullScreenActivity.class, r.intent).setup());
        assertEquals("fail to adjust screen height", e.getMessage());
    }

    @Test
    public void fullScreenReturnsAlternateRatingAndInterstitial() {
        MainActivity a = start();
        a.binding.fullscreenButton.performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        // Drops the ad logs from start-up, so the first check sees only what the return did.
        ShadowLog.clear();
        // receiveResult hands the recorded intent back with RESULT_OK, just as a return from full
        // screen would.
        shadowOf(a).receiveResult(sent, Activity.RESULT_OK, new Intent());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        prompt.dismiss();

        a.binding.fullscreenButton.performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        idle(100);
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) log.add(item.msg);
        // Needs a load after the first show. The contains check matters because indexOf gives -1
        // when show is absent, and any load index would exceed that.
        assertTrue(log.toString(), log.lastIndexOf("load") > log.indexOf("show") && log.contains("show"));
        // The second return opens no new prompt.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void scrollingTextSharesGifThenPromptsRating() throws Exception {
        MainActivity a = start();
        // Top speed gives the shortest scroll, which keeps the capture inside the 300 steps
        // allowed below.
        a.binding.speedSlider.setValue(100);
        idle(100);
        a.binding.gifButton.performClick();
        assertTrue(a.progressDialog.isShowing());
        IntentForResult r = capture(a, 300);
        assertNotNull(r);
        // The progress dialog is gone by the time the share is started.
        assertFalse(a.progressDialog.isShowing());
        // Request code 4 marks the GIF share whose return brings up the rating prompt below.
        assertEquals(4, r.requestCode);
        List<String> frames = images(a, r.intent, "gif");
        assertTrue(frames.size() > 1);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt is a dialog separate from the progress dialog.
        assertNotSame(a.progressDialog, prompt);
        assertTrue(prompt.isShowing());
    }

    @Test
    public void centredBlinkingGifHoldsWholeBlinkCycles() throws Exception {
        MainActivity a = start();
        a.binding.directionCenterButton.performClick();
        a.binding.blinkTextCheck.setChecked(true);
        a.binding.gifButton.performClick();
        IntentForResult r = capture(a, 100);
        assertNotNull(r);
        int frames = images(a, r.intent, "gif").size();
        assertTrue(frames > 1);
        // Frames come every 100 ms, and the clip must span whole blink cycles of two periods at
        // speed 3. If blinkPeriod(3) were 300 ms, a cycle would be 600 ms, so 6 or 12 frames would
        // pass and 5 would fail.
        assertEquals(0, frames * 100 % (2 * MainActivity.blinkPeriod(3)));
    }

    @Test
    public void centredStillTextSharesPngWithoutWaiting() throws Exception {
        MainActivity a = start();
        a.binding.directionCenterButton.performClick();
        a.binding.gifButton.performClick();
        // Still text is shared at once as one PNG, started without a result code (-1), so its
        // return triggers nothing.
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(-1, r.requestCode);
        assertEquals(1, images(a, r.intent, "png").size());
        idle(1000);
        // A null latest dialog means no dialog was ever shown, the progress dialog included.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelStopsCapture() {
        MainActivity a = start();
        a.binding.speedSlider.setValue(100);
        a.binding.gifButton.performClick();
        idle(300);
        // Cancels 300 ms into the capture.
        a.progressDialog.findViewById(R.id.progressCancelButton).performClick();
        // Gives the capture its whole scroll duration in 100 ms steps plus 20 more steps. A 4000
        // ms duration gives 40 + 20 = 60 steps, enough time for a capture that kept running to
        // start its share.
        assertNull(capture(a, a.binding.previewText.getScrollDuration() / 100 + 20));
        assertFalse(a.progressDialog.isShowing());
        // The capturing flag is cleared as well as the dialog closed.
        assertFalse(a.capturing);
    }
}
