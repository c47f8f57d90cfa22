/*
 * Closes the photo viewer on a tap, after clearing the static pendingMessage slot that the image
 * listeners fill before opening it.
 */
package com.alvolor.helpchatter;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final PhotoViewActivity activity;

    CloseClickListener(PhotoViewActivity photoViewActivity) {
        this.activity = photoViewActivity;
    }

    @Override
    public void onClick(View view) {
        PhotoViewActivity.pendingMessage = null;
        this.activity.finish();
    }
}
