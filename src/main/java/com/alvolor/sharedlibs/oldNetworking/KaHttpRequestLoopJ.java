/*
 * Sends form POSTs and reports each outcome to a handler on the main looper. When encoded is set,
 * the address comes from the ka.server system property instead of url. If that address is missing,
 * a failure is posted rather than a request sent. userData is passed through unchanged to the
 * handler.
 */
package com.alvolor.sharedlibs.oldNetworking;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import cz.msebera.android.httpclient.Header;

/**
 * Form POST requests over LoopJ's async HTTP client. The handler always runs on the main looper.
 */
public class KaHttpRequestLoopJ {
    /**
     * The system property naming the Ka server's address. A URL marked encoded is not decoded: the
     * request goes to this address, and without it the request fails.
     */
    public static final String KA_SERVER_PROPERTY = "ka.server";

    public interface KaHttpRequestStringResponseHandler {
        void onHttpRequestComplete(boolean success, int statusCode, String response, Object userData);
    }

    /**
     * Created on the first request that has an address, then shared by every later request.
     */
    private static AsyncHttpClient client = null;

    public static void post(String url, boolean encoded, HashMap<String, String> params,
                            KaHttpRequestStringResponseHandler handler) {
        // userData is null for this form.
        post(url, encoded, params, null, handler);
    }

    public static void post(String url, boolean encoded, HashMap<String, String> params, final Object userData,
                            final KaHttpRequestStringResponseHandler handler) {
        String address = encoded ? System.getProperty(KA_SERVER_PROPERTY) : url;
        if (address == null) {
            // The failure is posted rather than called here, so the handler runs after post
            // returns, just as it does for a sent request.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Status 0 with a null response marks a request that was never sent.
                    handler.onHttpRequestComplete(false, 0, null, userData);
                }
            });
            return;
        }

        if (client == null) {
            client = new AsyncHttpClient();
        }
        // Passing the main looper makes LoopJ deliver onSuccess and onFailure on the main thread;
        // params go out as form fields.
        client.post(address, new RequestParams(params), new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                handler.onHttpRequestComplete(true, statusCode, text(responseBody), userData);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                handler.onHttpRequestComplete(false, statusCode, text(responseBody), userData);
            }
        });
    }

    /**
     * A null body gives a null response; otherwise the bytes are decoded as UTF-8.
     */
    private static String text(byte[] body) {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }
}
