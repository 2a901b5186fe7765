package vpn;

/**
 * These are non-final statics, so every use compiles to a field read, and none can appear as a
 * switch case label or annotation value.
 */
public abstract class StringIds {
    public static int string_7f0d001f;
    public static int string_7f0d0021;
    public static int string_7f0d0024;
    public static int string_7f0d0025;
    public static int string_7f0d0026;
    public static int string_7f0d0028;
    public static int string_7f0d002a;
    public static int string_7f0d002b;
    public static int string_7f0d002d;
    public static int string_7f0d0030;
    public static int string_7f0d0033;
    public static int string_7f0d0034;
    public static int string_7f0d0037;
    public static int string_7f0d0039;
    public static int string_7f0d003b;
    public static int string_7f0d003d;

    static {
        // Each value equals the hex suffix of its field name; keep both in step when adding
        // entries.
        string_7f0d001f = 0x7f0d001f;
        string_7f0d0021 = 0x7f0d0021;
        string_7f0d0024 = 0x7f0d0024;
        string_7f0d0025 = 0x7f0d0025;
        string_7f0d0026 = 0x7f0d0026;
        string_7f0d0028 = 0x7f0d0028;
        string_7f0d002a = 0x7f0d002a;
        string_7f0d002b = 0x7f0d002b;
        string_7f0d002d = 0x7f0d002d;
        string_7f0d0030 = 0x7f0d0030;
        string_7f0d0033 = 0x7f0d0033;
        string_7f0d0034 = 0x7f0d0034;
        string_7f0d0037 = 0x7f0d0037;
        string_7f0d0039 = 0x7f0d0039;
        string_7f0d003b = 0x7f0d003b;
        string_7f0d003d = 0x7f0d003d;
    }
}
