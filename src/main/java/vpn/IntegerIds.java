package vpn;

/**
 * The field is not final, so callers read it at run time instead of inlining it.
 */
public abstract class IntegerIds {
    public static int integer_7f0c0000;

    static {
        integer_7f0c0000 = 0x7f0c0000;
    }
}
