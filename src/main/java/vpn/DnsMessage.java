package vpn;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The header and questions of a DNS message, read from the buffer's position.
 */
public class DnsMessage {

    private final int id;
    private final boolean response;
    private final int answerCount;
    private final List<String> questions = new ArrayList<>();

    /**
     * Throws BufferUnderflowException or IllegalArgumentException when the message is cut short
     * or malformed.
     */
    public DnsMessage(ByteBuffer buffer) {
        id = buffer.getShort() & 0xFFFF;
        response = (buffer.getShort() & 0x8000) != 0;
        int questionCount = buffer.getShort() & 0xFFFF;
        answerCount = buffer.getShort() & 0xFFFF;
        // Authority and additional counts.
        buffer.getInt();
        for (int i = 0; i < questionCount; i++) {
            String name = readName(buffer);
            int type = buffer.getShort() & 0xFFFF;
            // Class.
            buffer.getShort();
            questions.add(name + " type " + type);
        }
    }

    /**
     * Reads a name as length-prefixed labels up to the empty one. The question section comes
     * first, so its names have nothing earlier to point to: a compression pointer there is
     * malformed.
     */
    private static String readName(ByteBuffer buffer) {
        StringBuilder name = new StringBuilder();
        int length;
        while ((length = buffer.get() & 0xFF) != 0) {
            if (length > 63)
                throw new IllegalArgumentException("Bad DNS label length " + length);
            if (name.length() > 0)
                name.append('.');
            for (int i = 0; i < length; i++)
                name.append((char) (buffer.get() & 0xFF));
        }
        return name.length() == 0 ? "." : name.toString();
    }

    @Override
    public String toString() {
        return " DNS " + (response ? "response" : "query") + " id " + id + " questions " + questions
                + (response ? " answers " + answerCount : "");
    }
}
