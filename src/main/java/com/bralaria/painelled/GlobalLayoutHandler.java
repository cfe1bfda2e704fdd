/*
 * Runs once, after the full-screen layout is first measured. It asks MainActivity.fitTextToHeight
 * to size the marquee text. When that completes, it sets the scroll speed and starts the marquee
 * according to the "direction" value in the activity's settings bundle. Values -1 and 1 scroll
 * with inherited alignment, and 1 also inverts the direction; any other value restarts the scroll
 * and then hands it to updateAlignment.
 */
package com.bralaria.painelled;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

class GlobalLayoutHandler implements ViewTreeObserver.OnGlobalLayoutListener {
    final NovoFullScreenActivity activity;
    final FrameLayout layout;
    final int speedPercent;

    GlobalLayoutHandler(NovoFullScreenActivity activity, FrameLayout layout, int speedPercent) {
        this.activity = activity;
        this.layout = layout;
        this.speedPercent = speedPercent;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so that later layout passes, including those caused by resizing the text,
        // do not fit and restart the marquee again.
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        MainActivity.fitTextToHeight(activity.marqueeView, activity.settings.getInt("size"), new Callback() {
            @Override
            public void onComplete() {
                // Runs after fitting because the duration depends on the fitted text width and on
                // a non-zero view width.
                activity.marqueeView.applySpeedPercent(speedPercent);

                int direction = activity.settings.getInt("direction");

                if (direction == -1) {
                    activity.marqueeView.setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);
                    activity.marqueeView.restartScrolling();
                } else if (direction == 1) {
                    activity.marqueeView.setInvert(true);
                    activity.marqueeView.setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);
                    activity.marqueeView.restartScrolling();
                } else {
                    activity.marqueeView.restartScrolling();
                    // updateAlignment pauses the scroll just started, so in this branch the text
                    // stays still: centred when it fits, start-aligned when wider.
                    activity.marqueeView.updateAlignment();
                }
            }
        });
    }
}
