package app.panel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bralaria.painelled.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import panel.AppStore;

/**
 * Asks the user to rate the app on Google Play. Once the user chooses to rate, the "rated" key
 * is stored and isRated() returns true; callers check it before calling showPrompt().
 */
public class RatingPrompt {
    private final Activity activity;

    public RatingPrompt(Activity activity) {
        this.activity = activity;
    }

    public boolean isRated() {
        return new AppStore(activity).hasKey("rated");
    }

    public void showPrompt() {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (dialog, which) -> {
                    new AppStore(activity).putBoolean("rated", true);
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
                            + activity.getPackageName());
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                })
                .setNegativeButton(R.string.rate_later, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
