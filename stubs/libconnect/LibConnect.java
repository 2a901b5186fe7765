package libconnect;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native Connect library (the VPN engine), which is not to be had here. It keeps
 * each session's settings and speaks the library's text messages to the app, so the app's own code
 * runs: a session starts once vpn_server and username are set, authenticates with an auth token or
 * through the interactive login (server_sessionid and server_csrftoken), then hands out its tunnel
 * address and route. Its network has no peers: it answers IPv4 ICMP echo requests itself and drops
 * every other packet.
 */
public final class LibConnect {

    private static final String NETWORK = "100.64.0.0/10";

    private static final class Session {
        final Map<String, String> config = new HashMap<>();
        final ArrayDeque<String> messages = new ArrayDeque<>();
        final ArrayDeque<byte[]> packets = new ArrayDeque<>();
        boolean started;
        boolean authenticated;
    }

    private static final Map<Short, Session> sessions = new HashMap<>();
    private static final Map<Short, Short> vpns = new HashMap<>();
    private static short lastHandle = 0;

    private LibConnect() {
    }

    public static boolean isAvailable() {
        return true;
    }

    public static boolean startLogging(boolean verbose) {
        return true;
    }

    public static String version() {
        return "0.0-stand-in";
    }

    private static short nextHandle() {
        if (++lastHandle == 0)
            lastHandle = 1;
        return lastHandle;
    }

    public static synchronized short sessionCreate() {
        short handle = nextHandle();
        sessions.put(handle, new Session());
        return handle;
    }

    public static synchronized void sessionSetConfig(short handle, String key, String value) {
        Session session = sessions.get(handle);
        if (session == null)
            return;
        session.config.put(key, value);
        authenticateWhenReady(session);
    }

    public static synchronized short sessionStart(short handle) {
        Session session = sessions.get(handle);
        if (session == null)
            return 0;
        for (String key : new String[]{"vpn_server", "username"}) {
            if (isEmpty(session.config.get(key))) {
                session.messages.add("/msg stderr: " + key + " is not set");
                return 0;
            }
        }
        String server = session.config.get("vpn_server");
        session.started = true;
        session.messages.add("/status Connecting to " + server);
        if (isEmpty(session.config.get("mvpn_auth_token")))
            session.messages.add("/open " + server + "/login");
        authenticateWhenReady(session);
        return handle;
    }

    private static void authenticateWhenReady(Session session) {
        Map<String, String> config = session.config;
        boolean credentials = !isEmpty(config.get("mvpn_auth_token"))
                || (!isEmpty(config.get("server_sessionid")) && !isEmpty(config.get("server_csrftoken")));
        if (!session.started || session.authenticated || !credentials)
            return;
        session.authenticated = true;
        String device = config.get("interface_name");
        session.messages.add("/msg stdout: Authenticated as " + config.get("username"));
        session.messages.add("ip address add " + clientAddress(config.get("client_host_name")) + "/10 dev "
                + device + " mtu " + config.get("mtu"));
        session.messages.add("ip route replace " + NETWORK + " dev " + device);
    }

    /**
     * An address in 100.64.0.0/10 taken from the device name: never the network's first or last
     * address.
     */
    private static String clientAddress(String deviceName) {
        int host = 1 + Math.floorMod(String.valueOf(deviceName).hashCode(), (1 << 22) - 2);
        int address = (100 << 24) | (64 << 16) | host;
        return (address >>> 24) + "." + ((address >> 16) & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + (address & 0xFF);
    }

    public static synchronized String sessionGetMessage(short handle) {
        Session session = sessions.get(handle);
        String message = session == null ? null : session.messages.poll();
        return message == null ? "" : message;
    }

    public static synchronized short vpnStart(short handle) {
        Session session = sessions.get(handle);
        if (session == null || !session.started)
            return 0;
        short vpn = nextHandle();
        vpns.put(vpn, handle);
        return vpn;
    }

    /**
     * An IPv4 ICMP echo request is answered with an echo reply, queued for readPacket; any other
     * packet has nowhere to go and is dropped.
     */
    public static synchronized void writePacket(short handle, short vpn, byte[] packet, long source) {
        Session session = sessions.get(handle);
        if (session == null || packet.length < 20 || (packet[0] >> 4) != 4 || packet[9] != 1)
            return;
        int headerLength = (packet[0] & 0x0F) * 4;
        if (packet.length < headerLength + 8 || packet[headerLength] != 8)
            return;
        byte[] reply = packet.clone();
        // Swapping the addresses leaves the IP header checksum as it was.
        System.arraycopy(packet, 12, reply, 16, 4);
        System.arraycopy(packet, 16, reply, 12, 4);
        reply[headerLength] = 0;
        reply[headerLength + 2] = 0;
        reply[headerLength + 3] = 0;
        int checksum = checksum(reply, headerLength, reply.length - headerLength);
        reply[headerLength + 2] = (byte) (checksum >> 8);
        reply[headerLength + 3] = (byte) checksum;
        session.packets.add(reply);
    }

    private static int checksum(byte[] data, int offset, int length) {
        int sum = 0;
        for (int i = 0; i < length; i += 2) {
            int high = data[offset + i] & 0xFF;
            int low = i + 1 < length ? data[offset + i + 1] & 0xFF : 0;
            sum += (high << 8) | low;
        }
        while ((sum >> 16) != 0)
            sum = (sum & 0xFFFF) + (sum >> 16);
        return ~sum & 0xFFFF;
    }

    public static synchronized byte[] readPacket(short handle, short vpn) {
        Session session = sessions.get(handle);
        return session == null ? null : session.packets.poll();
    }

    public static void runEventloopEvent(short vpn, short handle) {
        // The stand-in has no timers or peers to serve.
    }

    public static synchronized void vpnStop(short vpn) {
        Short handle = vpns.remove(vpn);
        Session session = handle == null ? null : sessions.get(handle);
        if (session != null)
            session.messages.add("ip route del " + NETWORK + " dev " + session.config.get("interface_name"));
    }

    public static synchronized void sessionDestroy(short handle) {
        Session session = sessions.get(handle);
        if (session != null)
            session.messages.add("/bye");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
