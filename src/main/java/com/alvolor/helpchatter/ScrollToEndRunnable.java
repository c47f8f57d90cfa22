/*
 * Runnable that scrolls the activity's chat list to its last item.
 */
package com.alvolor.helpchatter;

class ScrollToEndRunnable implements Runnable {

    private final HelpchatterActivity activity;

    ScrollToEndRunnable(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.scrollToLastItem();
    }
}
