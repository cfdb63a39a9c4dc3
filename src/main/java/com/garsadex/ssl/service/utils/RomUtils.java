/*
 * True when the device maker reports HUAWEI or HONOR, in any letter case.
 */
package com.garsadex.ssl.service.utils;

import android.os.Build;

public class RomUtils {

    public static boolean checkIsHuaweiRom() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
