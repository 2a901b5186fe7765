/*
 * Holds resource ids for the connect activity layout and the dialog layout.
 */
package vpn;

public abstract class LayoutIds {
    public static int activityConnect;
    public static int dialogLayout;

    static {
        activityConnect = 0x7f0b001d;
        dialogLayout = 0x7f0b001e;
    }
}
