// Stand-in for AgentWeb's WebCreator (library not available here): gives the WebView it made.
package com.just.agentweb;

import android.webkit.WebView;

public final class WebCreator {
    private final WebView webView;

    WebCreator(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
