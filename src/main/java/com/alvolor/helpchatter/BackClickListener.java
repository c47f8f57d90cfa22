package com.alvolor.helpchatter;

import android.view.View;

class BackClickListener implements View.OnClickListener
{
    final HelpchatterActivity activity;

    BackClickListener(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        // Messages are saved before the screen is left, the same as the back bar does.
        MessageManager.getInstance().saveAllMessages();

        activity.onBackPressed();
    }
}
