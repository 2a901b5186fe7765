/*
 * Tests the main screen and its service under Robolectric, driving the app through ConnectStart's
 * helpers: launch builds ConnectService and the activity, grantVpn answers the consent dialog and
 * the system VPN prompt, and connect types a token and waits for the Disconnect button. The tests
 * cover default field values, validation that shows one field's error and disables Connect, the
 * order of consent dialog and VPN prompt, a full connect and disconnect, which setting changes
 * delete the stored device key, settings restored on a second launch with the copied OpenSSL
 * config, and how the service handles commands it cannot serve.
 */
package com.obtaren.connect;

import static com.obtaren.connect.ConnectStart.click;
import static com.obtaren.connect.ConnectStart.clickDialog;
import static com.obtaren.connect.ConnectStart.connect;
import static com.obtaren.connect.ConnectStart.grantVpn;
import static com.obtaren.connect.ConnectStart.launch;
import static com.obtaren.connect.ConnectStart.logged;
import static com.obtaren.connect.ConnectStart.text;
import static com.obtaren.connect.ConnectStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tun.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    /**
     * Forty mixed-case hex characters; tests compare the saved token and the field text against it
     * verbatim.
     */
    private static final String TOKEN = "0123456789abcdef0123456789ABCDEF01234567";

    @After
    public void stopService() {
        // Destroys the service so its thread from this test does not run on into the next one.
        ConnectStart.stop();
    }

    /**
     * Setting the text fires the screen's validation at once, as the invalid-input test shows by
     * reading the status right after setText.
     */
    private static void type(ConnectActivity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    @Test
    public void launcherShowsConsentAndDefaults() {
        ConnectActivity activity = launch();

        // A fresh app has no saved consent, so the consent dialog is up on first launch.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("https://vpn.example", text(activity, R.id.serverInput));
        assertEquals("your.name@company.example", text(activity, R.id.usernameInput));
        assertEquals("", text(activity, R.id.authTokenInput));
        assertEquals("robolectric-5f3a9c", text(activity, R.id.deviceNameInput));
        assertEquals("1420", text(activity, R.id.mtuInput));
        assertNotNull(activity.getSupportActionBar());
        // logged matches a prefix, so the check does not pin the library version string itself.
        assertTrue(logged("ConnectActivity", "libconnect version: "));
    }

    @Test
    public void invalidInputShowsItsErrorAndDisablesConnect() {
        ConnectActivity activity = launch();
        // Each row holds a field id, a bad value and the status string it must produce; the MTU
        // rows cover a value below and one above the accepted range and a non-number.
        Object[][] cases = {
                {R.id.serverInput, "ftp://vpn.example", R.string.invalid_server},
                {R.id.usernameInput, "no-at-sign", R.string.invalid_username},
                {R.id.authTokenInput, "0123abc", R.string.invalid_auth_token},
                {R.id.deviceNameInput, " ", R.string.invalid_device_name},
                {R.id.mtuInput, "67", R.string.invalid_mtu},
                {R.id.mtuInput, "65536", R.string.invalid_mtu},
                {R.id.mtuInput, "big", R.string.invalid_mtu},
        };
        for (Object[] c : cases) {
            TextView field = activity.findViewById((int) c[0]);
            // The field's current text is a valid default; restoring it proves the error clears
            // and Connect re-enables, so only one field is wrong at a time.
            String valid = field.getText().toString();
            field.setText((String) c[1]);
            assertEquals(activity.getString((int) c[2]), text(activity, R.id.statusText));
            assertFalse(activity.findViewById(R.id.connectButton).isEnabled());
            field.setText(valid);
            assertEquals("", text(activity, R.id.statusText));
            assertTrue(activity.findViewById(R.id.connectButton).isEnabled());
        }
    }

    @Test
    public void declineOnlyClosesAndAcceptConnects() {
        ConnectActivity activity = launch();
        SharedPreferences consent = activity.getSharedPreferences("VpnData", 0);
        // Declining closes the dialog without storing a userConsent key at all.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(consent.contains("userConsent"));

        // Without consent, Connect brings the dialog back instead of connecting.
        click(activity, R.id.connectButton);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(consent.getBoolean("userConsent", false));
        // Consent is now saved, so grantVpn skips the dialog and only answers the VPN prompt.
        grantVpn(activity);
        click(activity, R.id.connectButton);
        assertTrue(waitFor(() -> text(activity, R.id.connectButton).equals("Disconnect")));
    }

    @Test
    public void vpnPromptWaitsForConsentAndADeclineIsNotAskedAgainOnResume() {
        ConnectActivity activity = launch();
        // No VPN prompt is started before the user has consented.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // After accepting, a prompt has been started by the time the screen pauses and resumes.
        ConnectStart.screen.pause().resume();
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        ConnectStart.screen.pause().resume();
        // A cancelled prompt is not raised again on resume; only pressing Connect asks again.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        click(activity, R.id.connectButton);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void connectRunsTheSessionAndDisconnectEndsIt() {
        ConnectActivity activity = launch();
        grantVpn(activity);
        // Before any connect, the service has already reported Connect as stopped.
        assertTrue(logged("ConnectActivity", "ConnectService informed us that Connect has stopped"));
        List<String> statuses = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.statusText)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
            }
        });
        // A non-default MTU lets the test trace it into both the saved settings and the tunnel.
        type(activity, R.id.mtuInput, "1300");
        connect(activity, TOKEN);

        assertEquals("Disconnect", text(activity, R.id.connectButton));
        assertFalse(activity.findViewById(R.id.serverInput).isEnabled());
        SharedPreferences cfg = activity.getSharedPreferences("VpnCfg", 0);
        // VpnCfg keeps each setting as a string, the MTU included.
        assertEquals(TOKEN, cfg.getString("authToken", null));
        assertEquals("1300", cfg.getString("mtu", null));
        assertTrue(waitFor(() -> statuses.contains("Authenticated as your.name@company.example")));
        assertTrue(statuses.contains("Connecting to https://vpn.example"));
        // The tunnel is built on the service's thread, so the test waits for the shadow builder to
        // record one with MTU 1300.
        assertTrue(waitFor(() -> ShadowVpnServiceBuilder.lastTunnel() != null
                && ShadowVpnServiceBuilder.lastTunnel().mtu == 1300));

        // The same button now disconnects; the inputs unlock once it reads Connect again.
        click(activity, R.id.connectButton);
        assertTrue(waitFor(() -> text(activity, R.id.connectButton).equals("Connect")));
        assertTrue(activity.findViewById(R.id.serverInput).isEnabled());
        assertEquals("Connect is inactive", text(activity, R.id.statusText));
        // Disconnect ends the service's message thread.
        assertTrue(logged("MessageThread", "Exiting Message thread"));
    }

    @Test
    public void onlyChangedSettingsClearTheDeviceKeys() throws Exception {
        ConnectActivity activity = launch();
        grantVpn(activity);
        // A one-byte device.key stands for stored device keys; its existence shows whether connect
        // cleared them.
        File key = new File(activity.getFilesDir(), "device.key");
        Files.write(key.toPath(), new byte[]{1});
        connect(activity, TOKEN);
        // The token differs from the saved empty one, so this connect deletes the key.
        assertFalse(key.exists());

        click(activity, R.id.connectButton);
        waitFor(() -> text(activity, R.id.connectButton).equals("Connect"));
        Files.write(key.toPath(), new byte[]{1});
        // Same settings as the previous connect, so the key written again must survive.
        connect(activity, TOKEN);
        assertTrue(key.exists());
    }

    @Test
    public void secondLaunchShowsSavedSettingsAndCopiesOpensslConfig() throws Exception {
        ConnectActivity first = launch();
        grantVpn(first);
        type(first, R.id.deviceNameInput, "work-phone");
        connect(first, TOKEN);
        first.finish();

        // launch stops the first service and builds a new one and a new activity, which must show
        // the saved token and device name.
        ConnectActivity second = launch();
        assertEquals(TOKEN, text(second, R.id.authTokenInput));
        assertEquals("work-phone", text(second, R.id.deviceNameInput));
        String cache = second.getCacheDir().getAbsolutePath();
        // The config written to the cache dir must name the cache path on exactly one HOME line
        // and two dir lines.
        List<String> config = Files.readAllLines(new File(cache, "obtaren_pq.cnf").toPath());
        assertEquals(1, config.stream().filter(line -> line.equals("HOME = " + cache)).count());
        assertEquals(2, config.stream().filter(line -> line.equals("dir = " + cache)).count());
    }

    @Test
    public void serviceIgnoresCommandsItCannotServe() throws Exception {
        launch();
        ConnectService service = ConnectStart.service;
        // An intent without an action and a null intent must pass through onStartCommand without
        // an exception.
        service.onStartCommand(new android.content.Intent(), 0, 3);
        service.onStartCommand(null, 0, 4);
        // Sends straight to the binder with no replyTo set, so get_status has nowhere to answer.
        Messenger messenger = new Messenger(service.onBind(new android.content.Intent()));
        // In order, these three commands produce the three log lines checked below: no reply
        // Messenger, unhandled cmd, and an exception for null.
        for (String cmd : new String[]{"get_status", "dance", null}) {
            Bundle data = new Bundle();
            data.putString("cmd", cmd);
            Message msg = Message.obtain();
            msg.setData(data);
            messenger.send(msg);
        }
        // Runs queued main-looper work so the messages are handled before the log checks.
        ConnectStart.idle();
        assertTrue(logged("ConnectService", "Cannot send message to app as reply Messenger has not been set!"));
        assertTrue(logged("ConnectService", "Unhandled cmd from app: dance"));
        assertTrue(logged("ConnectService", "Exception while handling service message"));
    }
}
