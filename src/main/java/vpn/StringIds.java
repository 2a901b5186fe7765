/*
 * Holds integer resource ids for the app's strings: the version, connect and disconnect labels,
 * consent dialog text, private DNS notice, settings label, service-not-ready notice and one error
 * message for each invalid input field, all assigned in a static block.
 */
package vpn;

public abstract class StringIds {
    /**
     * Non-final fields, so other code reads these values at run time rather than inlining them as
     * constants.
     */
    public static int appVersion;
    public static int connectLabel;
    public static int consentAcceptLabel;
    public static int consentDeclineLabel;
    public static int consentMessage;
    public static int consentTitle;
    public static int disconnectLabel;
    public static int invalidAuthToken;
    public static int invalidDeviceName;
    public static int invalidMtu;
    public static int invalidServer;
    public static int invalidUsername;
    public static int openSettingsLabel;
    public static int privateDnsMessage;
    public static int privateDnsTitle;
    public static int serviceNotReady;

    static {
        // Each value is the id that res/values/public.xml pins for the string of that name.
        appVersion = 0x7f0d001f;
        connectLabel = 0x7f0d0021;
        consentAcceptLabel = 0x7f0d0024;
        consentDeclineLabel = 0x7f0d0025;
        consentMessage = 0x7f0d0026;
        consentTitle = 0x7f0d0028;
        disconnectLabel = 0x7f0d002a;
        invalidAuthToken = 0x7f0d002b;
        invalidDeviceName = 0x7f0d002d;
        invalidMtu = 0x7f0d0030;
        invalidServer = 0x7f0d0033;
        invalidUsername = 0x7f0d0034;
        openSettingsLabel = 0x7f0d0037;
        privateDnsMessage = 0x7f0d0039;
        privateDnsTitle = 0x7f0d003b;
        serviceNotReady = 0x7f0d003d;
    }
}
