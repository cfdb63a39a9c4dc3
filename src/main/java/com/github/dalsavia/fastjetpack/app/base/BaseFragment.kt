/*
 * Base fragment that copies the title, back flag and action icon into its view model. It owns a
 * loading popup and routes the view model's click LiveData to back navigation and to overridable
 * hooks. It also filters app-wide page results by class name. The hooks default to doing nothing.
 */
package com.github.dalsavia.fastjetpack.app.base

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.github.dalsavia.fastjetpack.R
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import me.hgj.jetpackmvvm.base.fragment.BaseVmDbFragment

abstract class BaseFragment<VM : BaseAppViewModel, DB : ViewDataBinding> : BaseVmDbFragment<VM, DB>() {

    private var loadingPopupView: LoadingPopupView? = null

    open fun onBackPressed(): Boolean {
        return false
    }

    open fun canBack(): Boolean {
        return true
    }

    open fun title(): String {
        return ""
    }

    open fun action(): Int {
        return 0
    }

    override fun initView(savedInstanceState: Bundle?) {
        // This is the same popup as in the activity, and it cannot be closed by touch or back.
        loadingPopupView = XPopup.Builder(context)
            .dismissOnTouchOutside(false)
            .dismissOnBackPressed(false)
            .asLoading()
        // Inside run, canBack() and the other calls resolve to this fragment's methods, while
        // this.canBack refers to the view model field.
        mViewModel.run {
            this.canBack.set(canBack())
            this.title.set(title())
            this.action.set(action())
        }
    }

    override fun lazyLoadData() {}

    override fun createObserver() {
        mViewModel.onBackClickLiveData.observeInFragment(this) {
            // The click is forwarded to the activity's back handling. This fragment's
            // onBackPressed is not called here.
            requireActivity().onBackPressed()
        }

        mViewModel.onTitleClickLiveData.observeInFragment(this) {
            // The layout must contain a TextView with the id titleView.
            onTitleClick(requireView().findViewById(R.id.titleView))
        }

        mViewModel.onActionClickLiveData.observeInFragment(this) {
            // The layout must contain an ImageView with the id actionView.
            onActionClick(requireView().findViewById(R.id.actionView))
        }

        // Only deliver results addressed to this fragment class
        BACK_PAGE_PARAMS_EVENT.eventLiveData.observeInFragment(this) {
            // javaClass is the runtime class, so a result aimed at a parent class's name does not
            // reach subclass instances.
            if (it.target == javaClass.name) onPageResult(it.data)
        }
    }

    override fun showLoading(message: String) {
        loadingPopupView?.run {
            setTitle(message)
            show()
        }
    }

    fun isShowLoading(): Boolean {
        return loadingPopupView?.isShow ?: false
    }

    fun changeLoadingTitle(message: String) {
        loadingPopupView?.setTitle(message)
    }

    fun dismissLoading(delay: Long = 0L, block: () -> Unit) {
        // The block runs only after the delayed dismissal finishes.
        loadingPopupView?.delayDismissWith(delay) {
            block()
        }
    }

    override fun dismissLoading() {
        loadingPopupView?.dismiss()
    }

    open fun onTitleClick(view: TextView) {}
    open fun onActionClick(view: ImageView) {}

    open fun changeTitle(title: String) {
        // Only the view model field changes. Bound views update through data binding.
        mViewModel.title.set(title)
    }

    open fun onPageResult(data: Any) {}
}
