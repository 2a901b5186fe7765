package tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's tun interface, which the host (Robolectric) does not have: a shadow of
 * VpnService.Builder, registered in src/test/resources/robolectric.properties. The String
 * addAddress and addRoute hand on to the InetAddress overloads, so Android's own checks run, and
 * establish() gives the app one end of a connected loopback UDP pair, non-blocking as a tun
 * descriptor is: one datagram is one IP packet. The other end is the device side.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /**
     * One established tunnel: what the app asked for, and the device side of its descriptor.
     */
    public static final class Tunnel {
        public final String session;
        public final int mtu;
        public final List<String> addresses;
        public final List<String> routes;
        public final DatagramChannel device;
        private final DatagramChannel app;
        private final FileDescriptor descriptor;

        Tunnel(VpnConfig config, List<String> addresses, List<String> routes, DatagramChannel device,
               DatagramChannel app, FileDescriptor descriptor) {
            this.session = config.session;
            this.mtu = config.mtu;
            this.addresses = addresses;
            this.routes = routes;
            this.device = device;
            this.app = app;
            this.descriptor = descriptor;
        }

        /** Whether the app has closed its end, through the descriptor or its streams. */
        public boolean closed() {
            return !descriptor.valid();
        }
    }

    /** Every tunnel established, newest last; held so no channel's Cleaner closes an app's fd. */
    public static final List<Tunnel> tunnels = new ArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws Exception {
        realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws Exception {
        realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        DatagramChannel device = DatagramChannel.open().bind(loopback);
        DatagramChannel app = DatagramChannel.open().bind(loopback);
        device.connect(app.getLocalAddress());
        app.connect(device.getLocalAddress());
        app.configureBlocking(false);
        Field config = VpnService.Builder.class.getDeclaredField("mConfig");
        config.setAccessible(true);
        Field fd = app.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        FileDescriptor descriptor = (FileDescriptor) fd.get(app);
        synchronized (tunnels) {
            tunnels.add(new Tunnel((VpnConfig) config.get(realBuilder), addresses, routes, device, app, descriptor));
        }
        return new ParcelFileDescriptor(descriptor);
    }

    /** The newest tunnel, or null before the first. */
    public static Tunnel lastTunnel() {
        synchronized (tunnels) {
            return tunnels.isEmpty() ? null : tunnels.get(tunnels.size() - 1);
        }
    }
}
