/*
 * Connects a WebView file chooser request to PictureSelector. OnShowFileChooserImageCallback and
 * OnShowFileChooserPopupCallback share one Ref.BooleanRef. A choice in the photo popup clears the
 * flag, so the popup's dismiss adds no null answer. A dismiss with the flag still set answers null
 * itself. The video and audio callbacks only pass filePathCallback on to the base result callback.
 */
package com.obvarix.hongshanwater

import android.net.Uri
import android.webkit.ValueCallback
import com.github.dalsavia.fastjetpack.callback.CommonCallback
import com.github.dalsavia.fastjetpack.callback.SimpleXPopupCallback
import com.github.dalsavia.fastjetpack.ui.popup.PhotoSelectPopup
import com.github.dalsavia.fastjetpack.utils.GlideEngine
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.lxj.xpopup.core.BasePopupView
import kotlin.jvm.internal.Ref

/**
 * Answers the page's file chooser with the first picked file, or null when nothing was picked.
 */
open class OnShowFileChooserResultCallback(
    private val filePathCallback: ValueCallback<Array<Uri>>
) : OnResultCallbackListener<LocalMedia> {
    override fun onResult(result: List<LocalMedia>) {
        // Only the first picked item is used, its path parsed as a Uri; an empty list answers
        // null, just like a cancel.
        filePathCallback.onReceiveValue(result.firstOrNull()?.let { arrayOf(Uri.parse(it.path)) })
    }

    override fun onCancel() {
        filePathCallback.onReceiveValue(null)
    }
}

class OnShowFileChooserVideoResultCallback(
    activity: MainActivity,
    filePathCallback: ValueCallback<Array<Uri>>
) : OnShowFileChooserResultCallback(filePathCallback)

class OnShowFileChooserAudioResultCallback(
    activity: MainActivity,
    filePathCallback: ValueCallback<Array<Uri>>
) : OnShowFileChooserResultCallback(filePathCallback)

/**
 * Camera or gallery chosen in the photo popup: the popup's dismiss callback stays silent and the
 * picker answers the page.
 */
class OnShowFileChooserImageCallback(
    private val needCallbackOnDismiss: Ref.BooleanRef,
    private val activity: MainActivity,
    private val filePathCallback: ValueCallback<Array<Uri>>
) : CommonCallback<Int> {
    override fun onCall(value: Int) {
        // Cleared before the picker opens, so the dismiss that follows this choice does not also
        // answer null.
        needCallbackOnDismiss.element = false
        val selector = PictureSelector.create(activity)
        val model = when (value) {
            PhotoSelectPopup.TYPE_CAMERA -> selector.openCamera(PictureMimeType.ofImage())
            PhotoSelectPopup.TYPE_GALLERY -> selector.openGallery(PictureMimeType.ofImage())
                .selectionMode(PictureConfig.SINGLE)
            else -> return filePathCallback.onReceiveValue(null)
        }
        // The picker's result or cancel reaches the page through the base result callback.
        model.loadImageEngine(GlideEngine.createGlideEngine())
            .forResult(OnShowFileChooserResultCallback(filePathCallback))
    }
}

/**
 * The photo popup closed without a choice: the page gets null.
 */
class OnShowFileChooserPopupCallback(
    private val needCallbackOnDismiss: Ref.BooleanRef,
    private val filePathCallback: ValueCallback<Array<Uri>>
) : SimpleXPopupCallback() {
    override fun onDismiss(popupView: BasePopupView) {
        if (needCallbackOnDismiss.element) {
            // Reset before answering, so a second dismiss call gives no second answer.
            needCallbackOnDismiss.element = false
            filePathCallback.onReceiveValue(null)
        }
    }
}
