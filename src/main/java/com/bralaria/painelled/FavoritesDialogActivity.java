package com.bralaria.painelled;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.bralaria.painelled.Entities.Favorite;
import com.orm.SugarRecord;

/**
 * Lists every Favorite record, newest first. The save button stores the current settings passed
 * in as the "tmpFavorite" extra, and picking a row returns it as "selectedFavorite" with
 * RESULT_OK.
 */
public class FavoritesDialogActivity extends AppCompatActivity {
    private ListView favoritesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites_dialog);
        favoritesList = findViewById(R.id.favoritesList);
        Favorite current = (Favorite) getIntent().getSerializableExtra("tmpFavorite");
        findViewById(R.id.saveFavoriteButton).setOnClickListener(v -> {
            if (current != null) {
                current.save();
                showFavorites();
            }
        });
        showFavorites();
    }

    private void showFavorites() {
        HistoryDialogActivity.fillList(this, favoritesList,
                SugarRecord.find(Favorite.class, null, null, null, "timestamp DESC",
                        null), "selectedFavorite");
    }
}
