/* Stand-in for the JsBridge library's BridgeWebView (not served by any registry): the app uses it as a plain WebView. */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.webkit.WebView;

public class BridgeWebView extends WebView {
    public BridgeWebView(Context context) {
        super(context);
    }
}
