package com.garsadex.ssl.service.https;

import java.io.File;

/**
 * A file to upload in a multipart POST, with the form field name it goes under.
 */
public class FileInfo {
    private final File mFile;
    /**
     * Form field name; it stays "file" unless setFileBoundary changes it.
     */
    private String mFileBoundary = "file";

    public FileInfo(File file) {
        mFile = file;
    }

    /**
     * Returns this, so calls can be chained.
     */
    public FileInfo setFileBoundary(String fieldName) {
        mFileBoundary = fieldName;
        return this;
    }

    /**
     * [0] file paths, [1] field names, as parallel arrays.
     */
    String[][] toArrays() {
        // Each array holds exactly one entry.
        return new String[][] {{mFile.getAbsolutePath()}, {mFileBoundary}};
    }
}
