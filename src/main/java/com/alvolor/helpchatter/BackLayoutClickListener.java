/*
 * Handles a click on the back layout: saves every message through MessageManager first, then lets
 * the activity treat it as a back press.
 */
package com.alvolor.helpchatter;

import android.view.View;

class BackLayoutClickListener implements View.OnClickListener
{
    final HelpchatterActivity activity;

    BackLayoutClickListener(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)  {
        MessageManager.getInstance().saveAllMessages();

        activity.onBackPressed();
    }
}
