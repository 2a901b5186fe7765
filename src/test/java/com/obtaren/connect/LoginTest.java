/*
 * Tests the interactive and proxy login flows, auth-spec parsing and the About page under
 * Robolectric. A login request reaches the activity as an ACTION_VIEW intent with "login" in
 * EXTRA_TEXT and an optional auth_spec extra; the activity then shows a dialog whose VpnWebView
 * loads the login URL. navigate stands in for a page redirect by calling the web view client's
 * shouldOverrideUrlLoading directly, so the tests can check which URLs are caught and what the
 * session and CSRF values in them lead to. The About test checks that the page's finished load
 * injects two version strings through JavaScript.
 */
package com.obtaren.connect;

import static com.obtaren.connect.ConnectStart.click;
import static com.obtaren.connect.ConnectStart.clickDialog;
import static com.obtaren.connect.ConnectStart.connect;
import static com.obtaren.connect.ConnectStart.grantVpn;
import static com.obtaren.connect.ConnectStart.idle;
import static com.obtaren.connect.ConnectStart.launch;
import static com.obtaren.connect.ConnectStart.logged;
import static com.obtaren.connect.ConnectStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import libconnect.LibConnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tun.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void stopService() {
        ConnectStart.stop();
    }

    private static Intent loginIntent(String spec) {
        // auth_spec holds the login URL followed by space-separated name=value options, here a
        // proxy_host.
        return new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "login").putExtra("auth_spec", spec);
    }

    /** The web view of the dialog on top. */
    private static WebView dialogWebView() {
        // The dialog's dialogContent frame holds the web view as its first child.
        FrameLayout content = ShadowDialog.getLatestDialog().findViewById(R.id.dialogContent);
        return (WebView) content.getChildAt(0);
    }

    /** Hands the web view's client a navigation, as the page's redirect would; true if it was caught. */
    private static boolean navigate(WebView view, String url) {
        // Describes a main-frame GET redirect with no user gesture, as a server redirect would
        // produce.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return true;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
    }

    @Test
    public void interactiveLoginHandsTheSessionToTheLibrary() {
        ConnectActivity activity = launch();
        grantVpn(activity);
        // Tunnel count before login, so the final wait detects that a new tunnel came up.
        int count = ShadowVpnServiceBuilder.tunnels.size();
        Application app = activity.getApplication();
        // Clears earlier starts so the next started activity is the login intent.
        shadowOf(app).clearNextStartedActivities();
        // An empty token makes the service ask the screen for an interactive login.
        connect(activity, "");
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals("login", login.getStringExtra(Intent.EXTRA_TEXT));
        // Delivers the login intent to the running activity as the system would.
        activity.onNewIntent(login);
        idle();
        WebView view = dialogWebView();
        assertTrue(view instanceof VpnWebView);
        assertEquals("https://vpn.example/login", shadowOf(view).getLastLoadedUrl());

        // A redirect within the server is left to load, even though it carries both values.
        assertFalse(navigate(view, "https://vpn.example/sso?sessionid=S1&csrftoken=T1"));
        // A localhost redirect is caught, but with no CSRF token the activity only logs; nothing
        // reaches the service and the dialog stays open.
        assertTrue(navigate(view, "http://localhost/?sessionid=S1"));
        idle();
        assertTrue(logged("ConnectActivity", "Auth CSRF Token is empty!"));
        assertFalse(logged("ConnectService", "Setting auth details"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With both values present the dialog closes, the service gets the session, and a new
        // tunnel comes up.
        assertTrue(navigate(view, "http://localhost/?sessionid=S1&csrftoken=T1"));
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(waitFor(() -> ShadowVpnServiceBuilder.tunnels.size() > count));
    }

    @Test
    public void proxyLoginNeedsPrivateDns() {
        ConnectActivity activity = launch();
        grantVpn(activity);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        // The active network starts without private DNS.
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
        String spec = "https://vpn.example/login proxy_host=proxy.example:3128";
        activity.onNewIntent(loginIntent(spec));
        idle();
        // A proxy login without private DNS stops Connect and shows a dialog whose accept button
        // opens system settings.
        assertTrue(logged("ConnectService", "Stopping Connect"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // With private DNS on and a server named, the same intent opens the login page instead.
        link.setUsePrivateDns(true);
        link.setPrivateDnsServerName("dns.example");
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
        activity.onNewIntent(loginIntent(spec));
        idle();
        assertEquals("https://vpn.example/login", shadowOf(dialogWebView()).getLastLoadedUrl());
    }

    @Test
    public void authSpecKeepsTheUrlAndNameValuePairs() {
        // The first token becomes auth_url; "b =c" splits into "b" and "=c", neither kept; "d="
        // has an empty value; "e=x=y" splits at its first '=' so e keeps "x=y".
        assertEquals(Map.of("auth_url", "https://vpn.example/login", "a", "1", "e", "x=y"),
                Utils.parseAuthSpec("https://vpn.example/login a=1 b =c d= e=x=y"));
        // An empty spec yields an empty map, without even an auth_url entry.
        assertEquals(Map.of(), Utils.parseAuthSpec(""));
    }

    @Test
    public void aboutShowsTheVersions() throws Exception {
        ConnectActivity activity = launch();
        click(activity, R.id.aboutButton);
        WebView about = dialogWebView();
        assertEquals("file:///android_asset/about.html", shadowOf(about).getLastLoadedUrl());
        // Opening the asset confirms about.html ships with the app.
        activity.getAssets().open("about.html").close();

        List<String> calls = new ArrayList<>();
        // Records each loadUrl call instead of running it, capturing the JavaScript that
        // onPageFinished sends.
        WebView page = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                calls.add(url);
            }
        };
        // Invokes the About client's finish hook with the recording view, as when the page has
        // loaded.
        shadowOf(about).getWebViewClient().onPageFinished(page, "file:///android_asset/about.html");
        // Two replace calls, the library version first and then the app version.
        assertEquals(List.of("javascript:replace('libconnect_version', '" + LibConnect.version() + "')",
                "javascript:replace('app_version', '1.0')"), calls);
    }
}
