package com.alvolor.helpchatter;

import io.socket.client.Ack;

import org.json.JSONObject;

/**
 * The server's ack of a resent message: the message is confirmed with the ack's timestamp, then
 * the next unsent message is sent.
 */
class RetryAckListener implements Ack
{
    final HelpchatterActivity activity;
    final ChatMessage message;

    RetryAckListener(HelpchatterActivity activity, ChatMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void call(Object... args) {
        activity.onResendMessage(message, (JSONObject) args[0]);
        activity.retryPendingMessage();
    }
}
