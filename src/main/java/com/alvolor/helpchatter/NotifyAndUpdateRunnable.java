/*
 * Runnable that redraws the chat list from the adapter's data and then scrolls to the last item.
 */
package com.alvolor.helpchatter;

class NotifyAndUpdateRunnable implements Runnable {

    private final HelpchatterActivity activity;

    NotifyAndUpdateRunnable(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.adapter.notifyDataSetChanged();
        activity.scrollToLastItem();
    }
}
