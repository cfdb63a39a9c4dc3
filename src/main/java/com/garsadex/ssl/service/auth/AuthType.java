/*
 * Lists the authentication kinds, each tied to the int code exchanged with native code through
 * intValue and valueOf(int). Most codes are single bits, such as 1 << 3 = 8 for SMS, while TWFID
 * uses 100.
 */
package com.garsadex.ssl.service.auth;

 /**
 *
 * 认证类型枚举。
 *
 */
public enum AuthType {
    /** 不指定具体认证类型，无效 */
    AUTH_TYPE_NONE(0),
    /** 本地密码认证 */
    AUTH_TYPE_LOCAL_PASS(1),
    /** 证书认证 */
    AUTH_TYPE_CERT(1 << 1),
    /** 短信认证 */
    AUTH_TYPE_SMS(1 << 3),
    /** 硬件特征码认证 */
    AUTH_TYPE_HID(1 << 4),
    /** 令牌认证 */
    AUTH_TYPE_TOKEN(1 << 5),
    /** EMM认证 */
    AUTH_TYPE_EMM(1 << 9),
    /** Ticket登录 */
    AUTH_TYPE_TICKET(1 << 11),
    /** TWFID登录 */
    AUTH_TYPE_TWFID(100);


    /**
     * Set only by the constructor, so each constant keeps the code given in its declaration.
     */
    private int mValue = 0;

    public int intValue() {
        return mValue;
    }

    /**
     * 枚举的值转换为枚举类型
     * @param value 枚举值
     * @return 枚举类型
     */
    public static AuthType valueOf(int value) {
        // Inverse of intValue: each declared code maps back to its constant, for example 512 gives
        // AUTH_TYPE_EMM.
        switch (value) {
            case 0:return AUTH_TYPE_NONE;
            case 1:return AUTH_TYPE_LOCAL_PASS;
            case 2:return AUTH_TYPE_CERT;
            case 8:return AUTH_TYPE_SMS;
            case 16:return AUTH_TYPE_HID;
            case 32:return AUTH_TYPE_TOKEN;
            case 100:return AUTH_TYPE_TWFID;
            case 512:return AUTH_TYPE_EMM;
            case 2048:return AUTH_TYPE_TICKET;
        }
        // Codes with no constant, such as 4 or 64, throw here rather than returning null.
        throw new IllegalArgumentException("AuthType valueOf failed, invalid value = "+value);
    }

    private AuthType(int methodID) {
        this.mValue = methodID;
    }
}
