/*
 * Handles the app-info reply: a successful, non-empty body is stored on the Helpchatter singleton,
 * while failures and empty bodies are only logged.
 */
package com.alvolor.helpchatter;

import lib.common.core.util.Logger;

class AppInfoResponseHandler implements ApiClient.ApiCallback {

    private final HelpchatterActivity activity;

    AppInfoResponseHandler(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean isSuccess, String data) {
        Logger.debug("Helpchatter", "getAppInfo.onResponse isSuccess=" + isSuccess + ",data=" + data);

        if (isSuccess && data != null && !data.isEmpty()) {
            Helpchatter.getInstance().setAppInfo(data);

            // Newer messages are requested only after the app info has been stored.
            activity.loadNewerMessages();
        }
    }
}
