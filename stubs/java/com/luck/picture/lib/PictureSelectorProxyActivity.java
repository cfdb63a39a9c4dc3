// Stand-in for PictureSelector's picker screens (library not available here): a transparent activity (declared
// in the manifest) that starts the system capture intent (camera) or pick intent (gallery) for the media type,
// and hands the returned Uri to the listener as a LocalMedia; a cancel or an empty answer goes to onCancel.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.Collections;

public class PictureSelectorProxyActivity extends Activity {
    static final String EXTRA_CHOOSE_MODE = "chooseMode";
    static final String EXTRA_CAMERA = "camera";
    static OnResultCallbackListener<LocalMedia> pending;

    private OnResultCallbackListener<LocalMedia> listener;
    private String mimeType;
    private Uri output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = pending;
        pending = null;
        int chooseMode = getIntent().getIntExtra(EXTRA_CHOOSE_MODE, PictureMimeType.ofImage());
        // Any mode other than video or audio picks images only, whereas the library's all-media
        // mode offers images and videos together.
        mimeType = chooseMode == PictureMimeType.ofVideo() ? "video/*"
                : chooseMode == PictureMimeType.ofAudio() ? "audio/*" : "image/*";
        Intent intent;
        if (!getIntent().getBooleanExtra(EXTRA_CAMERA, false)) {
            Uri collection = chooseMode == PictureMimeType.ofVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : chooseMode == PictureMimeType.ofAudio() ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            intent = new Intent(Intent.ACTION_PICK).setDataAndType(collection, mimeType);
        } else if (chooseMode == PictureMimeType.ofVideo()) {
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        } else if (chooseMode == PictureMimeType.ofAudio()) {
            intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        } else {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                output = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            } catch (RuntimeException e) {
                output = null;
            }
            if (output != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, output)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            answer(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = resultCode != RESULT_OK ? null : data != null && data.getData() != null ? data.getData() : output;
        if (uri == null && output != null) getContentResolver().delete(output, null, null);
        answer(uri);
    }

    private void answer(Uri uri) {
        finish();
        if (listener == null) return;
        if (uri == null) {
            listener.onCancel();
        } else {
            listener.onResult(Collections.singletonList(new LocalMedia(uri.toString())));
        }
        listener = null;
    }
}
