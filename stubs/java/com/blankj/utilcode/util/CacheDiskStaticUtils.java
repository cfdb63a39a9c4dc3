// Stand-in for utilcode's CacheDiskStaticUtils (library not available here): string values kept one file per
// key in <cache dir>/cacheUtils.
package com.blankj.utilcode.util;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CacheDiskStaticUtils {
    private CacheDiskStaticUtils() {
    }

    public static synchronized void put(String key, String value) {
        File file = fileOf(key);
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            file.delete();
        }
    }

    public static synchronized String getString(String key, String defaultValue) {
        File file = fileOf(key);
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : defaultValue;
        } catch (IOException e) {
            return defaultValue;
        }
    }

    /** True when the key is gone afterwards. */
    public static synchronized boolean remove(String key) {
        File file = fileOf(key);
        return !file.exists() || file.delete();
    }

    public static synchronized boolean clear() {
        File[] files = dir().listFiles();
        boolean all = true;
        if (files != null) {
            for (File file : files) all &= file.delete();
        }
        return all;
    }

    private static File dir() {
        return new File(Utils.getApp().getCacheDir(), "cacheUtils");
    }

    private static File fileOf(String key) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(dir(), "cdu_" + String.format("%032x", new BigInteger(1, md5)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
