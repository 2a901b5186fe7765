package vpn;

/**
 * The field is not final, so callers read it at run time instead of inlining it.
 */
public abstract class DimenIds {
    public static int dimen_7f070057;

    static {
        dimen_7f070057 = 0x7f070057;
    }
}
