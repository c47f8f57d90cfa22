/*
 * Tells the activity's adapter its data changed and scrolls to the last item; run it on the UI
 * thread.
 */
package com.alvolor.helpchatter;

class RefreshMessagesRunnable implements Runnable
{
    final HelpchatterActivity activity;

    RefreshMessagesRunnable(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.adapter.notifyDataSetChanged();
        activity.scrollToLastItem();
    }
}
