/*
 * Keeps one room's seat map as a [table][seat] array of {user, status} pairs. create builds it
 * from a seat message, and later messages patch it in place. It answers the lobby's queries from
 * that map: who sits where, whether a table plays, and where a free seat is. The seat chosen in
 * the table view and the pending marker are static and shared by every instance, while players,
 * the user records used for icons, is replaced on each create. drawItem and drawSelectedItem paint
 * one table from these values and the static layout fields.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The tables and seats of the current room. A seat holds {user, status}: the user sitting there
 * ("" when free, which getSlot answers as null) and that user's status
 * (GameConnection.statusNames). Tables and seats count from 1.
 *
 * The server sends seats as records "t=table&p=seat&u=user&s=status" (9011, 9014, 9021, 9082).
 */
public class SmileyRegistry {
    public static final int TABLES = 50;
    public static final int SEATS = 4;
    private static final String[] KEYS = {"t", "p", "u", "s"};

    // The seat chosen in the table view.
    public static int selectedSeat = 1;
    // Grid layout (GameCanvas.updateLayout and drawGrid): an item is cellWidth x rows, with
    // cellHeight between columns, marginX between rows and marginY above the first row.
    public static int cellWidth = 30;
    public static int cellHeight = 6;
    public static int rows = 30;
    public static int marginX = 8;
    public static int marginY = 4;

    // The seat this client asked for and has no answer for yet, drawn with a marker.
    private static int pendingTable = 0;
    private static int pendingSeat = 0;

    /**
     * Sized one past TABLES and SEATS so indices count from 1; the constructor never fills index
     * 0.
     */
    private final String[][][] seats = new String[TABLES + 1][SEATS + 1][];
    private Hashtable players;

    private SmileyRegistry() {
        for (int t = 1; t <= TABLES; t++) {
            for (int p = 1; p <= SEATS; p++) {
                // Every seat starts free with status "0", so drawItem and findFreeSeat never meet
                // a null pair for tables 1 to 50.
                seats[t][p] = new String[] {"", "0"};
            }
        }
    }

    /**
     * The room's seats: previous with the seats in data changed, or a new room when previous is
     * null.
     */
    public static SmileyRegistry create(String data, Hashtable players, SmileyRegistry previous) {
        // Reusing previous lets a message that lists only changed seats patch the room; passing
        // null starts with every seat free.
        SmileyRegistry registry = previous == null ? new SmileyRegistry() : previous;
        registry.players = players;
        registry.load(data);
        return registry;
    }

    public void load(String data) {
        Vector records = MessageParser.parseRecords(data, KEYS);
        for (int i = 0; i < records.size(); i++) {
            String[] r = (String[]) records.elementAt(i);
            try {
                int t = Integer.parseInt(r[0]);
                int p = Integer.parseInt(r[1]);
                // A record without s gets status "0". A non-numeric table or seat, or one past
                // TABLES or SEATS, throws, and only that record is skipped.
                seats[t][p] = new String[] {r[2], r[3].equals("") ? "0" : r[3]};
            } catch (Exception e) {
            }
        }
    }

    public String[] getSlot(int table, int seat) {
        // A free seat and an index outside 1 to 50 or 1 to 4 both give null. Otherwise the stored
        // pair itself is returned, so writing through it changes the room.
        if (table < 1 || table > TABLES || seat < 1 || seat > SEATS || seats[table][seat][0].equals("")) {
            return null;
        }
        return seats[table][seat];
    }

    /**
     * Seats per table.
     */
    public int seatCount() {
        return SEATS;
    }

