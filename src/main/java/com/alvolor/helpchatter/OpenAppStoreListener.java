/*
 * Opens the configured app store link in an ACTION_VIEW activity from a survey row, and logs
 * instead when the link is empty.
 */
package com.alvolor.helpchatter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class OpenAppStoreListener implements View.OnClickListener {
    final MessageListAdapter.ChatSurveyHolder holder;

    OpenAppStoreListener(MessageListAdapter.ChatSurveyHolder chatSurveyHolder) {
        this.holder = chatSurveyHolder;
    }

    @Override
    public void onClick(View view) {
        String appStoreLink = Helpchatter.getInstance().getAppStoreLink();
        if (appStoreLink.isEmpty()) {
            HelpchatterUtils.getInstance().logInfo("MessageListAdapter", "ChatSurveyHolder: Open app store error! appStoreLink=" + appStoreLink);
            return;
        }
        // Any non-empty string is parsed and passed to startActivity as it stands.
        this.holder.adapter.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink)));
    }
}
