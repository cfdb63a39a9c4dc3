/*
 * Base activity that copies the subclass's title and back-button choice into its view model's
 * observable fields and owns one loading popup for the screen. The loading methods do nothing
 * until initView has built that popup. The popup is destroyed in onDestroy. When keepScreenWakeup
 * is true, the window keeps the screen on.
 */
package com.github.dalsavia.fastjetpack.app.base

import android.os.Bundle
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.databinding.ViewDataBinding
import com.github.dalsavia.fastjetpack.callback.SimpleXPopupCallback
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.impl.LoadingPopupView
import me.hgj.jetpackmvvm.base.activity.BaseVmDbActivity

abstract class BaseAppActivity<VM : BaseAppViewModel, DB : ViewDataBinding> : BaseVmDbActivity<VM, DB>() {

    private var loadingPopupView: LoadingPopupView? = null

    open fun title(): String {
        return ""
    }

    open fun canBack(): Boolean {
        return true
    }

    open fun keepScreenWakeup(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flag is added before super.onCreate, so it is already set when the base class
        // handles creation.
        if (keepScreenWakeup()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        super.onCreate(savedInstanceState)
    }

    override fun initView(savedInstanceState: Bundle?) {
        mViewModel.title.set(title())
        mViewModel.canBack.set(canBack())

        // Touching outside or pressing back cannot close this popup, so only the dismiss methods
        // close it.
        loadingPopupView = XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .dismissOnBackPressed(false)
            .asLoading()
    }

    override fun showLoading(message: String) {
        // The popup reference is null before initView, so earlier calls are skipped.
        loadingPopupView?.run {
            setTitle(message)
            show()
        }
    }

    fun isShowLoading(): Boolean {
        // Returns false when no popup has been built yet.
        return loadingPopupView?.isShow ?: false
    }

    fun changeLoadingTitle(message: String) {
        loadingPopupView?.setTitle(message)
    }

    fun dismissLoading(delay: Long = 0L, block: () -> Unit) {
        // The block runs only after the delayed dismissal finishes. With no popup, the block never
        // runs.
        loadingPopupView?.delayDismissWith(delay) {
            block()
        }
    }

    override fun dismissLoading() {
        loadingPopupView?.dismiss()
    }

    fun showCustomPopup(customPopup: BasePopupView, xPopupCallback: SimpleXPopupCallback? = null) {
        // Each call uses a new builder. The callback is attached only when one is passed.
        XPopup.Builder(this).also {
            if (xPopupCallback != null) it.setPopupCallback(xPopupCallback)
        }.asCustom(customPopup).show()
    }

    fun getColorById(color: Int): Int {
        return ContextCompat.getColor(this, color)
    }

    override fun createObserver() {}

    override fun onDestroy() {
        loadingPopupView?.destroy()
        super.onDestroy()
    }
}
