/*
 * Outcome of GarsadexAuth.changePassword: the native success flag plus the native error text read
 * right after it.
 */
package com.garsadex.ssl;

public class ChangePasswordResult {
    public boolean isSuccess;
    public String resultStr;
}
