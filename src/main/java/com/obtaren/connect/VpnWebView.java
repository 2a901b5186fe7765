/*
 * Runs a browser-based sign-in inside a WebView of fixed pixel size. The constructor configures
 * settings, cookies and scroll bars and installs both clients; setAuthSpec then reads the auth URL
 * and optional proxy settings from a map, installs a proxy override when the WebView supports it,
 * and posts the page load. The proxy fields written there are read by the view client, which
 * answers only the proxy's auth challenge. The client also watches navigations for the target
 * prefix and reports the first match to the listener instead of loading it.
 */
package com.obtaren.connect;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.HashMap;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

public class VpnWebView extends WebView {
    public static String TAG = "VpnWebView";
    /**
     * Bit mask read by the console handler and the scroll bar setup; for example 5 swallows
     * console errors and hides scroll bars without fading.
     */
    private final int flags;
    private final OnUrlListener listener;

    /**
     * Fixed at construction; an empty or null prefix turns URL interception off entirely.
     */
    private String targetUrlPrefix;
    /**
     * Stay null until setAuthSpec takes the proxy branch, so before that every auth challenge is
     * cancelled.
     */
    private String proxyUsername;
    private String proxyPassword;
    private String proxyHostName;

    public interface OnUrlListener {
        void onUrlReached(String url);
    }

    public VpnWebView(Context context, Point size, int flags, String targetUrlPrefix, OnUrlListener listener){
        super(context);

        this.flags = flags;
        this.listener = listener;
        this.targetUrlPrefix = targetUrlPrefix;

        // Configure
        ViewGroup.LayoutParams params = this.getLayoutParams();
        // If no params are attached yet, LinearLayout params are created; either way width and
        // height are overwritten, so a size of 1080x1920 gives exactly 1080x1920 pixels.
        if (params == null) {
            params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        params.width = size.x;
        params.height = size.y;

        setLayoutParams(params);

        final WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Zero lets the WebView pick its default scale instead of a fixed percentage.
        this.setInitialScale(0);

        // Flag bit 2 fades the scroll bars, flag bit 4 hides them
        this.setScrollbarFadingEnabled((flags & 2) != 0);
        if ((flags & 4) != 0) {
            this.setVerticalScrollBarEnabled(false);
            this.setHorizontalScrollBarEnabled(false);
        }

        clearHistory();
        clearFormData();
        // True also removes disk cache files, so the sign-in page is fetched fresh.
        clearCache(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Accept cookies, including third-party and file scheme cookies
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        // Third-party cookie acceptance is set per WebView, hence the view itself is passed.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

        // Add custom chrome and web clients
        this.setWebChromeClient(new VpnChromeClient(this));
        this.setWebViewClient(new VpnWebViewClient());
    }

    public class VpnChromeClient extends WebChromeClient {
        private VpnWebView webView;

        VpnChromeClient(VpnWebView webView){
            this.webView = webView;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            // Flag bit 1 swallows console errors
            if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR && (flags & 1) != 0) {
                return true;
            }

            return false;
        }
    }

    private class VpnWebViewClient extends WebViewClient {
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials are only set in the proxy-override branch, and only the proxy's own
            // challenge gets them; every other HTTP auth challenge is cancelled.
            if (proxyUsername != null && proxyPassword != null && host.equalsIgnoreCase(proxyHostName)) {
                Log.d(TAG, "Providing proxy username and password...");
                handler.proceed(proxyUsername, proxyPassword);
            } else {
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            // Returning false lets the WebView load the page itself.
            if (targetUrlPrefix == null || targetUrlPrefix.isEmpty() || !url.startsWith(targetUrlPrefix)) {
                return false;
            }

            // Target URL reached: hand it to the listener and stop loading
            if (listener != null) {
                listener.onUrlReached(url);
            }
            return true;
        }
    }

    private static void loadPageUrl(WebView webView, String url){
        webView.loadUrl(url);
    }

    private static void loadWithProxy(WebView webView, String url){
        Log.d(TAG, "Loading auth URL with proxy");
        // The override callback runs on whichever thread completes it because of Runnable::run;
        // posting moves loadUrl onto the view's UI thread.
        webView.post(() -> loadPageUrl(webView, url));
    }

    private static void loadUrlWithoutProxy(WebView webView, String url){
        webView.loadUrl(url);
    }

    public void setAuthSpec(HashMap authSpec) {
        Log.d(TAG, "Starting authentication");
        // Raw map, so a non-String value here throws ClassCastException; a missing key yields a
        // null URL.
        String authUrl = (String) authSpec.get("auth_url");

        // Check for proxy and add if available
        if (authSpec.containsKey("proxy_host")) {
            String proxyHost = (String) authSpec.get("proxy_host");
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)){
                this.proxyUsername = (String) authSpec.get("proxy_username");
                this.proxyPassword = (String) authSpec.get("proxy_password");
                // A proxy rule is [scheme://]host[:port]; the WebView names a challenger by host.
                this.proxyHostName = Uri.parse(proxyHost.contains("://") ? proxyHost : "http://" + proxyHost).getHost();

                ProxyConfig proxyConfig = new ProxyConfig.Builder()
                        .addProxyRule(proxyHost)
                        .build();
                // ProxyController applies to every WebView in the process; the page loads only
                // after the override takes effect, and returning skips the direct load below.
                ProxyController.getInstance().setProxyOverride(proxyConfig, Runnable::run, () -> loadWithProxy(this, authUrl));
                return;
            }

            // Falls through to a direct load, so the proxy host is ignored.
            Log.e(TAG, "WebView does not support proxy override!");
        }

        // Load without proxy
        Log.d(TAG, "Loading auth URL without proxy");
        // Posted so the load runs on the UI thread after the current message, as in the proxy
        // path.
        post(() -> loadUrlWithoutProxy(this, authUrl));
    }
}
