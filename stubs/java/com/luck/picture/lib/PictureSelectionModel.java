// Stand-in for PictureSelector's PictureSelectionModel (library not available here): forResult opens the
// system capture or pick screen through PictureSelectorProxyActivity and hands its answer to the listener.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

public final class PictureSelectionModel {
    private final Activity activity;
    private final int chooseMode;
    private final boolean camera;

    PictureSelectionModel(Activity activity, int chooseMode, boolean camera) {
        this.activity = activity;
        this.chooseMode = chooseMode;
        this.camera = camera;
    }

    /** The system screens draw their own thumbnails, so the engine is not needed here. */
    public PictureSelectionModel loadImageEngine(ImageEngine engine) {
        return this;
    }

    /** The system pick screen returns a single item. */
    public PictureSelectionModel selectionMode(int selectionMode) {
        return this;
    }

    public void forResult(OnResultCallbackListener<LocalMedia> listener) {
        PictureSelectorProxyActivity.pending = listener;
        activity.startActivity(new Intent(activity, PictureSelectorProxyActivity.class)
                .putExtra(PictureSelectorProxyActivity.EXTRA_CHOOSE_MODE, chooseMode)
                .putExtra(PictureSelectorProxyActivity.EXTRA_CAMERA, camera));
    }
}
