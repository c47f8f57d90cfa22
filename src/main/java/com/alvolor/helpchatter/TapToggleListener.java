/*
 * Flips the photo viewer's controlsVisible flag on each image tap, shows or hides the close button
 * to match, and reapplies the hidden system UI.
 */
package com.alvolor.helpchatter;

import android.view.View;

import com.github.chrisbanes.photoview.OnViewTapListener;

class TapToggleListener implements OnViewTapListener {
    final PhotoViewActivity activity;

    TapToggleListener(PhotoViewActivity photoViewActivity) {
        this.activity = photoViewActivity;
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        this.activity.controlsVisible = !this.activity.controlsVisible;
        this.activity.closeButton.setVisibility(this.activity.controlsVisible ? View.VISIBLE : View.GONE);
        this.activity.hideSystemUi();
    }
}
