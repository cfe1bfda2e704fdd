/*
 * Robolectric tests of how MainActivity keeps settings in Sugar's History and Favorite tables.
 * Helpers start the activity and let the main looper run, insert records directly, drive the text
 * edit dialog, and click a list row and feed the result back to MainActivity. The tests check that
 * saving text stores a record once and skips unchanged text, that stopping stores the current
 * settings, and that start restores the newest record. They also check that the history and
 * favourite pickers return and apply a record, and that an old newline-joined preference list
 * migrates once.
 */
package com.bralaria.painelled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.bralaria.painelled.Entities.Favorite;
import com.bralaria.painelled.Entities.History;
import com.orm.SugarContext;
import com.orm.SugarRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Advances the main looper's clock by one second and runs whatever became due, so posted and
     * delayed work from a click or lifecycle step finishes before the asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static ActivityController<MainActivity> start() {
        // setup drives create, start, post-create, resume and visible in order.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    static History record(String text, int direction, int speed) {
        // Sugar is initialised here so records can be saved before MainActivity has started;
        // color3, color4 and both blink flags stay at zero or false.
        SugarContext.init(RuntimeEnvironment.getApplication());
        History h = new History();
        h.setText(text);
        h.setDirection(direction);
        h.setSpeed(speed);
        h.setSize(60);
        h.setColor(0xFF112233);
        h.setColor2(0xFF445566);
        h.setBlinkSpeed(2);
        h.save();
        return h;
    }

    /** Opens the edit dialog, types text, presses save (or cancel). */
    static void edit(MainActivity main, String text, boolean save) {
        main.binding.textButton.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.textInput)).setText(text);
        // Either button must close the dialog, which the assert below checks.
        d.findViewById(save ? R.id.saveButton : R.id.cancelButton).performClick();
        idle();
        assertFalse(d.isShowing());
    }

    /** Clicks row pos of the list and returns the activity's result to main. */
    static Intent pick(MainActivity main, IntentForResult req, Activity dialog, ListView list, int pos) {
        // getView builds a row so performItemClick has a view to hand to the click listener; the
        // position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent data = shadowOf(dialog).getResultIntent();
        // Delivers the picker's result to MainActivity under the original request, as if the
        // picker activity had returned.
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, data);
        idle();
        return data;
    }

    @Test
    public void editDialogSavesChangedTextOnce() {
        MainActivity main = start().get();
        // A fresh start stores nothing, so the count begins at zero.
        assertEquals(0, SugarRecord.count(History.class));

        edit(main, "HELLO", true);
        assertEquals(1, SugarRecord.count(History.class));
        History last = SugarRecord.last(History.class);
        assertEquals("HELLO", last.getText());
        assertEquals("HELLO", main.binding.textButton.getText().toString());

        // Saving the same text again adds no row, because the new record equals the latest one.
        edit(main, "HELLO", true);
        assertEquals(1, SugarRecord.count(History.class));

        // Cancel neither stores a record nor changes the button text.
        edit(main, "IGNORED", false);
        assertEquals(1, SugarRecord.count(History.class));
        assertEquals("HELLO", main.binding.textButton.getText().toString());
    }

    @Test
    public void leavingStoresCurrentSettings() {
        ActivityController<MainActivity> c = start();
        assertEquals(0, SugarRecord.count(History.class));
        // Leaving the screen stores one record holding the default settings checked below.
        c.pause().stop();
        assertEquals(1, SugarRecord.count(History.class));
        History last = SugarRecord.last(History.class);
        assertEquals("LED DISPLAY", last.getText());
        assertEquals(-1, last.getDirection());
        assertEquals(50, last.getSpeed());
        assertEquals(100, last.getSize());
        assertEquals(0xFFFFF000, last.getColor());
        assertEquals(0xFF0C0C0C, last.getColor2());
    }

    @Test
    public void startRestoresLastRecord() {
        // Two records, the second newest; start must load only the newest one.
        record("OLD", 1, 30);
        record("STILL", 0, 80);
        MainActivity main = start().get();
        assertEquals("STILL", main.binding.textButton.getText().toString());
        assertEquals("STILL", main.binding.previewText.getText().toString());
        assertEquals(80f, main.binding.speedSlider.getValue(), 0f);
        assertEquals(60f, main.binding.sizeSlider.getValue(), 0f);
        assertEquals(0xFF112233, main.binding.previewText.getCurrentTextColor());
        assertEquals(0xFF16DBD8, main.alternateTextColor); // 0 in the record: default kept
        assertEquals("direction", 0, main.direction);
    }

    @Test
    public void historyListReturnsPickedRecord() {
        record("FIRST", -1, 40);
        record("SECOND", 1, 70);
        MainActivity main = start().get();
        main.binding.historyButton.performClick();
        IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(HistoryDialogActivity.class.getName(), req.intent.getComponent().getClassName());
        // The history picker is launched for result with code 123; favourites use 456 below.
        assertEquals(123, req.requestCode);

        Activity dialog = Robolectric.buildActivity(HistoryDialogActivity.class, req.intent).setup().get();
        ListView list = dialog.findViewById(R.id.historyList);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are ordered newest first, by descending id.
        assertEquals("SECOND", list.getAdapter().getItem(0));
        assertEquals("FIRST", list.getAdapter().getItem(1));

        // Row 1 is the older "FIRST" record, whose speed and direction differ from the restored
        // "SECOND".
        Intent data = pick(main, req, dialog, list, 1);
        assertEquals("FIRST", ((History) data.getSerializableExtra("selectedHistory")).getText());
        assertEquals("FIRST", main.binding.textButton.getText().toString());
        assertEquals(40f, main.binding.speedSlider.getValue(), 0f);
        assertEquals(-1, main.direction);
        assertEquals(0xFF16DBD8, main.alternateTextColor); // 0 in the record: current colour kept
    }

    @Test
    public void favoriteIsSavedListedAndApplied() {
        MainActivity main = start().get();
        main.binding.favoritesButton.performClick();
        IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FavoritesDialogActivity.class.getName(), req.intent.getComponent().getClassName());
        assertEquals(456, req.requestCode);
        Favorite tmp = (Favorite) req.intent.getSerializableExtra("tmpFavorite");
        assertEquals("LED DISPLAY", tmp.getText());
        assertEquals(50, tmp.getSpeed());
        assertEquals(-1, tmp.getDirection());

        Activity dialog = Robolectric.buildActivity(FavoritesDialogActivity.class, req.intent).setup().get();
        ListView list = dialog.findViewById(R.id.favoritesList);
        assertEquals(0, list.getAdapter().getCount());
        // The dialog reads this same extra, so the value set here is what the save button stores,
        // as the next assert shows.
        tmp.setBlinkSpeed(9); // out of 1..5: applied as 3
        dialog.findViewById(R.id.saveFavoriteButton).performClick();
        assertEquals(9, SugarRecord.first(Favorite.class).getBlinkSpeed());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("LED DISPLAY", list.getAdapter().getItem(0));

        // The text is changed after saving the favourite, so the pick below can be seen restoring
        // the favourite's text.
        edit(main, "CHANGED", true);
        Intent data = pick(main, req, dialog, list, 0);
        assertEquals("LED DISPLAY", ((Favorite) data.getSerializableExtra("selectedFavorite")).getText());
        assertEquals("LED DISPLAY", main.binding.textButton.getText().toString());
        assertEquals(3, main.blinkSpeed);
    }

    @Test
    public void oldSavedTextsMigrateOnce() {
        RuntimeEnvironment.getApplication().getSharedPreferences("AppStore", 0)
                .edit().putString("savedTexts", "0\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11").commit();
        start();
        // Only the last 10 are kept, in their order.
        List<History> all = SugarRecord.listAll(History.class, "id");
        assertEquals(10, all.size());
        assertEquals("2", all.get(0).getText());
        assertEquals("11", all.get(9).getText());
        // Migrated entries get direction -1, the same value the defaults use.
        assertEquals(-1, all.get(0).getDirection());

        // A second start must not migrate again, so the count stays at ten.
        start();
        assertEquals(10, SugarRecord.count(History.class));
    }
}
