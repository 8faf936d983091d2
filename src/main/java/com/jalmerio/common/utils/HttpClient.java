/*
 * Sends form-encoded POST requests asynchronously through one OkHttpClient, held by a lazily
 * created singleton. post turns the map into a form body and enqueues the call. It then hands
 * either the IOException or the Response to MyCallback on OkHttp's callback thread, not the main
 * thread.
 */
package com.jalmerio.common.utils;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * okhttp3的网络请求
 */
public class HttpClient {
    private static HttpClient instance;
    private final OkHttpClient client = new OkHttpClient();

    private HttpClient() {
    }

    /**
     * The context argument is never used; synchronized keeps two threads that race here from
     * creating two instances.
     */
    public static synchronized HttpClient getInstance(Context context) {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * 以表单POST参数，结果回调给callback
     */
    public void post(String url, Map<String, String> params, final MyCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.add(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.failed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The finally closes the response even when success throws, so the callback must
                // read everything it needs from the body before returning.
                try {
                    callback.success(response);
                } finally {
                    response.close();
                }
            }
        });
    }

    public interface MyCallback {
        void success(Response response) throws IOException;

        void failed(IOException e);
    }
}
