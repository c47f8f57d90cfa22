/*
 * Handles the new-conversation button on a chat survey by marking the message answered and sending
 * its survey value and timestamp; NewConversationCallback handles the reply.
 */
package com.alvolor.helpchatter;

import android.view.View;

class NewConversationClickListener implements View.OnClickListener {
    final MessageListAdapter.ChatSurveyHolder holder;
    final ChatMessage message;

    NewConversationClickListener(MessageListAdapter.ChatSurveyHolder chatSurveyHolder, ChatMessage chatMessage) {
        this.holder = chatSurveyHolder;
        this.message = chatMessage;
    }

    @Override
    public void onClick(View view) {
        if (this.message.isSurveyAnswered()) {
            return;
        }
        // Marked before the request, so further taps return early while it is in flight.
        this.message.markSurveyAnswered();
        ApiClient.getInstance().rateConversation(this.message.getChatSurvey(), this.message.getTimestamp(), new NewConversationCallback(this));
    }
}
