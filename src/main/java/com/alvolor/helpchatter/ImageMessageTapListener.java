/*
 * Opens the photo viewer for a sent image message, the same way the received-image listener does,
 * but bound to an ImageSentHolder.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

class ImageMessageTapListener implements View.OnClickListener {
    final MessageListAdapter.ImageSentHolder holder;
    final ChatMessage message;

    ImageMessageTapListener(MessageListAdapter.ImageSentHolder imageSentHolder, ChatMessage chatMessage) {
        this.holder = imageSentHolder;
        this.message = chatMessage;
    }

    @Override
    public void onClick(View view) {
        Context context = this.holder.adapter.context;
        Intent intent = new Intent(context, PhotoViewActivity.class);
        // The intent carries no extras, so the viewer finds the image only through this static
        // field.
        PhotoViewActivity.pendingMessage = this.message;
        context.startActivity(intent);
    }
}
