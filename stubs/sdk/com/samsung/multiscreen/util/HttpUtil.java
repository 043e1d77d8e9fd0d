/*
 * Stand-in replacement for the Samsung multiscreen SDK (com.samsung.multiscreen), written from
 * its callers in this project (SamsungApp, RemoteControl, GamepadControl). Not Samsung's code.
 */
package com.samsung.multiscreen.util;

import android.net.Uri;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;

import java.util.Map;

/** HTTP requests for JSON answers, done by androidasync. */
public class HttpUtil {

    /** Turns the JSON object of an answer (as a map) into the caller's result. */
    public interface ResultCreator<T> {
        T createResult(Map<String, Object> map);
    }

    /** Starts the request; the callback gets the body (see HttpHelper.createHttpCallback). */
    public static void executeJSONRequest(Uri uri, String method, AsyncHttpClient.StringCallback callback) {
        AsyncHttpRequest request = new AsyncHttpRequest(uri, method);
        request.setHeader("Accept", "application/json");
        AsyncHttpClient.getDefaultInstance().executeString(request, callback);
    }
}