    /**
     * True while the table plays: one of its players has started (status 4 and up).
     */
    public boolean isPlaying(int table) {
        for (int p = 1; p <= SEATS; p++) {
            String[] slot = getSlot(table, p);
            if (slot != null && Integer.parseInt(slot[1]) >= 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * The users at a table, in seat order.
     */
    public Vector getTableUsers(int table) {
        Vector users = new Vector();
        for (int p = 1; p <= SEATS; p++) {
            String[] slot = getSlot(table, p);
            if (slot != null) {
                users.addElement(slot[0]);
            }
        }
        return users;
    }

    /**
     * The next table after fromTable (wrapping within tables) that does not play and has exactly
     * userCount users, with its first free seat: {table, seat}, or {0, 0} when none has.
     */
    public int[] findFreeSeat(int userCount, int tables, int fromTable) {
        for (int i = 1; i <= tables; i++) {
            // Starts one table after fromTable and checks fromTable itself last. With 50 tables
            // and fromTable 50, i = 1 gives table 1; with fromTable 3 the order is 4 to 50, then
            // 1, 2, 3. A userCount of 0 picks an empty table, and a full table is passed over
            // because it has no free seat.
            int table = (fromTable + i - 1) % tables + 1;
            if (isPlaying(table) || getTableUsers(table).size() != userCount) {
                continue;
            }
            for (int p = 1; p <= SEATS; p++) {
                if (seats[table][p][0].equals("")) {
                    return new int[] {table, p};
                }
            }
        }
        return new int[] {0, 0};
    }

    /**
     * Gives the seat of user from to user to.
     */
    public void replaceUser(String from, String to) {
        for (int t = 1; t <= TABLES; t++) {
            for (int p = 1; p <= SEATS; p++) {
                if (seats[t][p][0].equals(from)) {
                    // A fresh pair keeps the status. Every seat held by from changes, not only the
                    // first.
                    seats[t][p] = new String[] {to, seats[t][p][1]};
                }
            }
        }
    }

    public void selectNext() {
        // Cycles 1, 2, 3, 4, 1: from 4, 4 % 4 + 1 gives 1.
        selectedSeat = selectedSeat % SEATS + 1;
    }

    public void selectPrevious() {
        // Steps back with wrapping: from 1, (1 + 2) % 4 + 1 gives 4; from 2 it gives 1.
        selectedSeat = (selectedSeat + SEATS - 2) % SEATS + 1;
    }

    public static void setSelection(String table, int seat) {
        // table must be a decimal string or parseInt throws. The marker stays until
        // clearSelection.
        pendingTable = Integer.parseInt(table);
        pendingSeat = seat;
    }

    public static void clearSelection() {
        pendingTable = 0;
        pendingSeat = 0;
    }

    /**
     * A table: the board in the middle, a seat in each corner with its user's icon, a hand on a
     * raised hand (status 3) and on the seat waiting for an answer.
     */
    public void drawItem(Graphics g, String item, int x, int y, int anchor) {
        int table = Integer.parseInt(item);
        // The item is split into a 2 x 2 of half-width cells: seat 1 top left, 2 top right, 3
        // bottom left, 4 bottom right. With cellWidth 30 and rows 30, each cell is 15 x 15 and the
        // board is a 15 x 15 block at x + 7, y + 7.
        int half = cellWidth / 2;
        // A playing table is drawn redder, with red 200 instead of 120.
        g.setColor(isPlaying(table) ? 200 : 120, 120, 60);
        g.fillRect(x + half / 2, y + rows / 4, half, rows / 2);
        for (int p = 1; p <= SEATS; p++) {
            int sx = x + ((p - 1) % 2) * half;
            int sy = y + ((p - 1) / 2) * (rows / 2);
            String[] slot = seats[table][p];
            g.setColor(0, 0, 0);
            g.drawRect(sx, sy, half - 2, rows / 2 - 2);
            if (!slot[0].equals("")) {
                String[] user = players == null ? null : (String[]) players.get(slot[0]);
                // The icon frame is the player's record field 11 plus one. A user missing from
                // players, or a null players, gets frame 1.
                ImageCache.drawFrame(g, 11, user == null ? 1 : Integer.parseInt(user[11]) + 1, sx, sy, anchor);
                if (slot[1].equals("3")) {
                    ImageCache.drawFrame(g, 192, 2, sx, sy, anchor);
                }
            }
            // The pending marker is drawn even on a free seat.
            if (table == pendingTable && p == pendingSeat) {
                ImageCache.drawFrame(g, 192, 1, sx, sy, anchor);
            }
        }
    }

    /**
     * A table with its chosen seat framed.
     */
    public void drawSelectedItem(Graphics g, String item, int x, int y, int anchor) {
        drawItem(g, item, x, y, anchor);
        int half = cellWidth / 2;
        g.setColor(255, 255, 0);
        // The frame starts a pixel up and left of the chosen seat's cell and spans half + 1 by
        // rows / 2 + 1 pixels, so it lies around the cell's border.
        g.drawRect(x + ((selectedSeat - 1) % 2) * half - 1, y + ((selectedSeat - 1) / 2) * (rows / 2) - 1, half, rows / 2);
    }
}
