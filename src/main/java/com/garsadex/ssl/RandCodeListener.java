/*
 * Receives the rand code image as a Drawable to show.
 */
package com.garsadex.ssl;

import android.graphics.drawable.Drawable;

public interface RandCodeListener {

    void onShowRandCode(Drawable drawable);
}
