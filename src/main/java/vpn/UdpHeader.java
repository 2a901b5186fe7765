/*
 * Parses a UDP header from a ByteBuffer's current position, reading four unsigned 16-bit fields
 * and advancing it by 8 bytes. When either port is 53, the rest of the buffer is handed to
 * DnsMessage, and toString then appends that message to the port pair.
 */
package vpn;

import java.nio.ByteBuffer;

public class UdpHeader {

    private final Integer sourcePort;
    private final Integer destPort;
    private final Integer length;
    private final Integer checksum;
    private final java.nio.ByteBuffer buffer;
    private DnsMessage dnsMessage;

    public UdpHeader(java.nio.ByteBuffer buffer) {
        this.buffer = buffer;
        sourcePort = readUnsignedShort();
        destPort = readUnsignedShort();
        length = readUnsignedShort();
        checksum = readUnsignedShort();
        if (isDnsPort())
            dnsMessage = new DnsMessage(buffer);
    }

    private int readUnsignedShort() {
        // Masking widens the signed short, so bytes FF FF read as 65535 rather than -1.
        return buffer.getShort() & 0xFFFF;
    }

    boolean isDnsPort() {
        return sourcePort == 53 || destPort == 53;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(sport: ").append(sourcePort.toString()).append(", dport: ").append(destPort.toString()).append(")");
        if (sourcePort == 53 || destPort == 53)
            sb.append(dnsMessage.toString());
        return sb.toString();
    }
}
