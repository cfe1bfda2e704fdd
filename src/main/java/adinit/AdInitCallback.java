package adinit;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Listener for Mobile Ads SDK start-up. It keeps the activity the SDK is started for and only
 * logs when start-up completes.
 */
public class AdInitCallback implements OnInitializationCompleteListener {
    public final Activity activity;

    public AdInitCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onInitializationComplete(InitializationStatus status) {
        Log.d("AdInitCallback", "Mobile Ads initialization complete");
    }
}
