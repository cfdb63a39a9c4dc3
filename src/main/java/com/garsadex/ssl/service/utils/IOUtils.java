package com.garsadex.ssl.service.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * A null closeable is ignored. Only IOException is swallowed; runtime exceptions still
     * propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // closing errors are of no use to the caller
        }
    }
}
