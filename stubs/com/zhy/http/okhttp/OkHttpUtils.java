/*
 * Stand-in for the okhttputils library, which no registry serves: the few members that
 * VersionManager calls, built on okhttp3. The call runs off the main thread; the callbacks
 * run on the main thread.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static GetBuilder get() {
        return new GetBuilder();
    }

    /**
     * In okhttputils, post() takes no argument and returns a POST request builder. Here it only
     * queues the runnable on the main looper.
     */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class GetBuilder {
        private String url;
        private Object tag;

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public GetBuilder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(url).tag(tag).build());
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public <T> void execute(final Callback<T> callback) {
            // Always 0 here, whereas okhttputils takes the id from the request builder's id().
            final int id = 0;
            CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    fail(call, e);
                }

                @Override
                public void onResponse(final Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                        final T result = callback.parseNetworkResponse(response, id);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(result, id);
                            }
                        });
                    } catch (final Exception e) {
                        fail(call, e);
                    } finally {
                        response.close();
                    }
                }

                private void fail(final Call call, final Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(call, e, id);
                        }
                    });
                }
            });
        }
    }
}
