package vpn;

/**
 * Fields are not final, so values are read at run time rather than inlined, and cannot be used as
 * switch case labels.
 */
public abstract class DrawableIds {
    public static int drawable_7f080006;
    public static int drawable_7f08003f;
    public static int drawable_7f080049;
    public static int drawable_7f080050;
    public static int drawable_7f080051;
    public static int drawable_7f080069;
    public static int drawable_7f080092;
    public static int drawable_7f0800b2;
    public static int drawable_7f0800b8;

    static {
        // Each value equals the hex suffix of its field name.
        drawable_7f080006 = 0x7f080006;
        drawable_7f08003f = 0x7f08003f;
        drawable_7f080049 = 0x7f080049;
        drawable_7f080050 = 0x7f080050;
        drawable_7f080051 = 0x7f080051;
        drawable_7f080069 = 0x7f080069;
        drawable_7f080092 = 0x7f080092;
        drawable_7f0800b2 = 0x7f0800b2;
        drawable_7f0800b8 = 0x7f0800b8;
    }
}
