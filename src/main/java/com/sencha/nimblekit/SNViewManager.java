/*
 * Creates and caches one configured web view per asset page path, so returning to a page reuses
 * its existing view and state. On the first request for a path, the view gets JavaScript, DOM
 * storage and database support. It also gets a client that injects device properties after each
 * page load and a Sencha bridge bound to that path. It then starts loading the page from the app's
 * assets.
 */
package com.sencha.nimblekit;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.HashMap;

public class SNViewManager {

    /**
     * Volatile together with the double check in instance(), so only one manager is built even
     * when first called from several threads at once.
     */
    private static volatile SNViewManager _instance = null;

    public static SNViewManager instance() {
        if(_instance == null) {
            synchronized (SNViewManager.class) {
                if(_instance == null) {
                    _instance = new SNViewManager();
                }
            }
        }
        return _instance;
    }

    /**
     * Keyed by the exact path string, so "a.html" and "./a.html" get separate views; entries are
     * added here and never removed.
     */
    private HashMap<String, SNWebView> webViews;

    private SNViewManager() {
        webViews = new HashMap<String, SNWebView>();
    }

    public SNWebView getViewForPage(String path) {
        SNWebView webView = webViews.get(path);
        if(webView == null) {
            Context context = SNActivityManager.instance().getActivity();
            webView = new SNWebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            // Read once per new view and spliced as text into the uuid getter below.
            String ANDROID_ID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            webView.setWebViewClient(new NimbleKitClient() {
                // Runs once the page has replaced the window, so what is injected stays on it.
                @Override
                public void onPageFinished(WebView view, String url) {
                    view.loadUrl("javascript:window.__defineGetter__('isNK',function(){return true;});");
                    //Inject device hardware related properties onto window
                    view.loadUrl("javascript:window.device = {'OS':'Android'};");
                    view.loadUrl("javascript:window.device.__defineGetter__('uuid',function(){return '"+ ANDROID_ID +"';});");
                    view.loadUrl("javascript:window.device.__defineGetter__('name',function(){return '"+ Build.DISPLAY +"';});");
                    view.loadUrl("javascript:window.device.__defineGetter__('platformName',function(){return '"+ Build.MANUFACTURER +"';});");
                }
            });
            webView.getSettings().setPluginsEnabled(true);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Allows geolocation for any origin without asking the user; the final false
                    // means the grant is not remembered.
                    callback.invoke(origin, true, false);
                }
            });
            // Exposed to page script as window.Sencha; each view gets its own bridge built with
            // its path.
            webView.addJavascriptInterface(new SNBridge(path), "Sencha");
            webView.getSettings().setDatabasePath("/data/data/" + context.getApplicationContext().getPackageName() + "/databases");
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.loadUrl("file:///android_asset/" + path);
            webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            webView.setScrollBarStyle(SNWebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.requestFocus(View.FOCUS_DOWN);
            // Cached only after setup, so later calls return this same view with its loaded page
            // instead of reloading.
            webViews.put(path, webView);
        }
        return webView;
    }
}
