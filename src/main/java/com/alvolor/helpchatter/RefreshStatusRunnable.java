package com.alvolor.helpchatter;

/**
 * Scrolls to the last item without refreshing the adapter data.
 */
class RefreshStatusRunnable implements Runnable {

    private final HelpchatterActivity activity;

    RefreshStatusRunnable(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.scrollToLastItem();
    }
}
