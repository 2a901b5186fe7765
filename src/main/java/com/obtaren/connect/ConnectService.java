/*
 * Runs a Connect session on a worker thread and moves IP packets between the Android tunnel and
 * the LibConnect library. The app sends command Bundles through a Messenger handled on the main
 * looper. "start" launches ConnectThread, whose run() creates, configures and starts a session and
 * VPN and then loops in processPackets. "stop" interrupts and joins that thread before releasing
 * the VPN, session and tunnel. The tunnel itself is built by the public setCaptureRange, which
 * processPackets waits for, and addRoute or deleteRoute changes are applied later when shouldStop
 * rebuilds the tunnel. Status goes back to the app through the "replyTo" Messenger taken from the
 * start intent.
 */
package com.obtaren.connect;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import vpn.PacketBuffer;
import vpn.MessageThread;
import vpn.Route;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Set;

import libconnect.LibConnect;

public class ConnectService extends VpnService implements Runnable
{
  private static final String TAG = "ConnectService";
  // Status types reported to the app
  private static final int STATUS_PROGRESS = 0;
  private static final int STATUS_ERROR = 1;
  private static final int STATUS_THREAD = 2;
  /**
   * Keyed by the exact CIDR string given to addRoute, with Route values; being a raw map, every
   * read casts. establishVpn turns each entry into a tunnel route.
   */
  private final HashMap routes   = new HashMap<>();
  private MessageThread messageThread;
  /**
   * vpnIp and mtu are kept by setCaptureRange so shouldStop can rebuild the tunnel with the same
   * address and MTU when routes change.
   */
  private String vpnIp;
  private int mtu;
  /**
   * Source address for outbound packets, converted to a 32-bit number by Utils.ipv4ToLong for each
   * writePacket call.
   */
  private InetAddress vpnAddress;
  /**
   * Set by addRoute and deleteRoute, and cleared only by a successful establishVpn; shouldStop
   * rebuilds the tunnel only after nextRouteCheck has passed.
   */
  private boolean routesChanged = false;
  private Instant nextRouteCheck;
  /**
   * Command Bundle from the last "start"; configureSession reads server, user, token, device name
   * and mtu from it.
   */
  private Bundle startConfig;
  private Messenger serviceMessenger;
  private ParcelFileDescriptor tunnelDescriptor;
  /**
   * tunnelInput and tunnelOutput are null whenever no tunnel is open; processPackets polls until
   * both are set.
   */
  private FileInputStream tunnelInput;
  private FileOutputStream tunnelOutput;
  private Thread connectThread;
  /**
   * 0 means no session or VPN. The library returns 0 on failure, and stopConnect, or the next
   * startConnect, resets these to 0 after releasing them.
   */
  private short sessionHandle                   = 0;
  private short vpnHandle                       = 0;
  private Messenger replyMessenger              = null;

