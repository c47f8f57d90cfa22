/*
 * Records a star rating on a chat survey: the tapped position becomes the rating, the activity
 * redraws the message at once, and the rating is sent with ChatSurveyListener handling the reply.
 */
package com.alvolor.helpchatter;

import android.view.View;

class StarRatingClickListener implements View.OnClickListener {
    final MessageListAdapter.ChatSurveyHolder holder;
    final ChatMessage message;
    final int position;

    StarRatingClickListener(MessageListAdapter.ChatSurveyHolder chatSurveyHolder, ChatMessage chatMessage, int position) {
        this.holder = chatSurveyHolder;
        this.message = chatMessage;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // Once the survey is answered, further star taps change nothing.
        if (this.message.isSurveyAnswered()) {
            return;
        }
        this.message.setRating(this.position);
        this.holder.activity.onMessageUpdated(this.message);
        ApiClient.getInstance().rateConversation(this.message.getChatSurvey(), this.message.getTimestamp(), new ChatSurveyListener(this));
    }
}
