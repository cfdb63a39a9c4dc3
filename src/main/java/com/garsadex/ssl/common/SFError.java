package com.garsadex.ssl.common;

public class SFError {

    /**
     * The description of the error code in the language chosen by Values.initStringsLanguage.
     */
    public static String getErrorDesc(ErrorCode errorCode) {
        // A null code yields the text of SF_ERROR_OTHER_ERROR.
        return Values.strings.errorDesc(errorCode);
    }
}
