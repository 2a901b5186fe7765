/*
 * Runs the VPN connection screen. It prefills and checks the server, username, auth token, device
 * name and MTU fields, and asks once for stored consent. It then gets the system VPN permission
 * and starts and binds ConnectService, talking to it through Message bundles keyed by "cmd".
 * Replies arrive on a StatusHandler bound to the main looper, which tracks whether the tunnel runs
 * and which status text is shown; each reply refreshes the buttons. A VIEW intent whose text extra
 * is "login" opens a web login dialog, and its intercepted redirect sends session details to the
 * service. Sends made before onServiceConnected sets serviceMessenger are logged and dropped.
 */
package com.obtaren.connect;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import vpn.DimenIds;
import vpn.DrawableIds;
import vpn.IntegerIds;
import vpn.LayoutIds;
import vpn.StringIds;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import libconnect.LibConnect;

public class ConnectActivity extends AppCompatActivity 
{
    /**
     * Form fields read and trimmed by validateInputs and connectButtonClicked; updateButtons
     * disables them while the tunnel runs so the running config cannot be edited.
     */
    private TextView serverInput;
    private TextView usernameInput;
    private TextView authTokenInput;
    private TextView deviceNameInput;
    private TextView mtuInput;
    /**
     * Shows both the first validation error and status text pushed by the service, so the two
     * overwrite each other.
     */
    private TextView errorText;
    private Button connectButton;
    private Button aboutButton;

    /**
     * Kept so onLoginIntercepted can close the dialog once the redirect carries usable
     * credentials.
     */
    private DialogHelper loginDialog;
    private DialogHelper aboutDialog;
    /**
     * Filled in onCreate and used by onNewIntent to size the login web view to the full display.
     */
    private DisplayMetrics displayMetrics;

    /**
     * Both launchers are registered in onCreate; the VPN one hands its result to
     * onVpnActivityResult, the settings one only logs.
     */
    ActivityResultLauncher<Intent> vpnLauncher;
    ActivityResultLauncher<Intent> settingsLauncher;

    /**
     * Threshold for status text: a message whose type is below it is not displayed. For example,
     * after a type 3 message, a type 1 message is ignored until connectButtonClicked resets this
     * to 0.
     */
    private int lastStatusType;

    /**
     * Intent used for both startService and bindService; either the data returned by the VPN
     * prompt or an explicit ConnectService intent.
     */
    private Intent serviceIntent;
    private ServiceConnection serviceConnection;
    /**
     * True only between onServiceConnected and onServiceDisconnected; gates the start path in
     * connectButtonClicked and the unbind in onDestroy.
     */
    private boolean serviceBound = false;
    private Messenger serviceMessenger;
    private Messenger replyMessenger;

    /**
     * Set by the text watcher on every edit and cleared when a start command is sent.
     */
    private boolean inputChanged = false;
    /**
     * Changed only by status messages of type 2 and by a service disconnect, never directly by a
     * button press.
     */
    private boolean vpnRunning = false;
    /**
     * Loaded from the "userConsent" preference in "VpnData" and set once the consent dialog is
     * accepted.
     */
    private boolean consentGiven = false;
    /**
     * Set when the system VPN prompt returns anything but RESULT_OK, which stops onResume from
     * re-prompting; a later successful prompt clears it.
     */
    private boolean vpnDeclined = false;

    /**
     * Accepts http or https, a host of letters, digits, dots and hyphens, and an optional numeric
     * port, with nothing after; a trailing slash or any path fails.
     */
    private static final Pattern SERVER_URL_PATTERN =
            Pattern.compile("^https?://[a-zA-Z0-9\\.\\-]+(:[0-9]+)?$");

    /**
     * One or more non-whitespace characters, an @, then a host-style part of letters, digits, dots
     * and hyphens.
     */
    private static final Pattern USERNAME_PATTERN =
            Pattern.compile("^\\S+@[a-zA-Z0-9\\.\\-]+$");

    /**
     * Exactly 40 hex digits; validateInputs separately allows the token to be empty.
     */
    private static final Pattern AUTH_TOKEN_PATTERN =
            Pattern.compile("^[0-9a-fA-F]{40}$");

    /**
     * Receives status replies through replyMessenger; running on the main looper lets it update
     * views directly. Each message bundle carries an int "statusType" and a string "status".
     */
    private static class StatusHandler extends Handler
    {
        private final ConnectActivity activity;

