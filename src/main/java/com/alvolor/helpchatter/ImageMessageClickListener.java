/*
 * Opens the full-screen photo viewer for a received image message. The message is passed through
 * the static PhotoViewActivity.pendingMessage field rather than through the intent.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

class ImageMessageClickListener implements View.OnClickListener {
    final MessageListAdapter.ImageReceivedHolder holder;
    final ChatMessage message;

    ImageMessageClickListener(MessageListAdapter.ImageReceivedHolder imageReceivedHolder, ChatMessage chatMessage) {
        this.holder = imageReceivedHolder;
        this.message = chatMessage;
    }

    @Override
    public void onClick(View view) {
        Context context = this.holder.adapter.context;
        Intent intent = new Intent(context, PhotoViewActivity.class);
        // Must be set before startActivity, because the viewer reads this field in its onCreate.
        PhotoViewActivity.pendingMessage = this.message;
        context.startActivity(intent);
    }
}
