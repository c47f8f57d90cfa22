package com.alvolor.helpchatter;

import android.view.MotionEvent;
import android.view.View;

/**
 * A tap on the list (a touch that ends where it started) hides the keyboard. The touch is not
 * consumed, so the list still scrolls.
 */
class ListTouchListener implements View.OnTouchListener
{
    private static final float TAP_SLOP = 10;

    final HelpchatterActivity activity;

    ListTouchListener(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            activity.touchStartX = event.getX();
            activity.touchStartY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.abs(event.getX() - activity.touchStartX) < TAP_SLOP
                && Math.abs(event.getY() - activity.touchStartY) < TAP_SLOP) {
            activity.hideKeyboard();
        }
        return false;
    }
}
