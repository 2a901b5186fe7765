/*
 * Holds integer resource ids for the connect screen's inputs, buttons, status text and dialog
 * content, assigned once in a static block.
 */
package vpn;

public abstract class DrawableIds {
    /**
     * The fields are not final, so they are not compile-time constants and callers read them at
     * run time.
     */
    public static int aboutButton;
    public static int authTokenInput;
    public static int connectButton;
    public static int deviceNameInput;
    public static int dialogContent;
    public static int mtuInput;
    public static int serverInput;
    public static int statusText;
    public static int usernameInput;

    static {
        // Each value is the id that res/values/public.xml pins for the view of that name.
        aboutButton = 0x7f080006;
        authTokenInput = 0x7f08003f;
        connectButton = 0x7f080049;
        deviceNameInput = 0x7f080050;
        dialogContent = 0x7f080051;
        mtuInput = 0x7f080069;
        serverInput = 0x7f080092;
        statusText = 0x7f0800b2;
        usernameInput = 0x7f0800b8;
    }
}
