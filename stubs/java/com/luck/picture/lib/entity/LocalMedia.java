// Stand-in for PictureSelector's LocalMedia (library not available here): a picked item, its path a content://
// or file Uri string.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String path;
    private final String mimeType;

    public LocalMedia(String path, String mimeType) {
        this.path = path;
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }
}
