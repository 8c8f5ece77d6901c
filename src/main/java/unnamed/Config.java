/*
 * Holds the client's static settings: whether to connect through the gateway, the two host:port
 * addresses that load may overwrite from the application descriptor, and fixed image id lists that
 * each screen releases and reloads. The values last only while the MIDlet runs.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The connection mode, the image ids each screen needs, and the server addresses.
 */
public class Config {
    // true: the gateway (proxy) mode, choice 1 of the connection form.
    public static boolean useProxy = false;

    // host:port of the game hall and of the gateway. The app properties Server-Address and
    // Proxy-Address replace them at start.
    public static String serverAddress = "203.0.113.10:6661";
    public static String proxyAddress = "10.0.0.172:80";

    // The whole image pack. Its first and last ids tell at start whether it is stored.
    public static final int[] initIds = {
        2, 4, 7, 8, 10, 11, 12, 13, 192, 210, 229, 701, 702, 703, 704, 706, 707, 708, 709, 819
    };
    // Released when the hall is left, loaded again when it shows.
    public static final int[] hallIds = {2, 11, 12, 192, 210};
    /**
     * The same array as hallIds, not a copy, so both names always list the same ids.
     */
    public static final int[] hallExtraIds = hallIds;
    // Released when the game is paused, loaded again (with its row of gameRows) when it resumes.
    public static final int[] gameIds = {11, 192, 210, 819, 701, 702, 703, 704, 706, 707, 708, 709};
    public static final int[] gameExtraIds = {11, 192, 210, 819};
    // One row a game, in StringUtil's order.
    public static final int[][] gameRows = {
        {701, 702, 703, 704, 706, 707, 708, 709}
    };
    // The message screens: smileys and the senders' icons.
    public static final int[] chatIds = {229, 11};
    /**
     * Shares chatIds' array, as hallExtraIds shares hallIds.
     */
    public static final int[] missingIds = chatIds;

    /**
     * Must run before an address is used. A property that is absent keeps the built-in default;
     * one that is present replaces it, trimmed of surrounding blanks.
     */
    public static void load(MIDlet midlet) {
        String address = midlet.getAppProperty("Server-Address");
        if (address != null) {
            serverAddress = address.trim();
        }
        address = midlet.getAppProperty("Proxy-Address");
        if (address != null) {
            proxyAddress = address.trim();
        }
    }
}