        public StatusHandler(ConnectActivity activity)
        {
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg)
        {
            Bundle data = msg.getData();
            int statusType = data.getInt("statusType");
            String status = data.getString("status");

            // Type 2 reports run state and is never shown; all other types are display text
            // filtered by lastStatusType.
            if (statusType == 2)
            {
                switch (status)
                {
                    case "started":
                        Log.d("ConnectActivity", "ConnectService informed us that Connect has started");
                        activity.vpnRunning = true;
                        break;

                    case "stopped":
                        Log.d("ConnectActivity", "ConnectService informed us that Connect has stopped");
                        activity.vpnRunning = false;
                        break;

                    default:
                        Log.e("ConnectActivity", "Didn't understand connect status message: " + status);
                }
            }
            else if (statusType >= activity.lastStatusType)
            {
                // Equal or higher types win: with lastStatusType 1, a type 1 or type 3 message is
                // shown, and a type 0 message is dropped.
                activity.errorText.setText(status);
                activity.lastStatusType = statusType;
            }

            // Runs for every message, so a "started" or "stopped" report immediately flips the
            // fields and button label.
            activity.updateButtons();
        }
    }

    /**
     * VpnService.prepare returns null when this app already holds VPN permission, so the service
     * starts at once. Otherwise the system consent screen is launched and onVpnActivityResult
     * starts the service only if the user approves.
     */
    private void prepareVpn()
    {
        Intent intent = VpnService.prepare(this);
        Log.d("ConnectActivity", "VpnService.prepare() returned " + intent);

        if (intent != null)
        {
            vpnLauncher.launch(intent);
        }
        else
        {
            startConnectService(null);
        }
    }

