/*
 * Handles the newer-messages reply. Each JSON array element is appended to the message manager in
 * array order, and a welcome message is added if none exist. The activity then redraws, scrolls to
 * the bottom, retries a pending send and hides its progress bar. Malformed JSON is logged and
 * skips every UI step.
 */
package com.alvolor.helpchatter;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.common.core.util.Logger;

class NewMessagesResponseHandler implements ApiClient.ApiCallback {

    private final HelpchatterActivity activity;
    private final MessageManager repository;

    NewMessagesResponseHandler(HelpchatterActivity activity, MessageManager repository) {
        this.activity = activity;
        this.repository = repository;
    }

    @Override
    public void onResult(boolean isSuccess, String data) {
        try {
            HelpchatterUtils.getInstance().logDebug("downloadNewMessages.onResponse isSuccess=" + isSuccess + ",data=" + data);

            // Unlike the older-messages handler, an empty string passes this check and then fails
            // parsing, which the catch reports.
            if (!isSuccess || data == null) {
                return;
            }

            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject messageObj = jsonArray.getJSONObject(i);
                repository.addDownloadedMessage(messageObj);
            }

            // This is checked after the loop, so an empty array with nothing stored still shows
            // the welcome message.
            if (repository.getMessageCount() == 0)
                repository.addWelcomeMessage();

            activity.adapter.notifyDataSetChanged();
            activity.scrollToLastItem();  // scroll to the last message item on load
            activity.retryPendingMessage();

            if (activity.progressBar != null) {
                activity.progressBar.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            Logger.error("Helpchatter", "downloadNewMessages.onResponse error = " + e);
            HelpchatterUtils.getInstance().logError("HelpchatterActivity", "downloadNewMessages.onResponse error", e);
        }
    }
}
