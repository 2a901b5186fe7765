/*
 * Polls the LibConnect library for text messages from one session and turns them into
 * ConnectService calls. Address and route commands are split into tokens and forwarded as capture
 * range and route changes, status and output lines go to sendStatus, and an /open message launches
 * the login activity. The loop sleeps 100 ms whenever no message is waiting and ends on /bye, on
 * an interrupt during that sleep, or on any exception.
 */
package vpn;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.obtaren.connect.ConnectService;

import libconnect.LibConnect;

public class MessageThread extends Thread {

    private static final int DEFAULT_MTU = 1420;

    private final ConnectService service;
    private final short session;

    public MessageThread(ConnectService service, short session) {
        this.service = service;
        this.session = session;
    }

    @Override
    public void run() {
        Log.i("MessageThread", "Processing messages for session " + session);
        try {
            while (true) {
                // An empty string means nothing is waiting; a null here would throw and end the
                // thread through the outer catch.
                String message = LibConnect.sessionGetMessage(session);
                if (!message.isEmpty()) {
                    // The text after /open is kept out of the log; every other message is logged
                    // in full before dispatch.
                    if (message.startsWith("/open ")) {
                        Log.d("MessageThread", "Received message: /open (redacted)");
                    } else
                        Log.d("MessageThread", "Received message: " + message);
                    if (message.startsWith("ip address add ")) {
                        // Needs exactly eight tokens, with the address at index 3 and the MTU at
                        // index 7; e.g. an eighth token of abc logs a warning and uses 1420.
                        String[] parts = message.split("\\s+");
                        if (parts.length == 8) {
                            String mvpnIP = parts[3];
                            String mtuString = parts[7];
                            int mtu;
                            try {
                                mtu = Integer.parseInt(mtuString);
                            } catch (NumberFormatException e) {
                                Log.w("MessageThread", "Invalid MTU " + mtuString +
                                        " from Connect; using " + DEFAULT_MTU + " instead");
                                mtu = DEFAULT_MTU;
                            }
                            service.setCaptureRange(mvpnIP, mtu);
                        } else
                            Log.w("MessageThread", "Expected ip address add message to have 8 elements!");
                    } else if (message.startsWith("ip route replace ")) {
                        String[] parts = message.split("\\s+");
                        // Route changes need six tokens, and only the token at index 3 is passed
                        // on.
                        if (parts.length == 6) {
                            String route = parts[3];
                            service.addRoute(route);
                        } else
                            Log.w("MessageThread", "Expected ip route replace message to have 6 elements");
                    } else if (message.startsWith("ip route del ")) {
                        String[] parts = message.split("\\s+");
                        if (parts.length == 6) {
                            String route = parts[3];
                            service.deleteRoute(route);
                        } else
                            Log.w("MessageThread", "Expected ip route del message to have 6 elements");
                    } else if (message.startsWith("/status ")) {
                        // Each substring length matches its prefix, e.g. 8 for "/status " and 13
                        // for "/msg stdout: "; code 0 goes with status and stdout lines, 1 with
                        // stderr and panic.
                        service.sendStatus(0, message.substring(8));
                    } else if (message.startsWith("/msg stdout: ")) {
                        service.sendStatus(0, message.substring(13));
                    } else if (message.startsWith("/msg stderr: ")) {
                        service.sendStatus(1, message.substring(13));
                    } else if (message.startsWith("/msg panic: ")) {
                        service.sendStatus(1, message.substring(12));
                    } else if (message.equals("/bye")) {
                        Log.i("MessageThread", "Exiting message thread.");
                        break;
                    } else if (message.startsWith("/open ")) {
                        String authSpec = message.substring(6);
                        Log.d("MessageThread", "Starting login Intent");
                        Intent intent = new Intent();
                        // The login activity is addressed by explicit component in the service's
                        // own package; NEW_TASK is needed to start an activity from a service
                        // context, and SINGLE_TOP reuses a login screen already on top.
                        intent.setComponent(new ComponentName(service.getPackageName(), "com.obtaren.connect.ConnectActivity"));
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Intent.EXTRA_TEXT, "login");
                        intent.putExtra("auth_spec", authSpec);
                        service.startActivity(intent);
                    } else
                        Log.d("MessageThread", "Ignoring message: " + message);
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt during the wait ends the loop, which gives other code a way
                        // to stop the thread.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MessageThread", "Exception while processing MVPN message", e);
        }
        Log.d("MessageThread", "Exiting Message thread");
    }
}
