/*
 * Reads the plain-text protocol: the static readers pull the code, single fields, key-repeating
 * records or "|"-separated rows out of one message string, and the validators check user input for
 * characters that would split such a string. It also wraps the MIDP record store, keeping one
 * record per store for cached images, saved search positions and the last login. No method keeps
 * state between calls, and each store is opened and closed within one call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Reads the server's messages and keeps the client's records.
 *
 * A message is a four-digit code, then "?" and fields: "9015?t=3&p=2". A list of records repeats
 * its keys, each record starting at its first key: "9031?u=ann&t=0&u=bob&t=1". A list of
 * player rows gives bare values instead, "|" between them: "9010?ann|Ann|120|...".
 */
public class MessageParser {
    // Characters that would break a message apart.
    private static final String ILLEGAL = "&?~|\r\n";

    /**
     * Reads the four leading digits: "9015?t=3&p=2" gives 9015. Null, a string shorter than four
     * characters, or a non-digit among the four gives -1.
     */
    public static int getCode(String data) {
        try {
            return Integer.parseInt(data.substring(0, 4));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The value of the first field named key, or null when the message has none.
     */
    public static String getParam(String data, String key) {
        if (data == null) {
            return null;
        }
        // Both forms anchor the key at a field start, so key p never matches a field named up.
        int start = data.indexOf("?" + key + "=");
        if (start == -1) {
            start = data.indexOf("&" + key + "=");
        }
        if (start == -1) {
            return null;
        }
        // Skips the separator, the key and "=". In "9015?t=3&p=2" with key p, "&p=" starts at 8,
        // so the value starts at 11 and runs to the end, giving "2". An empty value gives "".
        start += key.length() + 2;
        int end = data.indexOf("&", start);
        if (end == -1) {
            end = data.length();
        }
        return data.substring(start, end);
    }

    /**
     * One String[] a record, its values in the order of keys; a key a record lacks is "".
     */
    public static Vector parseRecords(String data, String[] keys) {
        Vector records = new Vector();
        String[] record = null;
        // indexOf gives -1 when there is no "?", so pos becomes 0 and the loop never runs, leaving
        // the result empty.
        int pos = data.indexOf("?") + 1;
        while (pos > 0 && pos < data.length()) {
            int end = data.indexOf("&", pos);
            if (end == -1) {
                end = data.length();
            }
            int eq = data.indexOf("=", pos);
            // A field with no "=" before its "&" is skipped. The eq < end check is needed because
            // eq may belong to a later field.
            if (eq != -1 && eq < end) {
                String key = data.substring(pos, eq);
                // The first key opens a record filled with "". For keys {u, t},
                // "u=ann&t=0&u=bob&t=1" gives {ann, 0} and {bob, 1}. Fields before the first key
                // are dropped while record is still null, and a key repeated within a record keeps
                // its last value.
                if (key.equals(keys[0])) {
                    record = new String[keys.length];
                    for (int i = 0; i < keys.length; i++) {
                        record[i] = "";
                    }
                    records.addElement(record);
                }
                for (int i = 0; record != null && i < keys.length; i++) {
                    if (keys[i].equals(key)) {
                        record[i] = data.substring(eq + 1, end);
                    }
                }
            }
            // After the last field pos passes the length, which ends the loop.
            pos = end + 1;
        }
        return records;
    }

    /**
     * Cuts the "|"-separated values after "?" into records of count values.
     */
    public static Vector parseFields(String data, int count) {
        Vector records = new Vector();
        int pos = data.indexOf("?") + 1;
        // No "?", or nothing after it, yields no records.
        if (pos == 0 || pos >= data.length()) {
            return records;
        }
        String[] record = new String[count];
        int field = 0;
        while (pos <= data.length()) {
            int end = data.indexOf("|", pos);
            if (end == -1) {
                end = data.length();
            }
            // Values fill a record slot by slot, and a record is kept only once count values are
            // in. Trailing values short of a full record are dropped, and a trailing "|" adds a
            // final empty value.
            record[field++] = data.substring(pos, end);
            if (field == count) {
                records.addElement(record);
                record = new String[count];
                field = 0;
            }
            pos = end + 1;
        }
        return records;
    }

    /**
     * Turns text that arrives one UTF-8 byte a character back into its characters.
     */
    public static String decode(String s) {
        // Each character is taken as one byte, so the string must carry the raw bytes of UTF-8
        // text. A character above 0xFF shows the text is already decoded, and it is returned as it
        // is.
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0xFF) {
                return s;
            }
            bytes[i] = (byte) s.charAt(i);
        }
        // If the conversion throws, the text comes back unchanged.
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Only ASCII letters and digits pass; the empty string passes too.
     */
    public static boolean isAlphanumeric(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasIllegalChars(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (ILLEGAL.indexOf(s.charAt(i)) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null is checked before hasIllegalChars, which would fail on it.
     */
    public static boolean isInvalid(String s) {
        return s == null || s.equals("") || hasIllegalChars(s);
    }

    /**
     * Gives 0 for a non-number or for indices outside data, so a real 0 cannot be told apart from
     * a failure.
     */
    public static long parseLong(String data, int start, int end) {
        try {
            return Long.parseLong(data.substring(start, end));
        } catch (Exception e) {
            return 0;
        }
    }

    public static String deviceId() {
        String platform = System.getProperty("microedition.platform");
        return platform == null ? "" : platform;
    }

    /**
     * The one record of a record store, or null when there is none.
     */
    public static byte[] readRecord(String store) {
        RecordStore rs = null;
        try {
            // Opening without creating makes a missing store throw, which yields null. Record id 1
            // is the first record ever added to a store. The finally block closes the store on
            // every path.
            rs = RecordStore.openRecordStore(store, false);
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /**
     * Writes data as the one record of the store, creating it if needed.
     */
    public static boolean saveRecord(byte[] data, String store) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            // An empty store gets its first record, which takes id 1; otherwise record 1 is
            // overwritten. Either way readRecord finds the data. Any failure returns false.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(rs);
        }
    }

    /**
     * Close errors are swallowed so they cannot replace the calling method's result.
     */
    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each image key has its own store, named "img" plus the key; search positions likewise use
     * "pos" plus the game.
     */
    public static byte[] loadBytes(String key) {
        return readRecord("img" + key);
    }

    public static boolean saveImage(byte[] data, String key) {
        return saveRecord(data, "img" + key);
    }

    public static String readSearchPos(String game) {
        byte[] data = readRecord("pos" + game);
        return data == null ? null : new String(data);
    }

    public static void saveSearchPos(String value, String game) {
        saveRecord(value.getBytes(), "pos" + game);
    }

    /**
     * The user name and password of the last good login, "" before the first.
     */
    public static String[] loginFields() {
        // Reads the first two lines of the record that saveLogin writes; the third line, the
        // session, is never returned. Without a record both stay "".
        String[] fields = {"", ""};
        byte[] data = readRecord("login");
        if (data != null) {
            String s = new String(data);
            int firstBreak = s.indexOf("\n");
            int secondBreak = s.indexOf("\n", firstBreak + 1);
            fields[0] = s.substring(0, firstBreak);
            fields[1] = s.substring(firstBreak + 1, secondBreak);
        }
        return fields;
    }

    /**
     * Writes id, password and session as three lines, so a newline inside id or password would
     * shift the fields loginFields reads.
     */
    public static void saveLogin(String id, String password, String session) {
        saveRecord((id + "\n" + password + "\n" + session).getBytes(), "login");
    }
}
