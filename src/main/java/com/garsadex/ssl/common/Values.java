/*
 * Holds two fixed text tables, one Chinese and one English, and the volatile field strings points
 * at the active one. initStringsLanguage switches the pointer. SFError reads error texts through
 * it.
 */
package com.garsadex.ssl.common;

/**
 * Texts of the SDK in the current language ("zh_CN", the default, or "en_US").
 */
public class Values {

    public static final class Strings {
        public final String AUTH_TICKET_FAILED;
        public final String FORCE_CHANGE_PASSWORD_ERROR;
        public final String CHANGE_PASSWORD_ILLEGAL;
        public final String CHANGE_PASSWORD_VALUE_EMPTY;
        public final String CHANGE_PASSWORD_NEW_PASSWORD_SAME_AS_OLD;
        /**
         * Indexed by ErrorCode ordinal, so the texts must follow ErrorCode's declaration order,
         * and every ErrorCode constant needs a text in both tables or the lookup fails with an
         * index out of range.
         */
        private final String[] mErrorDesc;

        /**
         * errorDesc holds one text per ErrorCode, in declaration order.
         */
        Strings(String ticketFailed, String forceChange, String changeIllegal, String changeEmpty,
                String changeSame, String... errorDesc) {
            AUTH_TICKET_FAILED = ticketFailed;
            FORCE_CHANGE_PASSWORD_ERROR = forceChange;
            CHANGE_PASSWORD_ILLEGAL = changeIllegal;
            CHANGE_PASSWORD_VALUE_EMPTY = changeEmpty;
            CHANGE_PASSWORD_NEW_PASSWORD_SAME_AS_OLD = changeSame;
            mErrorDesc = errorDesc;
        }

        String errorDesc(ErrorCode errorCode) {
            // A null code gets the SF_ERROR_OTHER_ERROR text; that constant has ordinal 7, the
            // eighth error text, which in EN_US is "other error".
            return errorCode == null ? mErrorDesc[ErrorCode.SF_ERROR_OTHER_ERROR.ordinal()]
                    : mErrorDesc[errorCode.ordinal()];
        }
    }

    /**
     * The first five texts fill the named fields; the remaining fourteen, one for each ErrorCode,
     * become mErrorDesc.
     */
    private static final Strings ZH_CN = new Strings(
            "票据无效",
            "密码已过期，请修改密码",
            "VPN不在线，无法修改密码",
            "密码不能为空",
            "新密码不能与旧密码相同",
            "VPN地址无效",
            "用户名或密码无效",
            "网络不可用",
            "VPN初始化失败",
            "认证参数为空",
            "新密码不能与旧密码相同",
            "VPN地址格式错误",
            "其他错误",
            "L3VPN启动失败",
            "不支持的认证类型",
            "选路失败",
            "连接VPN失败",
            "域名解析失败",
            "内存不足");

    private static final Strings EN_US = new Strings(
            "ticket is invalid",
            "password expired, please change the password",
            "VPN is offline, the password can not be changed",
            "password can not be empty",
            "new password can not be the same as the old one",
            "invalid VPN address",
            "invalid user name or password",
            "network is not available",
            "VPN init failed",
            "auth parameter is empty",
            "new password can not be the same as the old one",
            "VPN address format error",
            "other error",
            "failed to start L3VPN",
            "unsupported auth type",
            "line selection failed",
            "failed to connect to VPN",
            "domain name resolution failed",
            "out of memory");

    /**
     * Volatile, so a language switch is seen by every thread; it starts as ZH_CN.
     */
    public static volatile Strings strings = ZH_CN;

    public static void initStringsLanguage(String language) {
        // Any value other than exactly "en_US", null included, selects ZH_CN.
        strings = "en_US".equals(language) ? EN_US : ZH_CN;
    }
}
