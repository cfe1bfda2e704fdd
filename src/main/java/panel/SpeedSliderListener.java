/*
 * Adapts Material Slider change events of the speed slider to the static
 * MainActivity.onSpeedChanged, passing the stored activity, the slider, its value and whether the
 * user moved it.
 */
package panel;

import androidx.annotation.NonNull;

import com.bralaria.painelled.MainActivity;
import com.google.android.material.slider.Slider;

/**
 * Forwards changes of the speed slider to MainActivity.onSpeedChanged.
 */
public class SpeedSliderListener implements Slider.OnChangeListener {
    private final MainActivity activity;

    public SpeedSliderListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
        MainActivity.onSpeedChanged(activity, slider, value, fromUser);
    }
}
