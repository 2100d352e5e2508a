/*
 * Stand-in for the NoHttp 1.0.x HTTP library, which no registry here serves: a small working
 * replacement written from the more-game module's calls, with only the members it uses. Real HTTP
 * through HttpURLConnection, a disk cache in the app's cache folder, downloads to files; listeners
 * are called on the main looper.
 */
package com.yolanda.nohttp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.yolanda.nohttp.cache.CacheMode;
import com.yolanda.nohttp.cache.DiskCacheStore;
import com.yolanda.nohttp.download.DownloadQueue;
import com.yolanda.nohttp.download.DownloadRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NoHttp {

    private static final int TIMEOUT_MILLIS = 10000;

    private static Context context;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Hands NoHttp the application context, whose cache folder holds the disk cache. */
    public static void initialize(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static RequestQueue newRequestQueue(int threadPoolSize) {
        return new RequestQueue(newExecutor(threadPoolSize));
    }

    public static DownloadQueue newDownloadQueue(int threadPoolSize) {
        return new DownloadQueue(newExecutor(threadPoolSize));
    }

    public static Request<String> createStringRequest(String url) {
        return new Request<String>(url) {
            @Override
            protected String parse(byte[] body) {
                return new String(body, StandardCharsets.UTF_8);
            }
        };
    }

    public static Request<Bitmap> createImageRequest(String url) {
        return new Request<Bitmap>(url) {
            @Override
            protected Bitmap parse(byte[] body) throws IOException {
                Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                if (bitmap == null) {
                    throw new IOException("not an image: " + getUrl());
                }
                return bitmap;
            }
        };
    }

    public static DownloadRequest createDownloadRequest(String url, String fileFolder, String fileName,
                                                        boolean isRange, boolean deleteOld) {
        return new DownloadRequest(url, fileFolder, fileName, isRange, deleteOld);
    }

    /** Runs the request on the calling thread. */
    public static <T> Response<T> startRequestSync(Request<T> request) {
        long start = System.currentTimeMillis();
        int responseCode = 0;
        String key = request.getCacheKey();
        DiskCacheStore.Entry cached = DiskCacheStore.INSTANCE.get(key);
        try {
            CacheMode mode = request.getCacheMode();
            if (mode == CacheMode.ONLY_READ_CACHE || (mode == CacheMode.IF_NONE_CACHE_REQUEST && cached != null)) {
                if (cached == null) {
                    throw new IOException("nothing cached for " + key);
                }
                return new Response<T>(request.parse(cached.body), true, null, 0, System.currentTimeMillis() - start);
            }
            HttpURLConnection connection = openConnection(request.getUrl());
            if (mode == CacheMode.DEFAULT && cached != null) {
                if (cached.etag != null) {
                    connection.setRequestProperty("If-None-Match", cached.etag);
                }
                if (cached.lastModified != null) {
                    connection.setRequestProperty("If-Modified-Since", cached.lastModified);
                }
            }
            try {
                responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
                    return new Response<T>(request.parse(cached.body), true, null, responseCode,
                        System.currentTimeMillis() - start);
                }
                if (responseCode >= 400) {
                    throw new IOException("HTTP " + responseCode + ": " + request.getUrl());
                }
                byte[] body = readAll(connection.getInputStream());
                T result = request.parse(body);
                DiskCacheStore.INSTANCE.put(key, new DiskCacheStore.Entry(connection.getHeaderField("ETag"),
                    connection.getHeaderField("Last-Modified"), body));
                return new Response<T>(result, false, null, responseCode, System.currentTimeMillis() - start);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return new Response<T>(null, false, e, responseCode, System.currentTimeMillis() - start);
        }
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setUseCaches(false);
        return connection;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Listeners touch views, so they run on the main looper. */
    public static void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static ExecutorService newExecutor(int threadPoolSize) {
        return Executors.newFixedThreadPool(threadPoolSize, runnable -> {
            Thread thread = new Thread(runnable, "nohttp");
            thread.setDaemon(true);
            return thread;
        });
    }
}
