package com.alvolor.helpchatter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull to refresh asks for the messages older than the first row.
 */
class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener
{
    final HelpchatterActivity activity;

    SwipeRefreshListener(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.loadOlderMessages();
        activity.swipeRefresh.setRefreshing(false);
    }
}
