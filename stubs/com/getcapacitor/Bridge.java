// Stand-in for Capacitor's Bridge, whose Android library can't be had here: it holds the WebView
// that BridgeActivity builds.
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {

    private final WebView webView;

    Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
