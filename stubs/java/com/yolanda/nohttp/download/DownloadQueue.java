/*
 * Stand-in for NoHttp's DownloadQueue (see NoHttp.java): downloads to "<fileName>.nohttp" on its
 * threads, resuming with a Range header, and renames the file when it is complete.
 */
package com.yolanda.nohttp.download;

import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.NoHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class DownloadQueue {

    private final ExecutorService executor;
    private final Set<DownloadRequest> queued = new HashSet<DownloadRequest>();

    public DownloadQueue(ExecutorService executor) {
        this.executor = executor;
    }

    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        request.canceled = false;
        synchronized (queued) {
            queued.add(request);
        }
        executor.execute(() -> {
            try {
                download(what, request, listener);
            } catch (final Exception e) {
                NoHttp.postToMain(() -> listener.onDownloadError(what, e));
            } finally {
                synchronized (queued) {
                    queued.remove(request);
                }
            }
        });
    }

    public void cancelAll() {
        synchronized (queued) {
            for (DownloadRequest request : queued) {
                request.cancel(true);
            }
        }
    }

    private void download(final int what, DownloadRequest request, final DownloadListener listener) throws IOException {
        File dir = new File(request.getFileDir());
        dir.mkdirs();
        final File target = new File(dir, request.getFileName());
        File temp = new File(dir, request.getFileName() + DownloadRequest.TEMP_SUFFIX);
        if (target.exists()) {
            if (!request.deleteOld) {
                NoHttp.postToMain(() -> listener.onFinish(what, target.getAbsolutePath()));
                return;
            }
            target.delete();
        }
        if (!request.isRange) {
            temp.delete();
        }
        long rangeSize = temp.length();
        HttpURLConnection connection = NoHttp.openConnection(request.url);
        try {
            if (rangeSize > 0) {
                connection.setRequestProperty("Range", "bytes=" + rangeSize + "-");
            }
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + ": " + request.url);
            }
            final boolean isResume = responseCode == HttpURLConnection.HTTP_PARTIAL;
            final long done0 = isResume ? rangeSize : 0;
            long length = connection.getContentLengthLong();
            final long allCount = length < 0 ? -1 : done0 + length;
            final Headers headers = new Headers(connection.getHeaderFields());
            NoHttp.postToMain(() -> listener.onStart(what, isResume, done0, headers, allCount));

            long done = done0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp, isResume)) {
                byte[] buffer = new byte[8192];
                int n;
                while (!request.canceled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    final int percent = allCount > 0 ? (int) (done * 100 / allCount) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        NoHttp.postToMain(() -> listener.onProgress(what, percent, allCount));
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        if (request.canceled) {
            NoHttp.postToMain(() -> listener.onCancel(what));
        } else if (!temp.renameTo(target)) {
            throw new IOException("cannot rename " + temp);
        } else {
            NoHttp.postToMain(() -> listener.onFinish(what, target.getAbsolutePath()));
        }
    }
}
