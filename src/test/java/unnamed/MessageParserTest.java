/*
 * Unit checks of MessageParser on protocol lines: the numeric code before "?", key=value fields
 * joined by "&", records that repeat the same keys, rows of "|"-separated values, UTF-8 text
 * carried one byte per char, and the input checks used before sending.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MessageParserTest {

    @Test
    public void readsCodeAndFields() {
        String m = "9027?r=2&t=13&p=4";
        // The code is the number before "?"; an empty string gives -1 instead of an exception.
        assertEquals(9027, MessageParser.getCode(m));
        assertEquals("13", MessageParser.getParam(m, "t"));
        assertEquals("4", MessageParser.getParam(m, "p"));
        assertNull(MessageParser.getParam(m, "x"));
        // a key is matched whole, not as the end of a longer one
        assertNull(MessageParser.getParam("2010?w1=3", "1"));
        assertEquals(-1, MessageParser.getCode(""));
    }

    @Test
    public void readsRepeatedRecordsAndRows() {
        // Each new "u" opens a record. A key missing from the last record reads as "", as cy's t
        // shows, and a line with no fields gives no records.
        Vector records = MessageParser.parseRecords("9031?u=ann&t=0&u=bob&t=1&u=cy", new String[] {"u", "t"});
        assertEquals(3, records.size());
        assertEquals("bob", ((String[]) records.elementAt(1))[0]);
        assertEquals("1", ((String[]) records.elementAt(1))[1]);
        assertEquals("", ((String[]) records.elementAt(2))[1]);
        assertEquals(0, MessageParser.parseRecords("9005", new String[] {"g"}).size());

        // The "|" values after "?" are cut into rows of the given width: six values at width 3
        // make two rows, and nothing after "?" makes none.
        Vector rows = MessageParser.parseFields("9083?a|Ann|1|b|Bob|2", 3);
        assertEquals(2, rows.size());
        assertEquals("Bob", ((String[]) rows.elementAt(1))[1]);
        assertEquals(0, MessageParser.parseFields("9010?", 13).size());
    }

    @Test
    public void decodesUtf8BytesAndChecksInput() throws Exception {
        // Building an ISO-8859-1 string from the UTF-8 bytes gives one char per byte, which is the
        // form decode turns back into text; text that is already decoded comes back unchanged.
        String bytes = new String("你好_1".getBytes("UTF-8"), "ISO-8859-1");
        assertEquals("你好_1", MessageParser.decode(bytes));
        assertEquals("你好", MessageParser.decode("你好"));
        // Reads chars 4 up to 11: "90009000123" gives "9000123", or 9000123L.
        assertEquals(9000123L, MessageParser.parseLong("90009000123", 4, 11));

        assertTrue(MessageParser.isAlphanumeric("abc123"));
        assertFalse(MessageParser.isAlphanumeric("ab c"));
        // & and ~ separate fields and messages on the wire, as Peer's batches show, so text
        // containing either is refused; the smiley code +01 is allowed.
        assertTrue(MessageParser.hasIllegalChars("a&b"));
        assertTrue(MessageParser.hasIllegalChars("a~b"));
        assertFalse(MessageParser.hasIllegalChars("你好+01"));
        assertTrue(MessageParser.isInvalid(""));
        assertFalse(MessageParser.isInvalid("名字"));
    }
}
