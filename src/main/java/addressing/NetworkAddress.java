package addressing;

/**
 * An IPv4 address with an optional prefix length, written a.b.c.d or a.b.c.d/n.
 */
public class NetworkAddress {

    private final String address;
    private final int bits;
    private final Integer prefixLength;

    /**
     * Throws IllegalArgumentException when the text is not a dotted IPv4 address with an optional
     * prefix length of 0 to 32.
     */
    public NetworkAddress(String text) {
        String[] parts = text.split("/", -1);
        if (parts.length > 2)
            throw new IllegalArgumentException("Invalid network address: " + text);
        String[] octets = parts[0].split("\\.", -1);
        if (octets.length != 4)
            throw new IllegalArgumentException("Invalid IPv4 address: " + parts[0]);
        int value = 0;
        for (String octet : octets) {
            value = (value << 8) | parseNumber(octet, 255);
        }
        address = parts[0];
        bits = value;
        prefixLength = parts.length == 2 ? parseNumber(parts[1], 32) : null;
    }

    private static int parseNumber(String text, int max) {
        if (!text.matches("[0-9]{1,3}") || Integer.parseInt(text) > max)
            throw new IllegalArgumentException("Invalid number " + text + " (0 to " + max + ")");
        return Integer.parseInt(text);
    }

    private static int mask(int length) {
        return length == 0 ? 0 : -1 << (32 - length);
    }

    private int length() {
        return prefixLength != null ? prefixLength : 32;
    }

    public String getAddress() {
        return address;
    }

    public Integer getPrefixLength() {
        return prefixLength;
    }

    /**
     * False when bits beyond the prefix are set, as in 10.1.2.3/8.
     */
    public boolean isValid() {
        return (bits & ~mask(length())) == 0;
    }

    /**
     * True when the two ranges share at least one address.
     */
    public boolean overlaps(NetworkAddress other) {
        int common = mask(Math.min(length(), other.length()));
        return (bits & common) == (other.bits & common);
    }

    @Override
    public String toString() {
        return prefixLength != null ? address + "/" + prefixLength : address;
    }
}
