package com.github.dalsavia.fastjetpack.app.base

import com.github.dalsavia.fastjetpack.event.BackPageParamsEvent

/**
 * This reads BaseApplication.backPageParamsEvent on first access and reuses that same instance
 * afterwards.
 */
val BACK_PAGE_PARAMS_EVENT: BackPageParamsEvent by lazy { BaseApplication.backPageParamsEvent }
