/*
 * Plain WebView subclass giving SNViewManager's cached page views their own type.
 */
package com.sencha.nimblekit;

import android.content.Context;
import android.webkit.WebView;

public class SNWebView extends WebView {

    public SNWebView(Context context) {
        super(context);
    }
}
