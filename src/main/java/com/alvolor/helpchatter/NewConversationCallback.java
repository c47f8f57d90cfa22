package com.alvolor.helpchatter;

/**
 * Result handler for the rating sent by NewConversationClickListener.
 */
class NewConversationCallback implements ApiClient.ApiCallback {
    final NewConversationClickListener listener;

    NewConversationCallback(NewConversationClickListener newConversationClickListener) {
        this.listener = newConversationClickListener;
    }

    @Override // com.alvolor.helpchatter.ApiClient.ApiCallback
    public void onResult(boolean success, String data) {
        // On failure only a log is written. The survey stays marked answered, because the click
        // listener set that before the request.
        if (!success) {
            HelpchatterUtils.getInstance().logInfo("MessageListAdapter", "ChatSurveyHolder: newConversationButtonListener failed! chatSurvey=" + this.listener.message.getChatSurvey() + "data=" + data);
            return;
        }
        NewConversationClickListener newConversationClickListener = this.listener;
        // The message row is refreshed only after the server accepts.
        newConversationClickListener.holder.activity.onMessageUpdated(newConversationClickListener.message);
    }
}
