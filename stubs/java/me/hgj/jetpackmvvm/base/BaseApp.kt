// Stand-in for JetpackMvvm's me.hgj.jetpackmvvm.base.BaseApp and appContext (library not available here): an
// Application holding an app-wide ViewModelStore; its onCreate makes it the appContext.
package me.hgj.jetpackmvvm.base

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

lateinit var appContext: Application
    private set

open class BaseApp : Application(), ViewModelStoreOwner {
    private val mAppViewModelStore = ViewModelStore()

    override fun onCreate() {
        super.onCreate()
        appContext = this
    }

    override fun getViewModelStore(): ViewModelStore = mAppViewModelStore

    fun getAppViewModelProvider(): ViewModelProvider = ViewModelProvider(this)
}
