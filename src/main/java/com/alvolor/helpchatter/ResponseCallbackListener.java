/*
 * Passes a successful response body to the optional callback with success true; with no callback,
 * the body is dropped.
 */
package com.alvolor.helpchatter;

import com.android.volley.Response;

class ResponseCallbackListener implements Response.Listener<String> {
    final ApiClient client;
    final ApiClient.ApiCallback callback;

    ResponseCallbackListener(ApiClient apiClient, ApiClient.ApiCallback apiCallback) {
        this.client = apiClient;
        this.callback = apiCallback;
    }

    @Override
    public void onResponse(String response) {
        if (this.callback != null) {
            this.callback.onResult(true, response);
        }
    }
}
