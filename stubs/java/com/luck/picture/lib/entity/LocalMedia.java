// Stand-in for PictureSelector's LocalMedia (library not available here): a picked item, its path a content://
// or file Uri string.
package com.luck.picture.lib.entity;

/**
 * Holds only the path; PictureSelector's LocalMedia also carries the mime type, size, width and
 * height.
 */
public class LocalMedia {
    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
