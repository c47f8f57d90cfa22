/*
 * Acknowledgement for one sent chat message: it casts the server's first reply argument to JSON
 * and hands it to the activity's onSendMessageEnd, together with the message it was created for.
 */
package com.alvolor.helpchatter;

import io.socket.client.Ack;

import org.json.JSONObject;

class MessageAckListener implements Ack
{
    final HelpchatterActivity activity;
    final ChatMessage message;

    MessageAckListener(HelpchatterActivity activity, ChatMessage message){
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void call(Object... args) {

        JSONObject jsonObject = (JSONObject) args[0];

        activity.onSendMessageEnd(message, jsonObject);
    }
}
