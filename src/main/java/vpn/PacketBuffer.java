package vpn;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Holds a copy of one IP packet, exactly its bytes, and logs what an IPv4 UDP packet carries.
 */
public class PacketBuffer {

    private static final int PROTOCOL_UDP = 17;

    private final ByteBuffer buffer;

    /**
     * Copies the bytes from the buffer's position to its limit, leaving the buffer as it was.
     */
    public PacketBuffer(ByteBuffer packet) {
        byte[] bytes = new byte[packet.remaining()];
        packet.duplicate().get(bytes);
        buffer = ByteBuffer.wrap(bytes);
        try {
            // Version 4 in the high nibble; the low nibble is the header length in 32-bit words.
            if (bytes.length > 0 && (bytes[0] >> 4) == 4 && bytes[9] == PROTOCOL_UDP) {
                int headerLength = (bytes[0] & 0x0F) * 4;
                UdpHeader udp = new UdpHeader(ByteBuffer.wrap(bytes, headerLength, bytes.length - headerLength).slice());
                Log.d("PacketBuffer", "UDP " + udp);
            }
        } catch (RuntimeException e) {
            // Decoding is for the log only; the packet is forwarded all the same.
            Log.d("PacketBuffer", "Could not decode packet of " + bytes.length + " bytes: " + e);
        }
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }
}
