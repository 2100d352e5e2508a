/*
 * Stand-in for NoHttp's RequestQueue (see NoHttp.java): runs requests on its threads and answers
 * the listener on the main looper.
 */
package com.yolanda.nohttp;

import java.util.concurrent.ExecutorService;

public class RequestQueue {

    private final ExecutorService executor;

    RequestQueue(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        NoHttp.postToMain(() -> listener.onStart(what));
        executor.execute(() -> {
            final Response<T> response = NoHttp.startRequestSync(request);
            NoHttp.postToMain(() -> {
                if (response.isSucceed()) {
                    listener.onSucceed(what, response);
                } else {
                    // The tag argument is always null in this stub, whose Request keeps no tag;
                    // NoHttp passes the tag set on the request.
                    listener.onFailed(what, request.getUrl(), null, response.getException(),
                        response.getResponseCode(), response.getNetworkMillis());
                }
                listener.onFinish(what);
            });
        });
    }
}
