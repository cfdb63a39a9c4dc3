// Stand-in for AgentWeb's WebViewClient base (library not available here): the platform client as is.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
