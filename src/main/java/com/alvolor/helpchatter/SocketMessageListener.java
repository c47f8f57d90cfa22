/*
 * Handles an incoming socket message: casts the first argument to JSON, passes it to the activity
 * to be added, then hides the typing indicator so any running dot animation stops. The debug log
 * line does nothing.
 */
package com.alvolor.helpchatter;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

class SocketMessageListener implements Emitter.Listener
{
    final HelpchatterActivity activity;

    SocketMessageListener(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object... args) {

        HelpchatterUtils.getInstance().logDebug("socket onMessage: " + args[0]);

        JSONObject jsonObject = (JSONObject) args[0];

        // Every incoming message goes through addReceivedMessage, and then the list is scrolled.
        activity.addReceivedMessage(jsonObject);

        activity.hideTypingIndicator();
    }
}
