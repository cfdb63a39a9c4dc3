// Stand-in for PictureSelector's PictureConfig (library not available here).
package com.luck.picture.lib.config;

public final class PictureConfig {
    public static final int SINGLE = 1;

    private PictureConfig() {
    }
}
