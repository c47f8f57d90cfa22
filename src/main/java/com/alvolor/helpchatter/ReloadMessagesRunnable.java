/*
 * Updates the chat box visibility first, then refreshes the adapter and scrolls to the last item,
 * all on the UI thread.
 */
package com.alvolor.helpchatter;

class ReloadMessagesRunnable implements Runnable
{
    final HelpchatterActivity activity;

    ReloadMessagesRunnable(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateChatBoxVisibility();
        activity.adapter.notifyDataSetChanged();
        activity.scrollToLastItem();
    }
}
