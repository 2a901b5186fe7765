package com.obtaren.connect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import vpn.DrawableIds;

/**
 * Starts the app in its host (Robolectric): the launcher ConnectActivity from its launcher intent,
 * with ConnectService created and bound as the system would do it. Run it with
 * {@code mvn -B test -Dtest=ConnectStart}; the tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectStart {

    static ConnectService service;
    static ActivityController<ConnectActivity> screen;

    /**
     * Opens the main screen, the app's service created anew first, so that bindService finds its
     * binder.
     */
    static ConnectActivity launch() {
        stop();
        Application app = RuntimeEnvironment.getApplication();
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d12e4b687");
        Intent serviceIntent = new Intent(app, ConnectService.class);
        service = Robolectric.buildService(ConnectService.class, serviceIntent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectService.class), service.onBind(serviceIntent));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(ConnectActivity.class, launcher).setup();
        return screen.get();
    }

    /**
     * Answers the system's VPN consent screen, then hands the service the app's start intent. A user
     * who has not consented yet first accepts and presses Connect, which brings that screen up.
     */
    static void grantVpn(ConnectActivity activity) {
        if (!activity.getSharedPreferences("VpnData", 0).getBoolean("userConsent", false)) {
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            click(activity, R.id.connectButton);
        }
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        service.onStartCommand(shadowOf(activity.getApplication()).getNextStartedService(), 0, 2);
        idle();
    }

    /** Ends what a test started: the service stops its thread, as when the system destroys it. */
    static void stop() {
        if (service != null)
            service.onDestroy();
        service = null;
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(text));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the service's threads run, idling the main looper, until done holds (20 s at most). */
    static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        return done.getAsBoolean();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks a button of the dialog on top. */
    static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** After grantVpn: sets the token and connects; waits until the screen says Disconnect. */
    static void connect(ConnectActivity activity, String token) {
        ((TextView) activity.findViewById(R.id.authTokenInput)).setText(token);
        click(activity, R.id.connectButton);
        waitFor(() -> text(activity, R.id.connectButton).equals("Disconnect"));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void start() {
        ConnectActivity activity = launch();
        grantVpn(activity);
        int[] ids = {DrawableIds.serverInput, DrawableIds.usernameInput, DrawableIds.authTokenInput,
                DrawableIds.deviceNameInput, DrawableIds.mtuInput, DrawableIds.statusText,
                DrawableIds.connectButton};
        for (int id : ids)
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + text(activity, id));
    }
}
