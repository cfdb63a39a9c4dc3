package com.garsadex.ssl.easyapp;

import android.content.Context;

/**
 * Gives the SDK's application context, kept by GarsadexAuthForward since the auth facade's init.
 */
public class GarsadexNbAuth {

    private static final GarsadexNbAuth INSTANCE = new GarsadexNbAuth();

    private GarsadexNbAuth() {
    }

    public static GarsadexNbAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Null until GarsadexAuth.init has run.
     */
    public Context getContext() {
        return GarsadexAuthForward.getInstance().getContext();
    }
}
