package com.alvolor.helpchatter;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Typing in the input tells the agent, at most once per throttle period.
 */
class ChatTextWatcher implements TextWatcher
{
    final HelpchatterActivity activity;

    ChatTextWatcher(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Clearing the input after a send is not typing.
        if (s.length() > 0) {
            SocketIoHelper.getInstance().sendTypingThrottled();
        }
    }
}
