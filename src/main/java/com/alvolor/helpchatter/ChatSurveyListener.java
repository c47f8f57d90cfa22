package com.alvolor.helpchatter;

class ChatSurveyListener implements ApiClient.ApiCallback {
    final ResendClickListener holder;

    ChatSurveyListener(ResendClickListener holder) {
        this.holder = holder;
    }

    @Override
    public void onResult(boolean success, String data) {
        // Only failures are logged, with the survey message and the server data; success needs no
        // handling here.
        if (!success) {
            HelpchatterUtils.getInstance().logInfo("MessageListAdapter", "ChatSurveyHolder: buttonStarListener failed! chatSurvey=" + holder.message.toLogString() + "data=" + data);
        }
    }
}