  @Override
  public synchronized void run()
    {
      try {
        Log.i(TAG, "Starting Connect thread");
        // Each start begins with the single default route, so routes added during an earlier run
        // are not carried over.
        routes.clear();
        addRoute("100.64.0.0/10");
        sendStatus(STATUS_PROGRESS, "Connect is activating");
        // The handle is stored before the check, so a failed create leaves 0, which stopConnect
        // and startConnect treat as nothing to release.
        if ((sessionHandle = LibConnect.sessionCreate()) == 0)
          throw new Exception("Failed to create Connect session");
        Log.d(TAG, "Created Connect session with handle " + sessionHandle);
        configureSession();
        // The message thread gets the session handle and is started before startSession, so it is
        // already running while the start attempts are made.
        messageThread = new MessageThread(this, sessionHandle);
        messageThread.start();
        if (!startSession())
          throw new Exception("Failed to start Connect session");
        if ((vpnHandle = LibConnect.vpnStart(sessionHandle)) == 0)
          throw new Exception("Failed to start Connect VPN");
        Log.d(TAG, "Started Connect VPN with handle " + vpnHandle);
        sendStatus(STATUS_PROGRESS, "Connect is active");
        // Blocks until the packet loop ends through interrupt, a failed tunnel rebuild or an
        // exception.
        processPackets();
      } catch (Exception e) {
        Log.e(TAG, "Exception in ConnectService thread", e);
        sendStatus(STATUS_ERROR, e.getMessage());
      }
      Log.i(TAG, "Connect stopping");
      // Sent after both a normal end and an error, so the app always learns that the thread has
      // finished.
      sendStatus(STATUS_THREAD, "stopped");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "Starting service");
        // Status messages are dropped until this is set (see sendReply). A sticky restart brings
        // no intent.
        if (intent != null)
            replyMessenger = intent.getParcelableExtra("replyTo");
        // A new Messenger is made on every start command; onBind hands out its binder, so binding
        // for commands needs a start command first.
        serviceMessenger = new Messenger(new MessageHandler(this));
        return START_STICKY;
    }

    public void deleteRoute(String route)
    {
        Log.d(TAG, "Will delete route " + route);
        // Removal needs the same CIDR string that addRoute stored; a route that addRoute skipped
        // as overlapping was never stored and is only logged here.
        Route oldRoute = (Route)routes.remove(route);
        if (oldRoute != null)
            routesChanged = true;
        else
            Log.i(TAG, "Won't delete route " + route + " as we're not currently using it");
    }
    public void sendStatus(int statusType, String status)
    {
        // Every status message uses the same two keys: statusType, one of the STATUS_ constants,
        // and the status text.
        Bundle b = new Bundle();
        b.putInt("statusType",  statusType);
        b.putString("status",  status);
        sendReply(b);
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "Binding service");
        String action = intent.getAction();
        // The system binds with the VpnService interface action and must get the VpnService
        // binder; any other bind gets the command Messenger.
        if (action != null && action.equals(VpnService.SERVICE_INTERFACE))
            return super.onBind(intent);
        else
            return serviceMessenger.getBinder();
    }
    @Override
    public void onDestroy()
    {
        Log.d(TAG, "Destroying service");
        // stopConnect skips handles already zeroed, so calling it again after a "stop" command
        // releases nothing twice.
        stopConnect();
        super.onDestroy();
    }
    public void setCaptureRange(String captureRange, int mtu)
    {
        Log.i(TAG, "Setting VPN IP capture range to " + captureRange);
        String[] parts = captureRange.split("/");
        if (parts.length != 2)
        {
            Log.e(TAG, "Invalid CIDR!");
            return;
        }
        String vpnIp = parts[0];
        try
        {
            vpnAddress = InetAddress.getByName(vpnIp);
        } catch (Exception e) {
            // On failure vpnAddress keeps its previous value and the tunnel is still built below.
            Log.e(TAG,"Failed to create InetAddress from " + vpnIp);
        }
        // The result is ignored and vpnIp and mtu are saved even after a failed establish, so a
        // later route rebuild retries with them.
        establishVpn(vpnIp, mtu);
        this.vpnIp = vpnIp;
        this.mtu = mtu;
    }
  private void configureSession()
  {
      LibConnect.sessionSetConfig(sessionHandle, "vpn_server", startConfig.getString("vpnServer"));
      LibConnect.sessionSetConfig(sessionHandle, "username", startConfig.getString("userName"));
      String tokenName = "mvpn_auth_token";
      String token = startConfig.getString("authToken");
      // A missing or empty token leaves mvpn_auth_token unset, and the session and CSRF values
      // then come later through setAuthDetails.
      if (token == null || token.isEmpty())
      {
          Log.i(TAG, "Will use interactive authentication");
      } else {
          Log.i(TAG,"Will use an authentication token");
          LibConnect.sessionSetConfig(sessionHandle, tokenName, token);
      }
      LibConnect.sessionSetConfig(sessionHandle, "interface_name", "connect");
      LibConnect.sessionSetConfig(sessionHandle, "local_listen_port", "18325");
      LibConnect.sessionSetConfig(sessionHandle, "client_host_name", startConfig.getString("deviceName"));
      // The library's MTU comes from the start Bundle as a string, separately from the mtu that
      // setCaptureRange gives the tunnel.
      LibConnect.sessionSetConfig(sessionHandle, "mtu", startConfig.getString("mtu"));
      LibConnect.sessionSetConfig(sessionHandle, "session_listener", "1");
      // Keys live in the app's files directory, which startConnect empties when clearDeviceKeys is
      // set; the API socket path below is also in that directory.
      String keyDir = getFilesDir().getAbsolutePath();
      LibConnect.sessionSetConfig(sessionHandle, "key_dir", keyDir);
      Log.d(TAG, "Key dir: " + keyDir);
      String tempDir = getCacheDir().getAbsolutePath();
      LibConnect.sessionSetConfig(sessionHandle, "temp_dir", tempDir);
      Log.d(TAG, "Temp dir: " + tempDir);
      String apiPath = keyDir + "/api";
      String tun = "127.0.0.1:0";
      LibConnect.sessionSetConfig(sessionHandle, "tunnel_interface_path", tun);
      LibConnect.sessionSetConfig(sessionHandle, "socket_api_path", apiPath);
      Log.d(TAG, "tun = " + tun);
      Log.d(TAG, "api = " + apiPath );
  }
  private boolean establishVpn(String vpnIp, int mtu)
  {
      boolean isEstablished = true;
      if (tunnelDescriptor == null)
          Log.i(TAG, "Establishing VPN Service");
      else
          Log.i(TAG, "Re-establishing VPN Service");
      // The old streams are closed and nulled first; the packet loop reads these fields on every
      // pass, so it switches to the new streams once they are set.
      Utils.closeAll(tunnelInput, tunnelOutput);
      tunnelOutput = null;
      tunnelInput = null;
      try
      {
          Builder builder = new Builder()
                  .setSession("connect")
                  .addAddress(vpnIp, 32)
                  .setMtu(mtu);
          for (String key : (Set<String>) routes.keySet())
          {
              Route route = (Route)routes.get(key);
              Log.d(TAG, "Using route " + route);
              builder.addRoute(route.getAddress(), route.getPrefixLength());
          }
          ParcelFileDescriptor oldDescriptor = tunnelDescriptor;
          // The new descriptor is established before the old one is closed; establish returns null
          // when the app is not prepared as a VPN.
          tunnelDescriptor = builder.establish();
          Utils.closeAll(oldDescriptor);
          if (tunnelDescriptor != null )
          {
              tunnelInput = new FileInputStream(tunnelDescriptor.getFileDescriptor());
              tunnelOutput = new FileOutputStream(tunnelDescriptor.getFileDescriptor());
              // A fresh tunnel is checked for route changes no sooner than 15 seconds later.
              nextRouteCheck = Instant.now().plus(15, ChronoUnit.SECONDS);
              routesChanged = false;
          } else {
              Log.e(TAG, "Failed to establish VPN service");
              // On failure both streams stay null and the old descriptor is already closed, so no
              // tunnel remains.
              isEstablished = false;
          }
      } catch (Exception e)
      {
          Log.e(TAG, "Exception while configuring Android VPN", e);
          sendStatus(STATUS_ERROR, "Failed to establish VPN");
          isEstablished = false;
      }
      return isEstablished;
  }
  private long runPeriodicEvents(long lastEventTime)
  {
      // Runs one library event at most every 500 ms: with lastEventTime 1000, now 1400 returns
      // 1000 with no call, and now 1500 calls the library and returns 1500.
      long now = System.currentTimeMillis();
      if (now - lastEventTime >= 500)
      {
          LibConnect.runEventloopEvent(vpnHandle, sessionHandle);
          lastEventTime = now;
      }
      return lastEventTime;
  }
  private void processPackets()
  {
      if (tunnelInput == null || tunnelOutput == null)
      {
          Log.i(TAG,"Waiting for VPN Service to be established...");
          // Waits in 100 ms steps for setCaptureRange's establishVpn to open the streams; an
          // interrupt here ends the thread before any packet is moved.
          while (tunnelInput == null || tunnelOutput == null)
          {
              try { Thread.sleep(100); } catch (InterruptedException e)
              {
                  Log.e(TAG, "Thread interrupted before packet processing began");
                  return;
              }
          }
      }
      Log.d(TAG, "Processing packets");
      // One 32767-byte buffer is reused for every outbound packet; its backing array is read into
      // directly.
      ByteBuffer buffer = ByteBuffer.allocate(32767);
      long lastEventTime = System.currentTimeMillis();
      boolean mayBusyWait = false;
      try
      {
          while (!shouldStop(mayBusyWait))
          {
              // Inbound packets are only read once the tunnel had nothing outbound
              boolean outboundIdle = forwardOutbound(tunnelInput, buffer);
              // mayBusyWait becomes true only when both directions were idle, which makes the next
              // shouldStop sleep 50 ms.
              mayBusyWait = outboundIdle && forwardInbound(tunnelOutput);
              lastEventTime = runPeriodicEvents(lastEventTime);
          }
      } catch (Exception e) {
          Log.e(TAG, "Exception while processing packets", e);
      }
      // Only the streams are closed here; the descriptor stays open until stopConnect.
      Utils.closeAll(tunnelInput, tunnelOutput);
      tunnelInput = null;
      tunnelOutput = null;
  }
  private void reportThreadStatus()
  {
      if(connectThread!=null)
      {
          // "started" is reported only for a thread that exists and is still alive; every other
          // case reports "stopped".
          if (connectThread.isAlive())
              sendStatus(STATUS_THREAD, "started");
          else
              sendStatus(STATUS_THREAD, "stopped");
      }
      else
          sendStatus(STATUS_THREAD, "stopped");
  }
  private void sendReply(Bundle config)
  {
      // With no reply Messenger every status is dropped, including errors.
      if (replyMessenger == null)
      {
          Log.e(TAG, "Cannot send message to app as reply Messenger has not been set!");
          return;
      }
      // what and both args are 0; the app reads everything from the data Bundle.
      Message msg = Message.obtain(null, 0, 0, 0);
      msg.setData(config);
      try
      {
          replyMessenger.send(msg);
      } catch (Exception e) {
          Log.e(TAG, "Exception while sending message to app", e);
      }
  }
  private void setAuthDetails(Bundle details)
  {
      // Needs a live session, so the app's auth reply has to arrive after run() has created one
      // and before stopConnect destroys it.
      if (sessionHandle == 0)
      {
          Log.e(TAG, "Cannot set authtentication details as there is no Connect session");
          return;
      }
      Log.i(TAG, "Setting auth details...");
      sendStatus(STATUS_PROGRESS, "Authenticating...");
      String session = details.getString("sessionId");
      String token = details.getString("csrfToken");
      LibConnect.sessionSetConfig(sessionHandle, "server_csrftoken", token);
      LibConnect.sessionSetConfig(sessionHandle, "server_sessionid", session);
  }
  /**
   * Returns true to end the packet loop: on interrupt, which is how stopConnect stops the thread,
   * or when rebuilding the tunnel fails.
   */
  private boolean shouldStop(boolean mayBusyWait)
  {
      boolean shouldStop = Thread.currentThread().isInterrupted();
      // Take a break if we have nothing to do
      if(mayBusyWait)
      {
          try
          {
              Thread.sleep(50);
          } catch (InterruptedException e)
          {
              shouldStop = true;
              Log.i(TAG, "Got interrupted while sleeping");
          }
      }
      if (!shouldStop)
      {
          // Adjust routes if they've changed but not too often
          Instant currentTime = Instant.now();
          // Route checks are rate limited: with a tunnel up at t=0 and a route added at t=5, the
          // rebuild happens on the first pass after t=15. If nothing had changed by t=15, the next
          // check would be at t=45.
          if (currentTime.isAfter(nextRouteCheck))
          {
              if(routesChanged)
              {
                  // A failed rebuild leaves no tunnel, so the loop ends instead of reading closed
                  // streams.
                  if(!establishVpn(vpnIp, mtu))
                  {
                      shouldStop = true;
                  }
              }
              else
                  nextRouteCheck = currentTime.plus(30, ChronoUnit.SECONDS);
          }
      }
      return shouldStop;
  }
  private void startConnect(Bundle startConfig)
  {
      Log.i(TAG, "Starting Connect");
      // Only one ConnectThread may run; a finished one is simply replaced.
      if (connectThread != null)
      {
          if (connectThread.isAlive())
          {
              Log.e(TAG, "Connect thread is already running!");
              return;
          }
      }
      this.startConfig = startConfig;
      Log.i(TAG, "Starting Connect...");
      // A start that failed leaves its VPN, session and message thread behind; release them first.
      if (vpnHandle != 0)
      {
          LibConnect.vpnStop(vpnHandle);
          vpnHandle = 0;
      }
      if (sessionHandle != 0)
      {
          LibConnect.sessionDestroy(sessionHandle);
          sessionHandle = 0;
      }
      if (messageThread != null)
          messageThread.interrupt();
      // Empties the files directory, which configureSession passes to the library as key_dir.
      if(startConfig.getBoolean("clearDeviceKeys", false))
      {
        Log.i(TAG, "Clearing device keys");
        Utils.deleteDirectory(getFilesDir());
      }
      connectThread = new Thread(null, this, "ConnectThread");
      connectThread.start();
      // Reported right after start(), so the app normally sees "started".
      reportThreadStatus();
  }
  private boolean startSession()
  {
      boolean success = false;
      try {
          int maxAttempts = 10;
          int attempt = 0;
          // Up to 10 back-to-back attempts with no delay; an attempt counts as success only when
          // sessionStart returns the same handle.
          while (!success && attempt < maxAttempts)
          {
              attempt++;
              Log.d(TAG,"SessionLibConnect. start attempt " + attempt);
              if(LibConnect.sessionStart(sessionHandle) == sessionHandle)
                  success = true;
          }
          if(success)
              Log.i(TAG, "Started session successfully");
          else
              Log.e(TAG, "Failed to start session");
      } catch (Exception e) {
              Log.e(TAG, "Exception while starting Connect session", e);
      }
      return success;
  }
  /**
   * Waits for ConnectThread to exit after interrupting it, so the VPN and session are released only
   * once it no longer uses them. The VPN is stopped before its session is destroyed. Handles are
   * zeroed so a second call, such as from onDestroy, skips them.
   */
  private void stopConnect()
  {
      Log.i(TAG, "Stopping Connect");
      if (connectThread != null)
      {
          if (connectThread.isAlive())
          {
              Log.i(TAG, "Interrupting Connect thread");
              connectThread.interrupt();
              // join runs on the main looper's thread when this comes from a "stop" command, so
              // that thread blocks until the packet loop sees the interrupt.
              try { connectThread.join(); } catch (InterruptedException e)
              {
                  Log.e(TAG, "Interrupted while waiting for Connect thread");
              }
              connectThread = null;
          }
      }
        reportThreadStatus();
      sendStatus(STATUS_PROGRESS, "Connect is deactivating");
      if (vpnHandle != 0)
      {
          Log.i(TAG, "Stopping Connect VPN " + vpnHandle);
          LibConnect.vpnStop(vpnHandle);
          vpnHandle = 0;
      }
      if (sessionHandle != 0)
      {
          Log.i(TAG, "Destroy Connect session " + sessionHandle);
          LibConnect.sessionDestroy(sessionHandle);
          sessionHandle = 0;
      }
      if (messageThread != null)
      {
          Log.i(TAG, "Interrupting Message thread");
          messageThread.interrupt();
          messageThread = null;
      }
      // The tunnel descriptor is closed only here, after the worker thread has already closed its
      // streams.
      Utils.closeAll(tunnelDescriptor);
      tunnelDescriptor = null;
      sendStatus(STATUS_PROGRESS, "Connect is inactive");
      // Ending the service can lead to onDestroy, which calls this method again; by then the
      // handles are zero and the thread is gone.
      stopSelf();
  }
  private boolean forwardOutbound(FileInputStream in, ByteBuffer buffer)
  {
      boolean mayBusyWait = false;
      int read = 0;
      try {
          // Read the outgoing packet from the input stream.
          read = in.read(buffer.array());
      } catch (Exception e) {
          Log.e(TAG, "Exception while reading packet from input stream", e);
      }
      if (read == 0)
      {
          mayBusyWait = true;
      } else {
          // Pass packet to the Connect library
          buffer.limit(read);
          PacketBuffer p = new PacketBuffer(buffer);
          // The source address is recomputed from vpnAddress for every packet, so a new capture
          // range takes effect at once.
          long src = Utils.ipv4ToLong(vpnAddress);
          LibConnect.writePacket(sessionHandle, vpnHandle, p.getBuffer().array(), src);
          // clear resets the limit set above so the next read can fill the whole array again.
          buffer.clear();
          mayBusyWait = false;
      }
      return mayBusyWait;
  }
  private boolean forwardInbound(FileOutputStream out)
  {
      boolean mayBusyWait = false;
      // A null from the library means no inbound packet is waiting and counts as idle.
      byte[] p = LibConnect.readPacket(sessionHandle, vpnHandle);
      if(p == null)
      {
          mayBusyWait = true;
      } else {
          int validIncomingDataLen = p.length;
          ByteBuffer incomingBuffer = ByteBuffer.wrap(p);
          try {
              incomingBuffer.rewind();
          } catch (Exception e) {
              Log.e(TAG, "Exception while rewinding incoming packet", e);
          }
          mayBusyWait = false;
          try {
              if (validIncomingDataLen == 0)
                Log.e(TAG, "0 bytes received");
              else
              {
                  byte[] f = new PacketBuffer(incomingBuffer).getBuffer().array();
                  // Each packet goes to the tunnel in one write of exactly the library's byte
                  // count.
                  out.write(f, 0, validIncomingDataLen);
              }
          } catch (Exception e) {
              Log.e(TAG, "Exception while writing packet to output stream", e);
          }
          incomingBuffer.clear();
      }
      return mayBusyWait;
  }
  public void addRoute(String ipCidr)
  {
      Route newRoute = new Route(ipCidr);
      if (newRoute.isValid())
      {
          // Check if we already cover this route.
          for (String route : (Set<String>) routes.keySet())
          {
              Route currentRoute = (Route)routes.get(route);
              if (currentRoute.overlaps(newRoute))
              {
                  Log.i(TAG, "Won't add route " + ipCidr + " as it's already covered by " + route);
                  return;
              }
          }
          // Add it
          Log.d(TAG, "Will add route " + ipCidr);
          routes.put(ipCidr, newRoute);
          // The tunnel keeps its old routes until shouldStop's next due check rebuilds it.
          routesChanged = true;
      } else {
          Log.e(TAG, "Won't add route " + ipCidr + " as it's invalid");
      }
  }
  private static class MessageHandler extends Handler
  {
      private final ConnectService service;
      public MessageHandler(ConnectService service)
      {
          // Commands run on the main thread, one at a time in arrival order.
          super(Looper.getMainLooper());
          this.service = service;
      }
      @Override
      public void handleMessage(Message msg)
      {
          try
          {
              Bundle data = msg.getData();
              String cmd = data.getString("cmd");
              int cmdId = -1;
              // A Bundle without "cmd" makes this string switch throw, and the catch below logs
              // it; an unknown name keeps -1 and reaches the default branch.
              switch (cmd)
              {
                  case "get_status":
                      cmdId = 3;
                      break;
                  case "authDetails":
                      cmdId = 2;
                      break;
                  case "stop":
                      cmdId = 1;
                      break;
                  case "start":
                      cmdId = 0;
                      break;
              }
              switch (cmdId)
              {
                  case 3:
                      service.reportThreadStatus();
                      break;
                  case 2:
                      service.setAuthDetails(data);
                      break;
                  case 1:
                      service.stopConnect();
                      break;
                  case 0:
                      service.startConnect(data);
                      break;
                  default:
                      Log.e(TAG, "Unhandled cmd from app: " + cmd);
                      break;
              }
          } catch (Exception e) {
              Log.e(TAG, "Exception while handling service message", e);
          }
          super.handleMessage(msg);
      }
  }
}
