/*
 * Holds the resource id for the OpenSSL configuration, assigned in a static block.
 */
package vpn;

public abstract class IntegerIds {
    public static int opensslConfig;

    static {
        opensslConfig = 0x7f0c0000;
    }
}
