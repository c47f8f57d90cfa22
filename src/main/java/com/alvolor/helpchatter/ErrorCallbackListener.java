/*
 * Handles a failed API request. It always logs the error locally, and it reports the error with
 * the request's reproUrl unless the error text matches a known network error. It then tells the
 * optional caller that the request failed.
 */
package com.alvolor.helpchatter;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import lib.common.core.util.Logger;

class ErrorCallbackListener implements Response.ErrorListener {
    final ApiClient client;
    final String reproUrl;
    final ApiClient.ApiCallback callback;

    ErrorCallbackListener(ApiClient apiClient, String reproUrl, ApiClient.ApiCallback apiCallback) {
        this.client = apiClient;
        this.reproUrl = reproUrl;
        this.callback = apiCallback;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Logger.error("Helpchatter", "Request failed: " + volleyError);
        // Known network errors are not reported
        boolean isKnownError = false;
        // Each entry is a plain substring test against the error's toString, so any entry
        // contained anywhere in that text suppresses the report.
        for (String networkError : this.client.networkErrors) {
            if (volleyError.toString().contains(networkError)) {
                isKnownError = true;
                break;
            }
        }
        if (!isKnownError) {
            HelpchatterUtils.getInstance().logInfo("ServerApiHelper.sendRequest", "reproUrl=" + this.reproUrl + ",error=" + volleyError);
        }
        if (this.callback != null) {
            // The data argument is the error's localized message, which Throwable allows to be
            // null.
            this.callback.onResult(false, volleyError.getLocalizedMessage());
        }
    }
}
