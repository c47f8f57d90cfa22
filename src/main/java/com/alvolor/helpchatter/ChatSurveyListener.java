/*
 * API callback tied to one StarRatingClickListener: a failed result is logged together with that
 * listener's message and the response data, while a successful result is ignored.
 */
package com.alvolor.helpchatter;

class ChatSurveyListener implements ApiClient.ApiCallback {
    final StarRatingClickListener listener;

    ChatSurveyListener(StarRatingClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(boolean success, String data) {
        if (!success) {
            HelpchatterUtils.getInstance().logInfo("MessageListAdapter", "ChatSurveyHolder: buttonStarListener failed! chatSurvey=" + listener.message.toLogString() + "data=" + data);
        }
    }
}
