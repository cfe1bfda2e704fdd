package panel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's own settings store, kept in the private SharedPreferences file "AppStore". A list is
 * stored as one string with one item per line (items joined by "\n").
 */
public class AppStore {
    private final SharedPreferences prefs;

    public AppStore(Context context) {
        prefs = context.getSharedPreferences("AppStore", Context.MODE_PRIVATE);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean hasKey(String key) {
        return prefs.contains(key);
    }

    public ArrayList<String> getList(String key) {
        String joined = prefs.getString(key, null);
        if (joined == null || joined.isEmpty()) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(joined.split("\n", -1)));
    }
}
