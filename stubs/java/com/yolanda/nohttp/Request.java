/*
 * Stand-in for NoHttp's Request (see NoHttp.java): a URL, the cache key (the URL unless set) and
 * the cache mode, and how the body becomes a result.
 */
package com.yolanda.nohttp;

import com.yolanda.nohttp.cache.CacheMode;

public abstract class Request<T> {

    private final String url;
    private String cacheKey;
    private CacheMode cacheMode = CacheMode.DEFAULT;

    protected Request(String url) {
        this.url = url;
        this.cacheKey = url;
    }

    protected abstract T parse(byte[] body) throws Exception;

    public String getUrl() {
        return url;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }
}
