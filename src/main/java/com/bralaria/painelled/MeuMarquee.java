/*
 * Single-line text view that scrolls its text horizontally with a Scroller driven by a linear
 * interpolator. restartScrolling places the text just off one edge, and startScrolling runs it
 * across from resumeX over scrollDuration. computeScroll starts a new run whenever one finishes,
 * unless paused. Normally the text travels right to left; inverted makes it travel left to right.
 */
package com.bralaria.painelled;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import androidx.appcompat.widget.AppCompatTextView;

public class MeuMarquee extends AppCompatTextView {
    private Scroller scroller;
    private int scrollDuration = 1000;
    private int resumeX = 0;
    /**
     * Starts true because startScrolling only runs while paused; computeScroll loops only while
     * false.
     */
    private boolean paused = true;
    private boolean inverted = false;

    public MeuMarquee(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSingleLine();
        setEllipsize(null);
        setVisibility(INVISIBLE);
    }

    public MeuMarquee(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, android.R.attr.textViewStyle);
        setSingleLine();
        setEllipsize(null);
        setVisibility(INVISIBLE);
    }

    /**
     * View width plus text width with 3% extra, e.g. (1000 + 2000) * 1.03 = 3090 pixels.
     */
    private int getFullScrollDistance() {
        Paint paint = getPaint();
        final Rect bounds = new Rect();
        final String text = getText().toString();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return (int) ((getWidth() + bounds.width()) * 1.03f);
    }

    private int getTextWidthScaled() {
        Paint paint = getPaint();
        final Rect bounds = new Rect();
        final String text = getText().toString();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return (int) (bounds.width() * 1.03f);
    }

    public void applySpeedPercent(int percent) {
        int distance = getFullScrollDistance();
        // Quadratic in percent: 0 gives 20000, 50 gives 5375 and 100 gives 500 ms per view width,
        // rising again above 100 (200 gives 20000). It is then scaled by distance, e.g. 500 * 3090
        // / 1000 = 1545 ms, so getWidth must be non-zero.
        double velocidade = -19500.0 * (1.0 - Math.pow(percent / 100.0 - 1.0, 2)) + 20000.0;

        // Escala a duração pela distância relativa à largura da view
        scrollDuration = (int) (velocidade * distance / getWidth());
    }

    public void updateAlignment() {
        pauseScroll();
        // Uses the same 3% padding as the scroll distance, so text that fits starts out centred.
        if (getTextWidthScaled() > getWidth()) {
            setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
        } else {
            setTextAlignment(TEXT_ALIGNMENT_CENTER);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // A finished run starts again from the edge, which loops the marquee; a paused scroller is
        // left alone.
        if (scroller != null)
            if (scroller.isFinished() && !paused)
                restartScrolling();
    }

    public void pauseScroll() {
        if (scroller == null) return;
        if (paused) return;

        paused = true;
        // Kept so startScrolling can continue from here; restartScrolling overwrites it.
        resumeX = scroller.getCurrX();
        scroller.abortAnimation();
    }

    public void startScrolling() {
        if (!paused) return;

        setHorizontallyScrolling(true);
        // A fresh Scroller each run, since startScrolling may follow an aborted one.
        scroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(scroller);

        int distance;
        // With width 1000 and text 2000, a normal run goes from -1000 by 3090 to 2090; an inverted
        // one goes from 2060 by -3060 to -1000.
        if(inverted)
            distance = resumeX + getWidth();
        else
            distance = getFullScrollDistance() - (getWidth() + resumeX);
        setVisibility(VISIBLE);
        scroller.startScroll(
                resumeX,
                0,
                inverted ? -distance : distance,
                0,
                scrollDuration
        );

        invalidate();

        paused = false;
    }

    public int getScrollDuration() {
        return scrollDuration;
    }

    public void restartScrolling() {
        // Negative scroll shifts content right, so -getWidth puts the text just beyond the right
        // edge; the scaled text width puts it just beyond the left edge.
        resumeX = inverted ? getTextWidthScaled() : -getWidth();
        paused = true;
        startScrolling();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Estimates the layer at four bytes per pixel; above the maximum drawing cache size, any
        // layer is turned off.
        if ((r - l) * (b - t) * 4 > ViewConfiguration.get(getContext()).getScaledMaximumDrawingCacheSize())
            setLayerType(LAYER_TYPE_NONE, null);

        super.onLayout(changed, l, t, r, b);
    }

    public void setInvert(boolean value){
        inverted = value;
    }

    public void setScrollDuration(int duration){
        scrollDuration = duration;
    }
}
