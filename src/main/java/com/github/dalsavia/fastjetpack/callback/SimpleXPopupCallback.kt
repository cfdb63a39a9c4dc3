/*
 * Gives every XPopupCallback hook shown here an empty body.
 */
package com.github.dalsavia.fastjetpack.callback

import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.interfaces.XPopupCallback

/**
 * Popup callback that does nothing; subclasses override only what they need.
 */
open class SimpleXPopupCallback : XPopupCallback {
    override fun onCreated(popupView: BasePopupView) {}
    override fun beforeShow(popupView: BasePopupView) {}
    override fun onShow(popupView: BasePopupView) {}
    override fun beforeDismiss(popupView: BasePopupView) {}
    override fun onDismiss(popupView: BasePopupView) {}
    /**
     * Returning false does not claim the back press, so the popup's own handling goes ahead.
     */
    override fun onBackPressed(popupView: BasePopupView): Boolean = false
}
