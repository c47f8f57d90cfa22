/*
 * Runnable that hides the typing indicator and resets the activity's typing counters and timer by
 * writing its fields directly.
 */
package com.alvolor.helpchatter;

import android.view.View;

class HideTypingIndicatorRunnable implements Runnable {
    private final HelpchatterActivity activity;

    HideTypingIndicatorRunnable(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.typingText.setVisibility(View.GONE);
        activity.typingTicks = 0;
        activity.typingDotPhase = 0;
        // The timer is cancelled before the field is cleared, so no further ticks fire.
        activity.timer.cancel();
        activity.timer = null;
    }
}
