package com.alvolor.helpchatter;

/**
 * Runs once no unsent message is left: the list shows the confirmed messages.
 */
class NoPendingMessageRunnable implements Runnable
{
    final HelpchatterActivity activity;

    NoPendingMessageRunnable(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.adapter.notifyDataSetChanged();
        activity.scrollToLastItem();
    }
}
