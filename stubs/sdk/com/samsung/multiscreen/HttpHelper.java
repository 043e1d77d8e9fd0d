/*
 * Stand-in replacement for the Samsung multiscreen SDK (com.samsung.multiscreen), written from
 * its callers in this project (SamsungApp, RemoteControl, GamepadControl). Not Samsung's code.
 */
package com.samsung.multiscreen;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.samsung.multiscreen.util.HttpUtil;
import com.samsung.multiscreen.util.RunUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Glue between androidasync's HTTP answers and the SDK's Result callbacks; JSON helpers. */
public class HttpHelper {

    /**
     * A callback for HttpUtil.executeJSONRequest: a 200 answer holding a JSON object is turned
     * into the result by the creator; a failed request, another status or a body that is no JSON
     * object reports an Error. The result is delivered on the main thread.
     */
    public static <T> AsyncHttpClient.StringCallback createHttpCallback(final HttpUtil.ResultCreator<T> creator,
                                                                        final Result<T> result) {
        return new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, String body) {
                Error error = null;
                T value = null;
                if (e != null) {
                    error = Error.create(e.toString());
                } else if (response == null || response.code() != 200) {
                    error = Error.create((response == null) ? "No answer" : "HTTP " + response.code() + " " + response.message());
                } else {
                    try {
                        value = creator.createResult(parseObject(body));
                    } catch (Exception e1) {
                        error = Error.create("Bad answer: " + e1);
                    }
                }
                final Error finalError = error;
                final T finalValue = value;
                if (result == null) return;
                RunUtil.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError != null) result.onError(finalError);
                        else result.onSuccess(finalValue);
                    }
                });
            }
        };
    }

    /** Parses a JSON object into plain Java values (Map, List, String, Number, Boolean, null). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) throws JSONException {
        return (Map<String, Object>) toJava(new JSONObject(text));
    }

    static Object toJava(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        }
        return json;
    }
}