    /**
     * Starts ConnectService and binds to it with one intent. A fresh reply messenger is attached
     * as the "replyTo" extra so the service can post status back to a new StatusHandler.
     */
    private void startConnectService(Intent intent)
    {
        Log.i("ConnectActivity", "Starting ConnectService.  intent=" + intent);

        if (intent != null)
            serviceIntent = intent;
        else
            serviceIntent = new Intent(this, ConnectService.class);

        replyMessenger = new Messenger(new StatusHandler(this));
        serviceIntent.putExtra("replyTo", replyMessenger);

        // The connection object is created once and reused for every later start, including
        // restarts after a disconnect.
        if (serviceConnection == null)
        {
            serviceConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    Log.i("ConnectActivity", "ConnectService connected");
                    // Requests the current status right after binding so vpnRunning matches a
                    // service that may already be running.
                    serviceMessenger = new Messenger(service);
                    serviceBound = true;

                    Bundle bundle = new Bundle();
                    bundle.putString("cmd", "get_status");
                    sendMessage(bundle);
                }

                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                    Log.i("ConnectActivity",
                            "ConnectService disconnected; will attempt to restart it...");
                    // Clears all binding state, then goes back through prepareVpn, which may show
                    // the system prompt again if permission was revoked.
                    serviceIntent = null;
                    serviceMessenger = null;
                    replyMessenger = null;
                    serviceBound = false;
                    vpnRunning = false;

                    // Try to restart the service
                    prepareVpn();
                }
            };
        }

        try
        {
            // Binding with flags 0 does not create the service, so the explicit startService call
            // is what brings it up and keeps it running beyond the binding.
            startService(serviceIntent);

            if (!bindService(serviceIntent, serviceConnection, 0))
                Log.e("ConnectActivity", "Failed to bind with ConnectService");
        }
        catch (Exception ex)
        {
            // Failures are only logged; serviceBound stays false, so the next connect click goes
            // back through prepareVpn.
            Log.e("ConnectActivity", "Exception while starting the ConnectService", ex);
        }
    }

    /**
     * While running, the button reads Disconnect and is always enabled. Otherwise it reads Connect
     * and is enabled only if the inputs validate, silently, without touching errorText.
     */
    private void updateButtons()
    {
        serverInput.setEnabled(!vpnRunning);
        usernameInput.setEnabled(!vpnRunning);
        authTokenInput.setEnabled(!vpnRunning);
        deviceNameInput.setEnabled(!vpnRunning);
        mtuInput.setEnabled(!vpnRunning);
        connectButton.setText(vpnRunning ? StringIds.disconnectLabel : StringIds.connectLabel);
        connectButton.setEnabled(vpnRunning || validateInputs(false));
    }

    /**
     * Checks the fields in order (server, username, token, device name, MTU) and stops at the
     * first failure. When updateConnectButton is true, it writes that field's message to
     * errorText, and on success it clears errorText. For example, MTU "1500" passes, while "67"
     * and "abc" both fail.
     */
    private boolean validateInputs(boolean updateConnectButton)
    {
        String value = serverInput.getText().toString().trim();
        if (!SERVER_URL_PATTERN.matcher(value).matches())
        {
            Log.d("ConnectActivity", "VPN Server name is invalid: '" + value + "'");
            if (updateConnectButton)
                errorText.setText(StringIds.invalidServer);
            return false;
        }

        value = usernameInput.getText().toString().trim();
        if (!USERNAME_PATTERN.matcher(value).matches())
        {
            Log.d("ConnectActivity", "Username is invalid: '" + value + "'");
            if (updateConnectButton)
                errorText.setText(StringIds.invalidUsername);
            return false;
        }

        value = authTokenInput.getText().toString().trim();
        // An empty token is accepted; only a non-empty value must match the 40-hex-digit pattern.
        if (!value.isEmpty() && !AUTH_TOKEN_PATTERN.matcher(value).matches())
        {
            Log.d("ConnectActivity", "Auth token is invalid");
            if (updateConnectButton)
                errorText.setText(StringIds.invalidAuthToken);
            return false;
        }

        value = deviceNameInput.getText().toString().trim();
        // The device name only has to be non-empty after trimming.
        if (value.isEmpty())
        {
            Log.d("ConnectActivity", "Device name is invalid: '" + value + "'");
            if (updateConnectButton)
                errorText.setText(StringIds.invalidDeviceName);
            return false;
        }

        String strValue = mtuInput.getText().toString().trim();

        try
        {
            int intValue = Integer.parseInt(strValue);
            // Allowed MTU range is 68 to 65535 inclusive; a non-numeric value reaches the catch
            // below with the same message.
            if (intValue < 68 || intValue > 65535) 
            {
                Log.d("ConnectActivity", "MTU is invalid: '" + strValue + "'");
                if (updateConnectButton)
                    errorText.setText(StringIds.invalidMtu);
                return false;
            }
        }
        catch (NumberFormatException ex)
        {
            Log.d("ConnectActivity", "MTU is invalid: '" + strValue + "'");
            if (updateConnectButton)
                errorText.setText(StringIds.invalidMtu);
            return false;
        }

        // This clears any status text from the service too, since both share errorText.
        if (updateConnectButton)
            errorText.setText("");
        
        return true;
    }

    /**
     * Returns true only when the private DNS warning was shown, which onNewIntent treats as a
     * reason to stop instead of opening the login dialog.
     */
    private boolean showPrivateDnsWarning()
    {
        boolean result = false;

        if (!isDohEnabled())
        {
            result = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringIds.privateDnsTitle);
            builder.setMessage(StringIds.privateDnsMessage);
            builder
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(StringIds.openSettingsLabel, (dialog, id) -> openSettings(dialog, id));
            builder.show();
        }

        return result;
    }

    /**
     * The view is carried through to onConsentAccepted so accepting replays the connect click;
     * onCreate passes null, so accepting there only records consent.
     */
    private void showConsentDialog(View view)
    {
        if (!consentGiven)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringIds.consentTitle);
            builder.setMessage(StringIds.consentMessage);
            builder
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(StringIds.consentAcceptLabel, (dialog, id) -> onConsentAccepted(view, dialog, id))
                .setNegativeButton(StringIds.consentDeclineLabel, (dialog, id) -> onConsentDeclined(dialog, id));
            builder.show();
        }
    }

    /**
     * Called after every edit; unlike updateButtons, it shows the validation message for the first
     * bad field.
     */
    private void updateConnectButton()
    {
        connectButton.setEnabled(validateInputs(true));
    }

    /**
     * True only when there is an active network, private DNS is active and a private DNS server
     * name is set; with no active network the result is false.
     */
    private boolean isDohEnabled()
    {
        boolean result = false;

        ConnectivityManager connectivityManager =
                (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork != null)
        {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
            String privateDnsServerName = linkProperties.getPrivateDnsServerName();
            result = linkProperties.isPrivateDnsActive() && 
                    privateDnsServerName != null && !privateDnsServerName.isEmpty();
            Log.i("ConnectActivity", "DoH enabled: " + result);
        }
        else
        {
            Log.e("ConnectActivity", "Cannot determine if DoH is enabled as there is no active network");
        }

        return result;
    }

    private static void onAboutDialogCancelled()
    {
        Log.d("ConnectActivity", "About dialog cancelled");
    }

    /**
     * Dismisses the warning and opens the general system settings screen; the result is only
     * logged by onConnectionSettingsResult.
     */
    private void openSettings(DialogInterface dialog, int which)
    {
        Log.d("ConnectActivity", "Navigating user to settings page");
        dialog.dismiss();
        settingsLauncher.launch(new Intent(Settings.ACTION_SETTINGS));
    }

    /**
     * Consent is persisted before replaying the click, so connectButtonClicked passes its consent
     * check on the replay and later launches skip the dialog.
     */
    private void onConsentAccepted(View view, DialogInterface dialog, int which)
    {
        Utils.setPrefBoolean(this, "userConsent", true, "VpnData");
        consentGiven = true;
        dialog.dismiss();
        if (view != null)
            connectButtonClicked(view);
    }

    private static void onConsentDeclined(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    /**
     * On approval the returned data becomes the service intent; on any other result vpnDeclined
     * blocks automatic re-prompting from onResume.
     */
    private void onVpnActivityResult(ActivityResult result)
    {
        vpnDeclined = result.getResultCode() != RESULT_OK;
        if (result.getResultCode() == RESULT_OK)
            startConnectService(result.getData());
        else
            Log.e("ConnectActivity", "VPN Activity launch failed: " + result);
    }

    private static void onConnectionSettingsResult(ActivityResult result)
    {
        Log.e("ConnectActivity", "Navigated to Connection Settings: " + result);
    }

    private static void onLoginDialogCancelled()
    {
        Log.d("ConnectActivity", "Login dialog cancelled");
    }

    /**
     * Reads the "sessionid" and "csrftoken" query parameters from the intercepted URL. If either
     * is missing or empty, it returns and leaves the login dialog open. Otherwise it forwards both
     * to the service as an "authDetails" command and closes the dialog.
     */
    private void onLoginIntercepted(String url)
    {
        Log.d("ConnectActivity", "Intercepted login redirect");
        Uri uri = Uri.parse(url);

        String sessionId = uri.getQueryParameter("sessionid");
        if (sessionId == null || sessionId.isEmpty())
        {
            Log.e("ConnectActivity", "Auth Session ID is empty!");
            return;
        }

        String csrfToken = uri.getQueryParameter("csrftoken");
        if (csrfToken == null || csrfToken.isEmpty())
        {
            Log.e("ConnectActivity", "Auth CSRF Token is empty!");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("cmd", "authDetails");
        bundle.putString("sessionId", sessionId);
        bundle.putString("csrfToken", csrfToken);
        sendMessage(bundle);

        Log.d("ConnectActivity", "Closing login dialog");
        loginDialog.dismiss();
    }

    /**
     * Every command travels in the bundle; what, arg1 and arg2 are all 0, so the service tells
     * commands apart only by the "cmd" key.
     */
    private void sendMessage(Bundle bundle)
    {
        if (serviceMessenger == null)
        {
            Log.e("ConnectActivity", "Cannot send message to Service as the messenger object is null");
            return;
        }

        Message msg = Message.obtain(null,0,0,0);
        msg.setData(bundle);
        try
        {
            serviceMessenger.send(msg);
        }
        catch (Exception ex)
        {
            Log.e("ConnectActivity", "Exception while sending a message to the Service", ex);
        }
    }

    /**
     * Builds the About dialog from a bundled HTML asset. After the page loads, it calls the page's
     * replace function to insert the LibConnect and app versions. If the LibConnect version cannot
     * be read, no dialog opens.
     */
    public void aboutButtonClicked(View view)
    {
        String libconnectVersion;

        try
        {
            libconnectVersion = LibConnect.version();
        }
        catch (Exception ex)
        {
            Log.e("ConnectActivity", "Failed to get libconnect version", ex);
            return;
        }

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                view.loadUrl("javascript:replace('libconnect_version', '" + libconnectVersion +"')");
                view.loadUrl("javascript:replace('app_version', '" + getResources().getString(StringIds.appVersion) + "')");
            }
        });

        webView.loadUrl("file:///android_asset/about.html");
        aboutDialog = new DialogHelper(this, null, 1, () -> onAboutDialogCancelled());
        aboutDialog.setContent(webView);
        aboutDialog.show();
    }

    /**
     * Without consent, it shows the consent dialog and returns; accepting replays this method.
     * Toggles the tunnel otherwise. If the service is not yet bound, it only triggers prepareVpn
     * and a toast, so the user must click again once binding completes. A start sends the saved
     * config as a "start" command; a running tunnel gets "stop".
     */
    public void connectButtonClicked(View view)
    {
        if (!consentGiven)
        {
            showConsentDialog(view);
            return;
        }

        if (!vpnRunning)
        {
            if (!serviceBound)
            {
                prepareVpn();
                Toast.makeText(this, StringIds.serviceNotReady, Toast.LENGTH_SHORT).show();
                return;
            }
            
            String server = serverInput.getText().toString().trim();
            String username = usernameInput.getText().toString().trim();
            String authToken = authTokenInput.getText().toString().trim();
            String deviceName = deviceNameInput.getText().toString().trim();
            String mtu = mtuInput.getText().toString().trim();

            // Previous values are read before they are overwritten below, since the comparison
            // depends on that order.
            String previousServer = Utils.getPrefString(this, "vpnServer", "", "VpnCfg");
            String previousUsername = Utils.getPrefString(this, "userName", "", "VpnCfg");
            String previousAuthToken = Utils.getPrefString(this, "authToken", "", "VpnCfg");
            String previousDeviceName = Utils.getPrefString(this, "deviceName", "", "VpnCfg");

            // Device keys are cleared when server, username, token or device name changed. MTU is
            // not compared, so changing only the MTU from 1420 to 1280 keeps the keys.
            boolean clearDeviceKeys = !server.equals(previousServer) || !username.equals(previousUsername) ||
                    !authToken.equals(previousAuthToken) || !deviceName.equals(previousDeviceName);

            // Persist the config so that it is prefilled in its various text
            // boxes when the app is started next.

            Utils.setPrefString(this, "vpnServer", server, "VpnCfg");
            Utils.setPrefString(this, "userName", username, "VpnCfg");
            Utils.setPrefString(this, "authToken", authToken, "VpnCfg");
            Utils.setPrefString(this, "deviceName", deviceName, "VpnCfg");
            Utils.setPrefString(this, "mtu", mtu, "VpnCfg");

            Bundle bundle = new Bundle();
            bundle.putString("cmd", "start");
            bundle.putString("vpnServer", server);
            bundle.putString("userName", username);
            bundle.putString("authToken", authToken);
            bundle.putString("deviceName", deviceName);
            bundle.putString("mtu", mtu);
            bundle.putBoolean("clearDeviceKeys", clearDeviceKeys);
            sendMessage(bundle);

            // Only status messages of an equal or higher type replace the
            // error text; reset that threshold for the new connection.
            lastStatusType = 0;
            inputChanged = false;
        }
        else
        {
            // vpnRunning is not changed here; it flips only when the service reports "stopped".
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "stop");
            sendMessage(bundle);
        }

        // Reflects the current vpnRunning, which a start or stop changes only once the service's
        // type 2 status arrives.
        updateButtons();
    }

    /**
     * Exits early via finish when LibConnect is unavailable or its logging cannot start, before
     * any layout or listeners are set up. Then it wires the fields from saved config, registers
     * the result launchers, loads consent, copies the bundled config into the cache directory,
     * asks for consent if needed and handles the launching intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("ConnectActivity", "Creating Activity");
        super.onCreate(savedInstanceState);

        // Set up the action bar

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(DimenIds.actionBarIcon);
            actionBar.setDisplayUseLogoEnabled(true);
        }
        else
        {
            Log.e("ConnectActivity", "Action bar is null!");
        }

        if (!LibConnect.isAvailable())
        {
            finish();
            return;
        }

        // Start libconnect logging.

        if (!LibConnect.startLogging(false))
        {
            finish();
            return;
        }

        try
        {
            Log.i("ConnectActivity", "libconnect version: " + LibConnect.version());
        }
        catch (Exception ex)
        {
            Log.e("ConnectActivity", "Failed to get libconnect version", ex);
        }

        setContentView(LayoutIds.activityConnect);

        // The display size is captured here for the login dialog's web view.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // One watcher shared by all five fields: each change marks input as changed and
        // revalidates with messages.
        TextWatcher textChangedListener = new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                updateConnectButton();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                inputChanged = true;
            }
        };

        // All five fields are prefilled from "VpnCfg" preferences, with defaults used on first
        // launch; MTU defaults to "1420".
        errorText = findViewById(DrawableIds.statusText);

        serverInput = findViewById(DrawableIds.serverInput);
        serverInput.setText(Utils.getPrefString(this, "vpnServer", "https://vpn.example", "VpnCfg"));
        serverInput.addTextChangedListener(textChangedListener);
        usernameInput = findViewById(DrawableIds.usernameInput);
        usernameInput.setText(Utils.getPrefString(this, "userName", "your.name@company.example", "VpnCfg"));
        usernameInput.addTextChangedListener(textChangedListener);
        authTokenInput = findViewById(DrawableIds.authTokenInput);
        authTokenInput.setText(Utils.getPrefString(this, "authToken", "", "VpnCfg"));
        authTokenInput.addTextChangedListener(textChangedListener);
        deviceNameInput = findViewById(DrawableIds.deviceNameInput);
        deviceNameInput.setText(Utils.getPrefString(this, "deviceName", Utils.getDeviceName(this), "VpnCfg"));
        deviceNameInput.addTextChangedListener(textChangedListener);
        mtuInput = findViewById(DrawableIds.mtuInput);
        mtuInput.setText(Utils.getPrefString(this, "mtu", "1420", "VpnCfg"));
        mtuInput.addTextChangedListener(textChangedListener);

        connectButton = findViewById(DrawableIds.connectButton);
        connectButton.setOnClickListener(this::connectButtonClicked);

        aboutButton = findViewById(DrawableIds.aboutButton);
        aboutButton.setOnClickListener(this::aboutButtonClicked);

        // Starts with the lowest threshold so the first status message of any type is shown.
        lastStatusType = 0;

        vpnLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onVpnActivityResult(result));

        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onConnectionSettingsResult(result));

        consentGiven = Utils.getPrefBoolean(this, "userConsent", false, "VpnData");

        // Copy the config file from inside the APK into the cache directory
        // so that the native library can read it.

        Utils.copyOpensslConfig(this, getCacheDir().getAbsolutePath(), IntegerIds.opensslConfig,
                "obtaren_pq.cnf");

        // Ask for consent if it has not been given yet.

        showConsentDialog(null);

        // Handle any intent params.

        onNewIntent(getIntent());
    }

    /**
     * Also called from onCreate with the launching intent. MAIN and null intents are ignored, and
     * only a VIEW intent whose text extra is "login" does anything.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (intent != null)
        {
            String action = intent.getAction();
            if (action == null || !action.equals(Intent.ACTION_MAIN))
            {
                if (action != null && action.equals(Intent.ACTION_VIEW))
                {
                    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (text != null && text.equals("login"))
                    {
                        Log.d("ConnectActivity", "Got login intent");
                        // The "auth_spec" extra is parsed into key/value pairs; the login web view
                        // receives the same map below.
                        HashMap<String, String> authSpec = Utils.parseAuthSpec(intent.getStringExtra("auth_spec"));

                        String authToken = Utils.getPrefString(this, "authToken", "", "VpnCfg");
                        // Short-circuit order means the warning dialog appears only when the spec
                        // has "proxy_host" and no auth token is saved. If it does appear, a "stop"
                        // command is sent and no login dialog opens.
                        if (authSpec.containsKey("proxy_host") && authToken.isEmpty() && showPrivateDnsWarning())
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("cmd", "stop");
                            sendMessage(bundle);
                            return;
                        }

                        loginDialog = new DialogHelper(this, null, 1, () -> onLoginDialogCancelled());
                        Point size = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
                        // Sized to the full display; each URL the web view reports goes to
                        // onLoginIntercepted to extract credentials.
                        VpnWebView webView = new VpnWebView(this, size, 1, "http://localhost", url -> onLoginIntercepted(url));
                        loginDialog.setContent(webView);
                        webView.setAuthSpec(authSpec);
                        loginDialog.show();
                        Log.d("ConnectActivity", "Showing login dialog");
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unbinding only when bound, since unbindService on a connection that is not bound throws.
        if (serviceBound)
            unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        // Re-prompts automatically in the foreground only when not running, consented, and the
        // system prompt was not declined. The check uses the importance of the first process
        // reported by ActivityManager.
        super.onResume();

        // Start the VPN when the app is in the foreground, not yet connected, the user has
        // consented and has not declined the system VPN prompt (Connect asks again).

        if (!vpnRunning && consentGiven && !vpnDeclined)
        {
            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            if (processInfos != null && processInfos.get(0).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                prepareVpn();
        }
    }
}
