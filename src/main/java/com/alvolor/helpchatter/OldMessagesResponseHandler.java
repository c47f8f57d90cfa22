/*
 * Handles the older-messages reply by inserting each JSON element into the message manager, then
 * redrawing the list and scrolling to the top. Failed, null or empty replies stop after the debug
 * log, and malformed JSON is logged as an error.
 */
package com.alvolor.helpchatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.common.core.util.Logger;

class OldMessagesResponseHandler implements ApiClient.ApiCallback {

    private final HelpchatterActivity activity;
    private final MessageManager repository;

    OldMessagesResponseHandler(HelpchatterActivity activity, MessageManager repository) {
        this.activity = activity;
        this.repository = repository;
    }

    @Override
    public void onResult(boolean isSuccess, String data) {
        try {
            HelpchatterUtils.getInstance().logDebug("downloadOldMessages.onResponse isSuccess=" + isSuccess + ",data=" + data);

            if (!isSuccess || data == null || data.isEmpty()) {
                return;
            }

            JSONArray jsonArray = new JSONArray(data);
            // The loop walks backwards, so for elements [a, b, c] insertMessage receives c, then
            // b, then a.
            for (int i = jsonArray.length() - 1; i >= 0; i--)
            {
                JSONObject messageObj = jsonArray.getJSONObject(i);
                repository.insertMessage(messageObj);
            }

            activity.adapter.notifyDataSetChanged();
            // This scrolls to the first item rather than the end, unlike the newer-messages
            // handler.
            activity.scrollToFirstItem();

        } catch (JSONException e) {
            Logger.error("Helpchatter", "downloadOldMessages.onResponse error = " + e);
            HelpchatterUtils.getInstance().logError("HelpchatterActivity", "downloadOldMessages.onResponse error", e);
        }
    }
}
