/*
 * Uses AgentWeb's WebViewClient as is, overriding nothing.
 */
package com.obvarix.hongshanwater

import com.just.agentweb.WebViewClient

class MainWebViewClient : WebViewClient()
