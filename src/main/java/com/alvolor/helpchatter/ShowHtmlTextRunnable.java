/*
 * Shows HTML text in the activity's typing label, but only while the activity's typing timer
 * exists; when timer is null the post has no effect.
 */
package com.alvolor.helpchatter;

import android.text.Html;
import android.view.View;

class ShowHtmlTextRunnable implements Runnable
{
    final HelpchatterActivity activity;
    final String html;

    ShowHtmlTextRunnable(HelpchatterActivity activity, String html) {
        this.activity = activity;
        this.html = html;
    }

    @Override
    public void run() {
        if (activity.timer != null) {
            activity.typingText.setVisibility(View.VISIBLE);
            activity.typingText.setText(Html.fromHtml(html));
        }
    }
}
