/*
 * Application base that finishes base setup first, then fetches the app-scoped BackPageParamsEvent
 * into a companion field. It then starts crash reporting with the subclass's app id.
 */
package com.github.dalsavia.fastjetpack.app.base

import com.github.dalsavia.fastjetpack.event.BackPageParamsEvent
import com.tencent.bugly.crashreport.CrashReport
import me.hgj.jetpackmvvm.base.BaseApp

/**
 * Reading this before onCreate has set the lateinit field throws. After the first read, the value
 * is cached.
 */
val BACK_PAGE_PARAMS_EVENT: BackPageParamsEvent by lazy { BaseApplication.backPageParamsEvent }

abstract class BaseApplication : BaseApp() {

    /**
     * The crash-report app id of the app.
     */
    abstract fun buglyAppid(): String

    override fun onCreate() {
        super.onCreate()
        backPageParamsEvent = getAppViewModelProvider().get(BackPageParamsEvent::class.java)
        CrashReport.initCrashReport(this, buglyAppid(), false)
    }

    companion object {
        lateinit var backPageParamsEvent: BackPageParamsEvent
    }
}
