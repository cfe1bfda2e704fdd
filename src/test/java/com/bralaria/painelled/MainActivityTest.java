/*
 * Drives the main screen under Robolectric through its own views and checks what each control
 * changes: the text dialog, the four colour pickers, the direction buttons, the sliders, the blink
 * boxes, the drawer menu, the rating prompt and the start-up requests. Each test gets a fresh
 * activity from start(), which then idles a second before any assertion runs. Time moves only
 * through idle(), which steps the main looper 20 ms at a time and draws the whole window after
 * each step, so the views get both clock ticks and draw passes. pick() and find() reach into the
 * colour picker fragment's dialog by walking its view tree.
 */
package com.bralaria.painelled;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.DialogFragment;

import com.jaredrummler.android.colorpicker.ColorPanelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import panel.AppStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Rebuilt before every test. The sessions count of 1 checked below depends on each test
     * starting from one launch.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // bindings exist when the tests read them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets posted work, such as layout and the settings it restores, finish before any test
        // reads sizes or values.
        idle(1000);
    }

    /** Lets time pass, drawing a frame every 20 ms as the screen would. */
    private void idle(long ms) {
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view, so idle() may only run once the window has been
        // laid out. A zero width or height would make createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Steps are whole 20 ms slices, so a call for 50 ms runs three steps (0, 20, 40) and
        // advances 60 ms.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            // Looper first, then draw, so each frame shows the state after that slice of scheduled
            // work.
            root.draw(canvas);
        }
    }

    private AlertDialog latestDialog() {
        // The cast throws ClassCastException if the latest dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithDefaultsAndCountsTheSession() {
        assertEquals("LED DISPLAY", activity.binding.textButton.getText().toString());
        assertEquals("LED DISPLAY", activity.binding.previewText.getText().toString());
        assertEquals(50f, activity.binding.speedSlider.getValue(), 0);
        assertEquals(100f, activity.binding.sizeSlider.getValue(), 0);
        assertEquals(0xFFFFF000, activity.binding.previewText.getCurrentTextColor());
        assertEquals(0xFF0C0C0C, ((ColorDrawable) activity.binding.previewText.getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.binding.previewText.getVisibility());
        android.graphics.Point real = new android.graphics.Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(real);
        View preview = activity.binding.previewContainer;
        // Recomputes the expected height from the width and the real display's aspect ratio,
        // truncated like the view's size. On a 1080x1920 display the ratio is 1920/1080 ≈ 1.778,
        // so a width of 1000 must give a height of (int) 562.5 = 562.
        assertEquals((int) (preview.getWidth() / ((float) real.y / real.x)), preview.getHeight());
        // One launch has raised the stored session counter exactly once.
        assertEquals(1, new AppStore(activity).getInt("sessions"));
    }

    @Test
    public void editsTheTextOrCancels() {
        activity.binding.textButton.performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.textInput)).setText("Hello");
        dialog.findViewById(R.id.cancelButton).performClick();
        assertFalse(dialog.isShowing());
        // Cancel leaves the label alone even though the field was edited.
        assertEquals("LED DISPLAY", activity.binding.textButton.getText().toString());

        activity.binding.textButton.performClick();
        dialog = latestDialog();
        EditText input = dialog.findViewById(R.id.textInput);
        // On reopening, the field starts from the current label, not from the text typed before
        // cancel.
        assertEquals("LED DISPLAY", input.getText().toString());
        input.setText("Hello");
        dialog.findViewById(R.id.saveButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Hello", activity.binding.textButton.getText().toString());
        // Save updates both the button label and the preview.
        assertEquals("Hello", activity.binding.previewText.getText().toString());
    }

    /** Opens the colour picker from the button and picks its preset at the given position. */
    private int pick(View button, int position) {
        button.performClick();
        // The picker is a DialogFragment, and its show is committed through the main looper, so
        // getFragments() finds it only after this idle.
        idle(100);
        // Takes the first fragment, so the picker must be the only fragment attached when it
        // opens.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        GridView grid = find(dialog.getWindow().getDecorView(), GridView.class);
        // getView(position, null, grid) builds a new cell as the grid would. find() takes the
        // swatch inside it, and clicking it runs whatever listener the adapter set on that swatch.
        ColorPanelView preset = find(grid.getAdapter().getView(position, null, grid), ColorPanelView.class);
        preset.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal posted by the fragment run before the caller reads colours.
        idle(100);
        // Callers compare against the colour actually chosen rather than a hard-coded value.
        return preset.getColor();
    }

    /**
     * Depth-first, pre-order search. It returns the view itself if it matches, otherwise the first
     * match among its children in index order, or null when nothing in the subtree matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int colorOf(View button) {
        // Reads the fill of the button's shape background. This throws if the background is not a
        // GradientDrawable, and getDefaultColor ignores pressed and other states.
        return ((GradientDrawable) button.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void fourColourButtonsPickColours() {
        View[] buttons = {activity.binding.color1Button, activity.binding.color2Button,
                activity.binding.color3Button, activity.binding.color4Button};
        int[] picked = new int[4];
        for (int i = 0; i < 4; i++) {
            // 5 + i % 2 alternates presets: buttons 0 and 2 get preset 5, and buttons 1 and 3 get
            // preset 6.
            picked[i] = pick(buttons[i], 5 + i % 2);
            assertEquals(picked[i], colorOf(buttons[i]));
        }
        // Button 0 got preset 5 and button 3 preset 6, so the colours differ and each button keeps
        // its own.
        assertNotEquals(picked[0], colorOf(buttons[3]));
        // Buttons one to four set, in order, the text colour, the background, the alternate text
        // colour and the alternate background colour.
        assertEquals(picked[0], activity.binding.previewText.getCurrentTextColor());
        assertEquals(picked[1], ((ColorDrawable) activity.binding.previewText.getBackground()).getColor());
        assertEquals(picked[2], activity.alternateTextColor);
        assertEquals(picked[3], activity.alternateBackgroundColor);
    }

    @Test
    public void directionsScrollLeftStandStillOrScrollRight() {
        MeuMarquee preview = activity.binding.previewText;
        // -1 is left, 0 is centre and 1 is right, the values activity.direction must take.
        int[] directions = {-1, 0, 1};
        View[] buttons = {activity.binding.directionLeftButton, activity.binding.directionCenterButton,
                activity.binding.directionRightButton};
        for (int i = 0; i < 3; i++) {
            buttons[i].performClick();
            // The first 200 ms lets the new direction take hold, so the next 500 ms measures only
            // movement in that direction.
            idle(200);
            int before = preview.getScrollX();
            idle(500);
            // Text moving left scrolls the view's content to larger x.
            assertEquals(-directions[i], Integer.signum(preview.getScrollX() - before));
            assertEquals(directions[i], activity.direction);
            assertEquals(activity.getColor(R.color.teal_500), buttons[i].getBackgroundTintList().getDefaultColor());
            // Checks only the next button round the ring, where (i + 1) % 3 wraps index 2 to 0.
            // That button must carry the unselected tint.
            assertEquals(activity.getColor(R.color.color_primary_variant),
                    buttons[(i + 1) % 3].getBackgroundTintList().getDefaultColor());
        }
    }

    @Test
    public void rightScrollResumedMidwayEndsJustPastTheRightEdge() {
        MeuMarquee preview = activity.binding.previewText;
        // Sets top speed, then scrolls right before the mid-run pause and restart under test.
        activity.binding.speedSlider.setValue(100);
        activity.binding.directionRightButton.performClick();
        idle(200);
        preview.pauseScroll();
        preview.startScrolling();
        int lowest = preview.getScrollX();
        // Covers the whole scroll duration plus 100 ms in 20 ms steps. Tracking the minimum keeps
        // the extreme even if the scroll starts over before the loop ends.
        for (int t = 0; t < preview.getScrollDuration() + 100; t += 20) {
            idle(20);
            lowest = Math.min(lowest, preview.getScrollX());
        }
        // The lowest offset is exactly minus the view width: the text has moved one full width to
        // the right.
        assertEquals(-preview.getWidth(), lowest);
    }

    @Test
    public void slidersSetSpeedSizeAndBlinkSpeed() {
        int slow = activity.binding.previewText.getScrollDuration();
        activity.binding.speedSlider.setValue(90);
        assertEquals("90", activity.binding.speedValue.getText().toString());
        // Checks only that a higher speed shortens the duration, not by how much.
        assertTrue(activity.binding.previewText.getScrollDuration() < slow);

        float full = activity.binding.previewText.getTextSize();
        activity.binding.sizeSlider.setValue(50);
        idle(100);
        assertEquals("50%", activity.binding.sizeValue.getText().toString());
        // The tolerance is a tenth of the full size, so with a full size of 100 px any value from
        // 40 to 60 passes.
        assertEquals(full / 2, activity.binding.previewText.getTextSize(), full / 10);

        activity.binding.blinkSpeedSlider.setValue(5);
        assertEquals("5", activity.binding.blinkSpeedValue.getText().toString());
        // Blink speed 5 maps to a period of 100 ms.
        assertEquals(100, MainActivity.blinkPeriod(activity.blinkSpeed));
    }

    @Test
    public void blinkCheckBoxesShowAlternateColoursAndBlinkThePreview() {
        MeuMarquee preview = activity.binding.previewText;
        activity.binding.blinkTextCheck.setChecked(true);
        activity.binding.blinkBackgroundCheck.setChecked(true);
        assertEquals(View.VISIBLE, activity.binding.color3Button.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.color4Button.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.blinkIndicatorView.getVisibility());
        Set<Integer> text = new HashSet<>(), background = new HashSet<>();
        // Four samples 500 ms apart go into sets, so each colour only has to appear at least once,
        // in any order.
        for (int i = 0; i < 4; i++) {
            idle(500);
            text.add(preview.getCurrentTextColor());
            background.add(((ColorDrawable) preview.getBackground()).getColor());
        }
        assertEquals(Set.of(0xFFFFF000, 0xFF16DBD8), text);
        assertEquals(Set.of(0xFF0C0C0C, 0xFFFF0000), background);

        activity.binding.blinkTextCheck.setChecked(false);
        assertEquals(View.INVISIBLE, activity.binding.color3Button.getVisibility());
        // The indicator stays while either box is checked and is GONE only when both are off. The
        // alternate colour buttons turn INVISIBLE, so they keep their space.
        assertEquals(View.VISIBLE, activity.binding.blinkIndicatorView.getVisibility());
        activity.binding.blinkBackgroundCheck.setChecked(false);
        assertEquals(View.INVISIBLE, activity.binding.color4Button.getVisibility());
        assertEquals(View.GONE, activity.binding.blinkIndicatorView.getVisibility());
        idle(1000);
        // Once blinking stops, the preview settles back on the primary colours.
        assertEquals(0xFFFFF000, preview.getCurrentTextColor());
        assertEquals(0xFF0C0C0C, ((ColorDrawable) preview.getBackground()).getColor());
    }

    /**
     * Opens the drawer from the menu button, runs the item by id and checks that the drawer
     * closed. It returns the next started activity, or null if the item started none. Each 500 ms
     * idle covers the drawer's movement.
     */
    private Intent menu(int id) {
        activity.binding.menuButton.performClick();
        idle(500);
        assertTrue(activity.binding.drawerLayout.isDrawerOpen(GravityCompat.START));
        activity.binding.navigationView.getMenu().performIdentifierAction(id, 0);
        idle(500);
        assertFalse(activity.binding.drawerLayout.isDrawerOpen(GravityCompat.START));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerItemsAndBack() {
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Apps",
                menu(R.id.menu_more_apps).getDataString());
        assertEquals("https://apps-privacy.example/privacy_led.html", menu(R.id.menu_privacy_policy).getDataString());
        // Share starts a chooser that wraps the SEND intent, so the text is read from the wrapped
        // intent.
        Intent share = menu(R.id.menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.bralaria.painelled",
                share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.menu_rate_app);
        // For rate, only the dialog is checked.
        assertTrue(latestDialog().isShowing());

        activity.binding.menuButton.performClick();
        idle(500);
        // The first back press closes the open drawer without finishing. The second, with the
        // drawer shut, finishes the activity.
        activity.onBackPressed();
        idle(500);
        assertFalse(activity.binding.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingOpensTheStoreOnceAndIsRemembered() {
        // Calls showPrompt directly rather than reaching it through launches or returns.
        activity.ratingPrompt.showPrompt();
        AlertDialog dialog = latestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("https://play.google.com/store/apps/details?id=com.bralaria.painelled",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.ratingPrompt.isRated());
        Intent full = new Intent(activity, NovoFullScreenActivity.class);
        // Feeds back a return from full screen with request code 2. Because the app is now rated,
        // no new dialog appears and the latest dialog is still the same one.
        activity.onActivityResult(2, MainActivity.RESULT_OK, full);
        assertSame(dialog, latestDialog());
    }

    @Test
    public void asksForNotificationsAndStartsAds() {
        // On start the activity asks for POST_NOTIFICATIONS alone, with request code 123.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The ad classes here only write log lines. The log therefore shows an entry under
        // AdInitCallback, a banner whose first call was loadAd, and an interstitial load being
        // started.
        assertFalse(ShadowLog.getLogsForTag("AdInitCallback").isEmpty());
        assertEquals("loadAd", ShadowLog.getLogsForTag("AdView").get(0).msg);
        assertEquals("load", ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
    }
}
