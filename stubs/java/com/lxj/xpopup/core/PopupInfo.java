// Stand-in for XPopup's PopupInfo (library not available here): the options a Builder gives a popup.
package com.lxj.xpopup.core;

import com.lxj.xpopup.interfaces.XPopupCallback;

public class PopupInfo {
    public boolean isDismissOnTouchOutside = true;
    public boolean isDismissOnBackPressed = true;
    public XPopupCallback xPopupCallback;
}
