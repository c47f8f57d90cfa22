/*
 * Finishes a new-conversation request: on success it has the survey holder's activity refresh the
 * message, and on failure it logs the survey value and the error data.
 */
package com.alvolor.helpchatter;

class NewConversationCallback implements ApiClient.ApiCallback {
    final NewConversationClickListener listener;

    NewConversationCallback(NewConversationClickListener newConversationClickListener) {
        this.listener = newConversationClickListener;
    }

    @Override
    public void onResult(boolean success, String data) {
        // The click listener marks the message answered before sending, so after a failure the
        // message stays marked answered.
        if (!success) {
            HelpchatterUtils.getInstance().logInfo("MessageListAdapter", "ChatSurveyHolder: newConversationButtonListener failed! chatSurvey=" + this.listener.message.getChatSurvey() + "data=" + data);
            return;
        }
        this.listener.holder.activity.onMessageUpdated(this.listener.message);
    }
}
