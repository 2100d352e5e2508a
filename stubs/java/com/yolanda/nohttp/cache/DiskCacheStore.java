/*
 * Stand-in for NoHttp's DiskCacheStore (see NoHttp.java): response bodies with their validators,
 * a file per cache key in the app's cache folder.
 */
package com.yolanda.nohttp.cache;

import com.yolanda.nohttp.NoHttp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public enum DiskCacheStore {
    INSTANCE;

    public static class Entry {
        public final String etag;
        public final String lastModified;
        public final byte[] body;

        public Entry(String etag, String lastModified, byte[] body) {
            this.etag = etag;
            this.lastModified = lastModified;
            this.body = body;
        }
    }

    public synchronized Entry get(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            String etag = in.readUTF();
            String lastModified = in.readUTF();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            return new Entry(etag.isEmpty() ? null : etag, lastModified.isEmpty() ? null : lastModified, body);
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void put(String key, Entry entry) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(fileOf(key)))) {
            out.writeUTF(entry.etag == null ? "" : entry.etag);
            out.writeUTF(entry.lastModified == null ? "" : entry.lastModified);
            out.writeInt(entry.body.length);
            out.write(entry.body);
        }
    }

    public synchronized boolean remove(String key) {
        return fileOf(key).delete();
    }

    private File fileOf(String key) {
        File dir = new File(NoHttp.getContext().getCacheDir(), "nohttp");
        dir.mkdirs();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(dir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
