package com.github.dalsavia.fastjetpack.app.base

import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import com.kunminx.architecture.ui.callback.UnPeekLiveData
import me.hgj.jetpackmvvm.base.appContext
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

/**
 * Shared title bar state that data binding reads. The *ClickLiveData fields carry click events to
 * the owning fragment.
 */
open class BaseAppViewModel : BaseViewModel() {

    val title: ObservableField<String> = ObservableField("")

    val canBack: ObservableBoolean = ObservableBoolean(true)

    /**
     * 0 is the default that BaseFragment.action() returns when no action is set.
     */
    val action: ObservableInt = ObservableInt(0)

    val onBackClickLiveData = UnPeekLiveData<Boolean>()

    val onTitleClickLiveData = UnPeekLiveData<Boolean>()

    val onActionClickLiveData = UnPeekLiveData<Boolean>()

    /**
     * Each click posts true again, so observers fire on every click, not just on a change of
     * value; a view rebuilt later does not get an earlier click again.
     */
    fun onBackClick() {
        onBackClickLiveData.value = true
    }

    fun onTitleClick() {
        onTitleClickLiveData.value = true
    }

    fun onActionClick() {
        onActionClickLiveData.value = true
    }

    fun getString(id: Int): String {
        return appContext.getString(id)
    }
}
