// Stand-in for JetpackMvvm's me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel (library not available here): the
// ViewModel the base activity/fragment create.
package me.hgj.jetpackmvvm.base.viewmodel

import androidx.lifecycle.ViewModel

/**
 * Has no loadingChange events, unlike JetpackMvvm's, which offers showDialog and dismissDialog.
 */
open class BaseViewModel : ViewModel()
