/*
 * Stand-in for NoHttp's Response (see NoHttp.java): the result, or the exception that ended the
 * request, and whether the result came from the cache.
 */
package com.yolanda.nohttp;

public class Response<T> {

    private final T result;
    private final boolean fromCache;
    private final Exception exception;
    private final int responseCode;
    private final long networkMillis;

    Response(T result, boolean fromCache, Exception exception, int responseCode, long networkMillis) {
        this.result = result;
        this.fromCache = fromCache;
        this.exception = exception;
        this.responseCode = responseCode;
        this.networkMillis = networkMillis;
    }

    public boolean isSucceed() {
        return exception == null;
    }

    public T get() {
        return result;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public Exception getException() {
        return exception;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public long getNetworkMillis() {
        return networkMillis;
    }
}
