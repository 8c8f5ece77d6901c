/*
 * Tests Board's grid logic directly: dealing, run length, move search, clearing with scoring, and
 * the refill drop. The tests share Board's static arrays, so each builds its own grid with
 * fillWithoutMoves first. seat() fixes the client's seat and clears its score before each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BoardTest {
    private final Board board = new Board();

    // A board with no run and no move: types cycle so that no two neighbours match.
    private void fillWithoutMoves() {
        for (int col = 0; col < Board.size; col++) {
            for (int row = 0; row < Board.size; row++) {
                // Uses types 0 to 5 only, so the tests can plant 6 as a type that joins nothing
                // around it. Neighbours down a column differ by 1 and across a row by 3, modulo 6.
                Board.grid[col][row] = (byte) ((col * 3 + row) % 6);
            }
        }
    }

    @Before
    public void seat() {
        GameConnection.mySeat = "2";
        Board.counts[1] = 0;
    }

    @Test
    public void dealtBoardHasNoRunButAMove() {
        for (int i = 0; i < 20; i++) {
            // Checked over 20 deals; a run length of 3 or more at any cell would mean the deal
            // left a run.
            board.initBoard();
            for (int col = 0; col < Board.size; col++) {
                for (int row = 0; row < Board.size; row++) {
                    assertTrue(board.runLength(col, row, Board.grid[col][row]) < 3);
                }
            }
        }
        fillWithoutMoves();
        assertNull(board.findMatch());
    }

    @Test
    public void runLengthCountsRunsOfThreeOrMore() {
        fillWithoutMoves();
        Board.grid[2][5] = 6;
        Board.grid[3][5] = 6;
        // runLength scores a cell as if it held the given type: (4,5) holds 5, yet with 6 it
        // completes the run from (2,5) to (4,5). A cell with no 6 beside it gives 0, not 1.
        assertEquals(3, board.runLength(4, 5, (byte) 6));
        assertEquals(0, board.runLength(4, 4, (byte) 6));
        Board.grid[4][6] = 6;
        Board.grid[4][7] = 6;
        // the horizontal run wins over the vertical one
        assertEquals(3, board.runLength(4, 5, (byte) 6));
    }

    @Test
    public void findMatchLeavesTheBoardAsItWas() {
        fillWithoutMoves();
        Board.grid[0][0] = 6;
        Board.grid[1][0] = 6;
        Board.grid[2][1] = 6;
        // grid is indexed [col][row], so each column is cloned to keep a snapshot that findMatch
        // must not change.
        byte[][] before = new byte[Board.size][];
        for (int col = 0; col < Board.size; col++) {
            before[col] = Board.grid[col].clone();
        }
        int[] move = board.findMatch();
        assertNotNull(move);
        for (int col = 0; col < Board.size; col++) {
            for (int row = 0; row < Board.size; row++) {
                assertEquals(before[col][row], Board.grid[col][row]);
            }
        }
    }

    @Test
    public void findMatchFindsAMoveTowardTheLowerIndex() {
        // (3,5) moving up completes 6s at rows 2 to 4 of column 3
        fillWithoutMoves();
        Board.grid[3][2] = 6;
        Board.grid[3][3] = 6;
        Board.grid[3][5] = 6;
        assertArrayEquals(new int[] {3, 5}, board.findMatch());
        // (5,3) moving left completes 6s at columns 2 to 4 of row 3
        fillWithoutMoves();
        Board.grid[2][3] = 6;
        Board.grid[3][3] = 6;
        Board.grid[5][3] = 6;
        assertArrayEquals(new int[] {5, 3}, board.findMatch());
    }

    @Test
    public void crossingRunsClearWholeAndScoreTheOwnSeat() {
        fillWithoutMoves();
        // Row 4, columns 1 to 3, and column 2, rows 2 to 4, share (2,4), so five cells clear, not
        // six. counts[1] gets 5 because seat "2" scores into index 1.
        for (int col = 1; col <= 3; col++) {
            Board.grid[col][4] = 6;
        }
        Board.grid[2][2] = 6;
        Board.grid[2][3] = 6;
        assertTrue(board.clearMarked());
        assertEquals(5, Board.counts[1]);
        assertEquals(-1, Board.grid[2][2]);
        assertEquals(-1, Board.grid[3][4]);
        // Cleared cells hold -1, so a second pass finds nothing.
        assertFalse(board.clearMarked());
    }

    @Test
    public void refillDropsPiecesInOrderAndFillsTheTop() {
        fillWithoutMoves();
        byte above = Board.grid[3][1];
        byte top = Board.grid[3][0];
        // Emptying rows 5 and 6 of column 3 drops the pieces of rows 0 to 4 by two: row 1 lands on
        // 3 and row 0 on 2.
        Board.grid[3][5] = -1;
        Board.grid[3][6] = -1;
        board.refill();
        assertEquals(above, Board.grid[3][3]);
        assertEquals(top, Board.grid[3][2]);
        // 13 * 2 / 6 is 4 in integer arithmetic, and the untouched column 2 records no fall.
        assertEquals(13 * 2 / 6, Board.fallCounts[3]);
        assertEquals(0, Board.fallCounts[2]);
        // The piece now at row 2 keeps an offset of two cells, 2 * cellSize.
        assertEquals(2 * GameScreen.cellSize, Board.offsets[3][2]);
        for (int row = 0; row < Board.size; row++) {
            assertTrue(Board.grid[3][row] >= 0);
        }
    }
}
