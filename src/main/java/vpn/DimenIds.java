/*
 * Holds the resource id of the action bar icon dimension, set in a static initializer.
 */
package vpn;

public abstract class DimenIds {
    public static int actionBarIcon;

    static {
        actionBarIcon = 0x7f070057;
    }
}
