/* Stand-in for NoHttp's CacheMode (see NoHttp.java). */
package com.yolanda.nohttp.cache;

public enum CacheMode {
    /** Fetch; the cache answers when the server says not modified. */
    DEFAULT,
    /** The cache, or a failure. */
    ONLY_READ_CACHE,
    /** The cache if it holds the key, else fetch and store. */
    IF_NONE_CACHE_REQUEST,
}
