package vpn;

/**
 * Fields are not final, so callers read them at run time instead of inlining them.
 */
public abstract class LayoutIds {
    public static int layout_7f0b001d;
    public static int layout_7f0b001e;

    static {
        layout_7f0b001d = 0x7f0b001d;
        layout_7f0b001e = 0x7f0b001e;
    }
}
