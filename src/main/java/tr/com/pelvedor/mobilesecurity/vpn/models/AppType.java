/*
 * Plain int codes for product kinds, numbered 0 to 11, with 0 as the undefined value; they fit the
 * int AppType fields of the license and purchase check models.
 */
package tr.com.pelvedor.mobilesecurity.vpn.models;

public class AppType {
    public static final int Undefined = 0;
    public static final int Antivirus = 1;
    public static final int InternetSecurity = 2;
    public static final int EndpointAntivirus = 3;
    public static final int EndpointSecurity = 4;
    public static final int MobileSecurity = 5;
    public static final int AppLocker = 6;
    public static final int BatterySaver = 7;
    public static final int ParentalControl = 8;
    public static final int RemoteAdministrator = 9;
    public static final int FileShredder = 10;
    public static final int AndroidVpn = 11;
}
