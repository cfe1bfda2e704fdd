/*
 * Adapts Material Slider change events of the size slider to the static
 * MainActivity.onSizeChanged, passing the stored activity, the slider, its value and whether the
 * user moved it.
 */
package panel;

import androidx.annotation.NonNull;

import com.bralaria.painelled.MainActivity;
import com.google.android.material.slider.Slider;

/**
 * Forwards changes of the size slider to MainActivity.onSizeChanged.
 */
public class SizeSliderListener implements Slider.OnChangeListener {
    private final MainActivity activity;

    public SizeSliderListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
        MainActivity.onSizeChanged(activity, slider, value, fromUser);
    }
}
