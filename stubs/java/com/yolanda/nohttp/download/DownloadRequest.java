/*
 * Stand-in for NoHttp's DownloadRequest (see NoHttp.java): where a download goes, whether it
 * resumes a partial file ("<fileName>.nohttp"), and its cancel flag.
 */
package com.yolanda.nohttp.download;

import java.io.File;

public class DownloadRequest {

    static final String TEMP_SUFFIX = ".nohttp";

    final String url;
    final boolean isRange;
    final boolean deleteOld;
    private final String fileDir;
    private final String fileName;
    volatile boolean canceled;

    public DownloadRequest(String url, String fileDir, String fileName, boolean isRange, boolean deleteOld) {
        this.url = url;
        this.fileDir = fileDir;
        this.fileName = fileName;
        this.isRange = isRange;
        this.deleteOld = deleteOld;
    }

    /** @return 0 nothing on disk, 1 a partial file, 2 a finished file */
    public int checkBeforeStatus() {
        if (new File(fileDir, fileName).exists()) {
            return 2;
        }
        return new File(fileDir, fileName + TEMP_SUFFIX).exists() ? 1 : 0;
    }

    public String getFileDir() {
        return fileDir;
    }

    public String getFileName() {
        return fileName;
    }

    public void cancel(boolean cancel) {
        canceled = cancel;
    }
}
