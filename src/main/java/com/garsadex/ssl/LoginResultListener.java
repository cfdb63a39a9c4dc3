/*
 * Receives the login outcome: failure with an ErrorCode and text, success, or the next auth type
 * with its message.
 */
package com.garsadex.ssl;

import com.garsadex.ssl.common.ErrorCode;

public interface LoginResultListener {

    void onLoginFailed(ErrorCode errorCode, String errorStr);

    void onLoginSuccess();

    void onLoginProcess(int nextAuthType, BaseMessage message);
}
