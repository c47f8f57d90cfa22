/*
 * Stores each successful response body in the client's ipAddress field, replacing any earlier
 * value.
 */
package com.alvolor.helpchatter;

import com.android.volley.Response;

class SaveResponseListener implements Response.Listener<String> {
    final ApiClient client;

    SaveResponseListener(ApiClient apiClient) {
        this.client = apiClient;
    }

    @Override
    public void onResponse(String response) {
        this.client.ipAddress = response;
    }
}
