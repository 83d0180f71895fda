/*
 * Sends HTTP GET requests through one shared OkHttpClient. getAsyncMethod queues the call and
 * hands the outcome to the caller's Callback. The static get blocks until the response arrives and
 * returns null after an I/O failure instead of throwing.
 */
package com.cloud.updata;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpGet {
    private static HttpGet instance;
    /**
     * Static and not final, so tests can swap in a client with an interceptor; both methods read
     * this field at call time.
     */
    static OkHttpClient client = new OkHttpClient();

    public static HttpGet getInstance() {
        if (instance == null) {
            instance = new HttpGet();
        }
        return instance;
    }

    //异步GET请求
    public void getAsyncMethod(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    //同步GET请求，失败返回null
    public static Response get(String url) {
        try {
            return client.newCall(new Request.Builder().url(url).build()).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
