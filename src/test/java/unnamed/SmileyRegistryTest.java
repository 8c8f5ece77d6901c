/*
 * Unit tests for SmileyRegistry, built from a 9011 message of seat records (table t, seat p, user
 * u, status s). In the fixed room, ann is on seat 1 and bob on seat 3 of table 1, with statuses 2
 * and 3. On table 2, dee is on seat 1 and cy on seat 2, both with status 4. The tests read slots
 * and table users, apply updates through create and load, search for a free place and move the
 * static seat selection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class SmileyRegistryTest {

    private SmileyRegistry room() {
        return SmileyRegistry.create("9011?t=1&p=1&u=ann&s=2&t=1&p=3&u=bob&s=3&t=2&p=2&u=cy&s=4&t=2&p=1&u=dee&s=4",
                                     new Hashtable(), null);
    }

    @Test
    public void seatsAndPlayersOfATable() {
        SmileyRegistry room = room();
        assertEquals("bob", room.getSlot(1, 3)[0]);
        assertEquals("3", room.getSlot(1, 3)[1]);
        assertNull(room.getSlot(1, 2));
        assertNull(room.getSlot(51, 1));
        assertNull(room.getSlot(1, 5));
        assertEquals(2, room.getTableUsers(1).size());
        assertEquals("dee", room.getTableUsers(2).elementAt(0));
        assertFalse(room.isPlaying(1));
        assertTrue(room.isPlaying(2));
    }

    @Test
    public void updatesKeepTheRestOfTheRoom() {
        SmileyRegistry room = room();
        // Given the existing registry as its third argument, create updates that registry and
        // returns it; the record with an empty user clears seat 1 of table 1 and leaves bob's seat
        // alone.
        SmileyRegistry same = SmileyRegistry.create("9021?t=1&p=1&u=&s=0", new Hashtable(), room);
        assertEquals(room, same);
        assertNull(room.getSlot(1, 1));
        assertEquals("bob", room.getSlot(1, 3)[0]);
        room.load("9082?t=5&p=4&u=ed&s=2");
        assertEquals("ed", room.getSlot(5, 4)[0]);
        room.replaceUser("ed", "fay");
        assertEquals("fay", room.getSlot(5, 4)[0]);
    }

    @Test
    public void positionSearchSkipsPlayingTablesAndWraps() {
        SmileyRegistry room = room();
        // table 1 is the only one with two players that does not play: reached by wrapping
        assertArrayEquals(new int[] {1, 2}, room.findFreeSeat(2, 50, 1));
        // table 2 has two players but plays
        assertArrayEquals(new int[] {1, 2}, room.findFreeSeat(2, 50, 2));
        // Asked from table 2 with a player count of 0, the search gives table 3, which is empty,
        // and its first seat.
        assertArrayEquals(new int[] {3, 1}, room.findFreeSeat(0, 50, 2));
        // No table holds three players, so the result is {0, 0}.
        assertArrayEquals(new int[] {0, 0}, room.findFreeSeat(3, 50, 1));
    }

    @Test
    public void seatSelectionWraps() {
        SmileyRegistry room = room();
        // selectedSeat is static, so it is set directly: from seat 4 the next seat wraps to 1, and
        // the previous seat wraps back to 4.
        SmileyRegistry.selectedSeat = 4;
        room.selectNext();
        assertEquals(1, SmileyRegistry.selectedSeat);
        room.selectPrevious();
        assertEquals(4, SmileyRegistry.selectedSeat);
    }
}
