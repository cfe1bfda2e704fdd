/*
 * Adapts Material Slider change events of the blink speed slider to the static
 * MainActivity.onBlinkSpeedChanged, passing the stored activity, the slider, its value and whether
 * the user moved it.
 */
package panel;

import androidx.annotation.NonNull;

import com.bralaria.painelled.MainActivity;
import com.google.android.material.slider.Slider;

/**
 * Forwards changes of the blink speed slider to MainActivity.onBlinkSpeedChanged.
 */
public class BlinkSpeedSliderListener implements Slider.OnChangeListener {
    private final MainActivity activity;

    public BlinkSpeedSliderListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
        MainActivity.onBlinkSpeedChanged(activity, slider, value, fromUser);
    }
}
