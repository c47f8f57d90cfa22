package com.alvolor.helpchatter;

import android.content.Intent;
import android.view.View;

/**
 * Opens the image picker; its result comes back to onActivityResult as request 1.
 */
class PhotoClickListener implements View.OnClickListener
{
    final HelpchatterActivity activity;

    PhotoClickListener(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 1);
    }
}
