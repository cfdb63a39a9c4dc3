/*
 * Centered popup with a gallery button and a camera button. Each button passes its type constant
 * to the registered callback and then dismisses the popup. The callback is read at click time, so
 * it may be set before or after onCreate binds the layout.
 */
package com.github.dalsavia.fastjetpack.ui.popup

import android.content.Context
import androidx.databinding.DataBindingUtil
import com.github.dalsavia.fastjetpack.R
import com.github.dalsavia.fastjetpack.callback.CommonCallback
import com.github.dalsavia.fastjetpack.databinding.PopupPhotoSelectBinding
import com.lxj.xpopup.core.CenterPopupView

class PhotoSelectPopup(context: Context) : CenterPopupView(context) {
    private var binding: PopupPhotoSelectBinding? = null
    private var callback: CommonCallback<Int>? = null

    override fun getImplLayoutId(): Int {
        return R.layout.popup_photo_select
    }

    override fun onCreate() {
        super.onCreate()
        binding = DataBindingUtil.bind(popupImplView)
        binding?.gallery?.setOnClickListener {
            // With no callback set, nothing is reported, but the popup still dismisses.
            callback?.onCall(TYPE_GALLERY)
            dismiss()
        }
        binding?.camera?.setOnClickListener {
            callback?.onCall(TYPE_CAMERA)
            dismiss()
        }
    }

    fun setOnClickCallback(callback: CommonCallback<Int>) {
        this.callback = callback
    }

    companion object {
        /**
         * The values callers compare against: camera is 0, gallery is 1.
         */
        const val TYPE_CAMERA = 0
        const val TYPE_GALLERY = 1
    }
}
