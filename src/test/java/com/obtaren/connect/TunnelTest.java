/*
 * Drives the app's VPN service end to end under Robolectric. Each test launches the activity
 * through ConnectStart, sends the service commands in a Message through its bound Messenger, and
 * waits for ShadowVpnServiceBuilder to record an established tunnel. LibConnect emits the
 * session's status, address and route messages and echoes IPv4 ICMP requests back. This lets the
 * tests check the built tunnel's MTU, addresses and routes, the service's log lines, and packets
 * written to the tunnel's device side. Since tunnels only grows, tests read its size before an
 * action and wait for an entry past that count.
 */
package com.obtaren.connect;

import static com.obtaren.connect.ConnectStart.grantVpn;
import static com.obtaren.connect.ConnectStart.launch;
import static com.obtaren.connect.ConnectStart.logged;
import static com.obtaren.connect.ConnectStart.text;
import static com.obtaren.connect.ConnectStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import libconnect.LibConnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import tun.ShadowVpnServiceBuilder;
import tun.ShadowVpnServiceBuilder.Tunnel;
import vpn.MessageThread;
import vpn.Route;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {

    @After
    public void stopService() {
        // Runs after each test, whether it passed or failed.
        ConnectStart.stop();
    }

    /** Sends the service a command as the app does; a start carries the given MTU text. */
    private static void send(String cmd, String mtu) throws Exception {
        // Every command from this overload names the same server; a null MTU, as stop passes, puts
        // a null string in the bundle.
        send(cmd, "https://vpn.example", mtu);
    }

    private static void send(String cmd, String server, String mtu) throws Exception {
        Bundle data = new Bundle();
        data.putString("cmd", cmd);
        data.putString("vpnServer", server);
        data.putString("userName", "ann@corp.example");
        data.putString("authToken", "0123456789abcdef0123456789abcdef01234567");
        data.putString("deviceName", "phone");
        data.putString("mtu", mtu);
        Message msg = Message.obtain();
        msg.setData(data);
        // The message goes through a Messenger on the binder from onBind, the path a bound client
        // uses.
        new Messenger(ConnectStart.service.onBind(new Intent())).send(msg);
        ConnectStart.idle();
    }

    /** Waits for a tunnel built after the given count of tunnels. */
    private static Tunnel tunnelAfter(int count) {
        // Fails the test if no new tunnel appears in time; comparing against the earlier count
        // keeps a tunnel from an earlier start from being taken as the new one.
        assertTrue(waitFor(() -> ShadowVpnServiceBuilder.tunnels.size() > count));
        return ShadowVpnServiceBuilder.lastTunnel();
    }

    /** Opens the app and starts its service with the given MTU; returns the tunnel it builds. */
    private static Tunnel launchAndStart(String mtu) throws Exception {
        launch();
        // Counted before the start, so tunnelAfter only accepts a tunnel this start built.
        int count = ShadowVpnServiceBuilder.tunnels.size();
        send("start", mtu);
        return tunnelAfter(count);
    }

    private static byte[] receive(Tunnel tunnel) throws Exception {
        ByteBuffer in = ByteBuffer.allocate(2048);
        // Non-blocking, so read returns 0 while nothing has arrived and waitFor can keep polling.
        tunnel.device.configureBlocking(false);
        waitFor(() -> {
            try {
                return tunnel.device.read(in) > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Copies only the bytes read: one datagram, that is one IP packet.
        return Arrays.copyOf(in.array(), in.position());
    }

    /** An IPv4 packet from 100.64.1.2 to 10.0.0.1. */
    private static byte[] ipv4(int protocol, byte[] payload) {
        ByteBuffer packet = ByteBuffer.allocate(20 + payload.length);
        // The header has no options: 0x45 is version 4 with a 5-word header, followed by the total
        // length (30 for a 10-byte payload), a zero identification and fragment word, TTL 64, the
        // protocol and a zero checksum.
        packet.put((byte) 0x45).put((byte) 0).putShort((short) (20 + payload.length)).putInt(0)
                .put((byte) 64).put((byte) protocol).putShort((short) 0)
                .put(new byte[]{100, 64, 1, 2}).put(new byte[]{10, 0, 0, 1}).put(payload);
        return packet.array();
    }

    @Test
    public void addressMessageBuildsTheTunnel() throws Exception {
        Tunnel tunnel = launchAndStart("1380");

        assertEquals("connect", tunnel.session);
        assertEquals(1380, tunnel.mtu);
        assertEquals(1, tunnel.addresses.size());
        // The library sends its address with /10, but the tunnel gets it as a single /32 host
        // address.
        assertTrue(tunnel.addresses.get(0).matches("100\\.\\d+\\.\\d+\\.\\d+/32"));
        assertEquals(List.of("100.64.0.0/10"), tunnel.routes);
    }

    @Test
    public void unusableMtuTextFromTheLibrary() throws Exception {
        launch();
        int count = ShadowVpnServiceBuilder.tunnels.size();
        // MTU text that is not a number still yields a tunnel, at 1420.
        send("start", "jumbo");
        assertEquals(1420, tunnelAfter(count).mtu);
        send("stop", null);

        // The space splits the library's ip address add line into 9 words instead of 8, so the
        // message is rejected and no tunnel is built.
        send("start", "1 2");
        assertTrue(waitFor(() -> logged("MessageThread", "Expected ip address add message to have 8 elements!")));
        assertEquals(count + 1, ShadowVpnServiceBuilder.tunnels.size());
    }

    @Test
    public void changedRoutesRebuildTheTunnel() throws Exception {
        int count = ShadowVpnServiceBuilder.tunnels.size();
        launchAndStart("1400");
        ConnectService service = ConnectStart.service;
        // Waits until the service has handled the library's own route before routes are added by
        // hand.
        assertTrue(waitFor(() -> logged("ConnectService", "Won't add route 100.64.0.0/10 as it's already covered")));
        service.addRoute("100.64.8.0/24");
        service.addRoute("10.20.0.1/16");
        service.addRoute("10.20/16");
        service.addRoute("10.20.0.0/16");

        // count + 1 because launchAndStart already built one tunnel; the new route causes a
        // second.
        Tunnel rebuilt = tunnelAfter(count + 1);
        // Sorted because the order of the rebuilt routes is not part of what is checked.
        assertEquals(List.of("10.20.0.0/16", "100.64.0.0/10"), rebuilt.routes.stream().sorted().toList());
        assertTrue(logged("ConnectService", "Won't add route 100.64.8.0/24 as it's already covered"));
        assertTrue(logged("ConnectService", "Won't add route 10.20.0.1/16 as it's invalid"));
        assertTrue(logged("ConnectService", "Won't add route 10.20/16 as it's invalid"));
    }

    @Test
    public void libraryMessagesBecomeServiceCalls() throws Exception {
        ConnectActivity activity = launch();
        grantVpn(activity);
        int count = ShadowVpnServiceBuilder.tunnels.size();
        short session = LibConnect.sessionCreate();
        LibConnect.sessionSetConfig(session, "username", "ann@corp.example");
        // This first start fails and queues "vpn_server is not set", since vpn_server is still
        // unset.
        LibConnect.sessionStart(session);
        LibConnect.sessionSetConfig(session, "vpn_server", "https://vpn.example");
        LibConnect.sessionSetConfig(session, "interface_name", "connect");
        LibConnect.sessionSetConfig(session, "mtu", "1400");
        LibConnect.sessionSetConfig(session, "mvpn_auth_token", "0123456789abcdef0123456789abcdef01234567");
        // With the server and a token set, this start queues the status, authentication, address
        // and route messages.
        LibConnect.sessionStart(session);
        // vpnStop queues the route delete and sessionDestroy queues /bye, so the whole message
        // sequence is waiting before the thread starts.
        LibConnect.vpnStop(LibConnect.vpnStart(session));
        LibConnect.sessionDestroy(session);

        MessageThread thread = new MessageThread(ConnectStart.service, session);
        thread.start();
        // Waits up to 5 seconds; the thread is expected to have finished the queue by then.
        thread.join(5000);
        ConnectStart.idle();

        assertFalse(thread.isAlive());
        assertEquals(1400, tunnelAfter(count).mtu);
        assertTrue(logged("ConnectService", "Will add route 100.64.0.0/10"));
        assertTrue(logged("ConnectService", "Will delete route 100.64.0.0/10"));
        assertFalse(logged("ConnectService", "Won't delete route"));
        // The error from the failed first start ends up as the activity's status text.
        assertEquals("vpn_server is not set", text(activity, R.id.statusText));
    }

    @Test
    public void packetsCrossTheTunnelUntilDisconnect() throws Exception {
        Tunnel tunnel = launchAndStart("1400");
        // ICMP type 8, code 0 echo request with id 1, sequence 1 and the data "hi".
        byte[] echo = ipv4(1, new byte[]{8, 0, (byte) 0xf7, (byte) 0xfd, 0, 1, 0, 1, 'h', 'i'});
        tunnel.device.write(ByteBuffer.wrap(echo));
        byte[] reply = receive(tunnel);
        assertEquals(echo.length, reply.length);
        // reply[20] is the ICMP type, and 0 means echo reply.
        assertEquals(0, reply[20]);
        // The reply's destination, bytes 16 to 19, must be the request's source, bytes 12 to 15.
        assertArrayEquals(Arrays.copyOfRange(echo, 12, 16), Arrays.copyOfRange(reply, 16, 20));

        ByteBuffer dns = ByteBuffer.allocate(37);
        // The 8-byte UDP header declares 37 bytes: 8 + a 12-byte DNS header with id 0x1234 (4660)
        // and one question + 13 bytes for example.com + 4 bytes of type and class.
        dns.putShort((short) 40000).putShort((short) 53).putShort((short) 37).putShort((short) 0)
                .putShort((short) 0x1234).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0)
                .put(new byte[]{7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0})
                .putShort((short) 1).putShort((short) 1);
        tunnel.device.write(ByteBuffer.wrap(ipv4(17, dns.array())));
        // Three bytes cannot hold a UDP header, so this 20 + 3 = 23 byte packet cannot be decoded.
        tunnel.device.write(ByteBuffer.wrap(ipv4(17, new byte[]{0, 53, 0})));
        tunnel.device.write(ByteBuffer.wrap(echo));
        // LibConnect drops both UDP packets, so the next packet read is the echo reply.
        assertEquals(echo.length, receive(tunnel).length);
        assertTrue(logged("PacketBuffer", "UDP (sport: 40000, dport: 53) DNS query id 4660 questions [example.com type 1]"));
        assertTrue(logged("PacketBuffer", "Could not decode packet of 23 bytes"));

        // Keeps the tunnel busy while stop runs; the loop ends once a write fails after the
        // interrupt or after the channel closes.
        Thread traffic = new Thread(() -> {
            try {
                while (true)
                    tunnel.device.write(ByteBuffer.wrap(echo));
            } catch (Exception e) {
                // Interrupted: the channel is closed.
            }
        });
        traffic.start();
        // Waits for one reply, so traffic is flowing when stop arrives.
        receive(tunnel);
        send("stop", null);
        traffic.interrupt();
        List<String> log = ShadowLog.getLogsForTag("ConnectService").stream().map(entry -> entry.msg).toList();
        int stopped = log.indexOf("Connect stopping");
        // The session must be destroyed after "Connect stopping" is logged, not just somewhere in
        // the log.
        assertTrue(stopped >= 0 && log.subList(stopped, log.size()).stream().anyMatch(m -> m.startsWith("Destroy Connect session")));
        // closed() checks the app's file descriptor, so the app must have closed its end.
        assertTrue(tunnel.closed());
    }

    @Test
    public void aStartAfterAFailedOneReleasesItsSession() throws Exception {
        launch();
        // A null server makes the library's sessionStart fail, and the service logs that it is
        // stopping.
        send("start", null, "1400");
        assertTrue(waitFor(() -> logged("ConnectService", "Connect stopping")));
        // getAllStackTraces lists only live threads, so these are the MessageThreads left by the
        // failed start.
        List<Thread> failed = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof MessageThread).toList();
        assertFalse(failed.isEmpty());

        int count = ShadowVpnServiceBuilder.tunnels.size();
        send("start", "1400");
        tunnelAfter(count);
        // The second start must let every thread from the failed start finish.
        assertTrue(waitFor(() -> failed.stream().noneMatch(Thread::isAlive)));
    }

    @Test
    public void routesParseAndOverlap() {
        // An address without a prefix is a /32 host route.
        Route host = new Route("192.168.1.7");
        assertTrue(host.isValid());
        assertEquals("192.168.1.7", host.getAddress());
        assertEquals(32, host.getPrefixLength());
        Route net = new Route("192.168.0.0/16");
        assertEquals(16, net.getPrefixLength());
        assertTrue(net.overlaps(host));
        assertTrue(host.overlaps(net));
        assertFalse(net.overlaps(new Route("192.169.0.0/16")));
        // Cases in order: a prefix over 32, only three parts, an octet over 255, non-numeric
        // parts, two slashes; each is invalid with prefix 0.
        for (String bad : new String[]{"192.168.0.0/33", "192.168.0", "192.168.0.256", "a.b.c.d/8", "10.0.0.0/8/1"}) {
            assertFalse(bad, new Route(bad).isValid());
            assertEquals(bad, 0, new Route(bad).getPrefixLength());
        }
        assertFalse(new Route("10.1.0.0/8").isValid());
    }
}
