/*
 * Send-button handler: reads the input, clears the field in every case, and sends only non-empty
 * text. Text made only of spaces still counts as non-empty.
 */
package com.alvolor.helpchatter;

import android.view.View;

class SendClickListener implements View.OnClickListener
{
    final HelpchatterActivity activity;

    SendClickListener(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)  {
        String message = activity.messageInput.getText().toString();
        activity.messageInput.getText().clear();

        if (!message.isEmpty()) {
            activity.sendMessage(message, "");
        }
    }
}
