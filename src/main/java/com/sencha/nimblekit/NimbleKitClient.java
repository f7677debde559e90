package com.sencha.nimblekit;

import android.webkit.WebViewClient;

/**
 * Keeps pages and the links in them opening inside the app's own web view.
 */
public class NimbleKitClient extends WebViewClient {
}
