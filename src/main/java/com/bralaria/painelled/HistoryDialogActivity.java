package com.bralaria.painelled;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.bralaria.painelled.Entities.History;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every History record, newest first, by its text. Picking one returns it to the caller
 * as the "selectedHistory" extra with RESULT_OK.
 */
public class HistoryDialogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_dialog);
        fillList(this, findViewById(R.id.historyList),
                SugarRecord.find(History.class, null, null, null, "id DESC", null),
                "selectedHistory");
    }

    /**
     * Shows each record's text in the given list. A click finishes the activity with RESULT_OK and
     * the picked record under extraName. FavoritesDialogActivity uses it too.
     */
    static void fillList(Activity activity, ListView list, List<? extends History> records,
                         String extraName) {
        List<String> texts = new ArrayList<>();
        for (History record : records) {
            // ArrayAdapter cannot show a null item.
            texts.add(record.getText() == null ? "" : record.getText());
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, texts));
        list.setOnItemClickListener((parent, view, position, id) -> {
            History picked = records.get(position);
            activity.setResult(RESULT_OK, new Intent().putExtra(extraName, picked));
            activity.finish();
        });
    }
}
