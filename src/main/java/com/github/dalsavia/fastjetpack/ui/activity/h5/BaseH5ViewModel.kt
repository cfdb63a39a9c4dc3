/*
 * Open base view-model that adds a hasNavBar observable flag, false until set, which bindings can
 * watch.
 */
package com.github.dalsavia.fastjetpack.ui.activity.h5

import androidx.databinding.ObservableBoolean

import com.github.dalsavia.fastjetpack.app.base.BaseAppViewModel

open class BaseH5ViewModel : BaseAppViewModel() {
    val hasNavBar = ObservableBoolean(false)
}
