/*
 * ScrollView that first clears focus from a focused view that findFocus returns but whose parent
 * chain does not lead back to this view. It then runs the normal size-change handling, logging
 * instead of crashing if that handling throws IllegalArgumentException.
 */
package com.bralaria.painelled;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

public class SafeScrollView extends ScrollView {
    public SafeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Walks up getParent links and returns false once a parent is not a View, such as the view
     * root, before reaching ancestor.
     */
    private static boolean isDescendantOf(ViewGroup ancestor, View child) {
        View current = child;
        while (true) {
            ViewParent parent = current.getParent();
            if (!(parent instanceof View))
                return false;
            if (parent == ancestor)
                return true;
            current = (View) parent;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        View focused = findFocus();
        if (focused != null && !isDescendantOf(this, focused)) {
            try {
                focused.clearFocus();
            } catch (Exception ignored) { }
        }
        try {
            super.onSizeChanged(w, h, oldw, oldh);
        } catch (IllegalArgumentException e) {
            Log.w("SafeScrollView", "Focus descendant fix applied", e);
        }
    }
}
