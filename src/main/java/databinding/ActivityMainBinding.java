/*
 * Hand-written view binding for the main layout. inflate inflates activity_main with no parent,
 * casts its root to DrawerLayout and passes it to the private constructor. The constructor looks
 * up each child view by id once and keeps it in a public final field, which callers read directly,
 * and getRoot serves as the content view. The lookups happen only at construction, so a view added
 * to the layout needs a field, a findViewById line here and a matching id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bralaria.painelled.MeuMarquee;
import com.bralaria.painelled.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.slider.Slider;

/**
 * View binding for activity_main, written by hand since no binding generator runs in this build:
 * one field per view that MainActivity binds.
 */
public final class ActivityMainBinding {
    public final DrawerLayout drawerLayout;
    public final NavigationView navigationView;
    public final View menuButton;
    public final FrameLayout previewContainer;
    public final MeuMarquee previewText;
    public final Button textButton;
    /**
     * The four colour controls are typed as plain View, so any view class the layout uses for them
     * fits.
     */
    public final View color1Button, color2Button, color3Button, color4Button;
    public final Button directionLeftButton, directionCenterButton, directionRightButton;
    public final Slider speedSlider, sizeSlider, blinkSpeedSlider;
    public final TextView speedValue, sizeValue, blinkSpeedValue;
    public final CheckBox blinkTextCheck, blinkBackgroundCheck;
    public final View blinkIndicatorView;
    public final Button fullscreenButton, gifButton, favoritesButton, historyButton;

    /**
     * findViewById returns null for an id absent from the inflated tree, so a field whose id is
     * missing from the layout stays null with no error here.
     */
    private ActivityMainBinding(DrawerLayout root) {
        drawerLayout = root;
        navigationView = root.findViewById(R.id.navigationView);
        menuButton = root.findViewById(R.id.menuButton);
        previewContainer = root.findViewById(R.id.previewContainer);
        previewText = root.findViewById(R.id.previewText);
        textButton = root.findViewById(R.id.textButton);
        color1Button = root.findViewById(R.id.color1Button);
        color2Button = root.findViewById(R.id.color2Button);
        color3Button = root.findViewById(R.id.color3Button);
        color4Button = root.findViewById(R.id.color4Button);
        directionLeftButton = root.findViewById(R.id.directionLeftButton);
        directionCenterButton = root.findViewById(R.id.directionCenterButton);
        directionRightButton = root.findViewById(R.id.directionRightButton);
        speedSlider = root.findViewById(R.id.speedSlider);
        sizeSlider = root.findViewById(R.id.sizeSlider);
        blinkSpeedSlider = root.findViewById(R.id.blinkSpeedSlider);
        speedValue = root.findViewById(R.id.speedValue);
        sizeValue = root.findViewById(R.id.sizeValue);
        blinkSpeedValue = root.findViewById(R.id.blinkSpeedValue);
        blinkTextCheck = root.findViewById(R.id.blinkTextCheck);
        blinkBackgroundCheck = root.findViewById(R.id.blinkBackgroundCheck);
        blinkIndicatorView = root.findViewById(R.id.blinkIndicatorView);
        fullscreenButton = root.findViewById(R.id.fullscreenButton);
        gifButton = root.findViewById(R.id.gifButton);
        favoritesButton = root.findViewById(R.id.favoritesButton);
        historyButton = root.findViewById(R.id.historyButton);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false the layout's root itself is returned; the cast
        // throws ClassCastException if that root is not a DrawerLayout.
        return new ActivityMainBinding((DrawerLayout) inflater.inflate(R.layout.activity_main, null, false));
    }

    /**
     * Pass this to setContentView; it is the same object as drawerLayout.
     */
    public DrawerLayout getRoot() {
        return drawerLayout;
    }
}
