// Stand-in for XPopup's XPopupCallback (library not available here): the popup's life-cycle notices.
package com.lxj.xpopup.interfaces;

import com.lxj.xpopup.core.BasePopupView;

public interface XPopupCallback {
    void onCreated(BasePopupView popupView);

    void beforeShow(BasePopupView popupView);

    void onShow(BasePopupView popupView);

    void beforeDismiss(BasePopupView popupView);

    void onDismiss(BasePopupView popupView);

    /** Return true to keep the popup open on the back key. */
    boolean onBackPressed(BasePopupView popupView);
}
