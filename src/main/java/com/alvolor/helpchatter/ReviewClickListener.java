/*
 * Opens the link Helpchatter holds through the holder's adapter context when the review button is
 * tapped; the row's message is used only in the failure log.
 */
package com.alvolor.helpchatter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * The review button of an ask-rating row opens the app store link.
 */
class ReviewClickListener implements View.OnClickListener {
    final MessageListAdapter.AskRatingHolder holder;
    final ChatMessage message;

    ReviewClickListener(MessageListAdapter.AskRatingHolder askRatingHolder, ChatMessage chatMessage) {
        this.holder = askRatingHolder;
        this.message = chatMessage;
    }

    @Override
    public void onClick(View view) {
        String appStoreLink = Helpchatter.getInstance().getAppStoreLink();
        // An empty link logs and returns, so no view intent is started.
        if (appStoreLink.isEmpty()) {
            HelpchatterUtils.getInstance().logInfo("MessageListAdapter", "AskRatingHolder: Open app store error! askRating=" + message.toLogString());
            return;
        }
        // ACTION_VIEW lets the system choose the app for the URI.
        holder.adapter.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink)));
    }
}
