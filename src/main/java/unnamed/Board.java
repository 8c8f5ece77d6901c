/*
 * Keeps a match-three board of seven piece types in static arrays and applies its rules. initBoard
 * deals a board with no run of three, and findMatch looks for a swap that would make one.
 * clearMarked or clearAt marks runs through markAt and empties them, and refill drops the
 * remaining pieces and deals new ones at the top. grid is indexed [col][row], with row 0 at the
 * top and -1 for an empty cell; offsets holds each piece's pixel distance still to fall, and
 * fallCounts how many new pieces each column got. The methods also write GameScreen's min and max
 * column and row as the region that changed, and clearing adds to counts.
 */
package unnamed;

import java.util.Random;

public class Board {
    public static int size = 8;

    /**
     * Cells cleared per seat, indexed by seat number minus one, so four seats are held.
     */
    public static int[] counts = new int[] {0, 0, 0, 0};

    /**
     * Pieces by [col][row]: 0 to 6 is a piece type, -1 an empty cell.
     */
    public static final byte grid[][] = new byte[size][size];
    /**
     * Pixel distance each piece still has to fall; refill sets it to cellSize times the rows the
     * piece drops.
     */
    public static final byte offsets[][] = new byte[size][size];
    /**
     * Scratch for markAt: -1 marks a cell to clear, 0 leaves it.
     */
    public static final byte marks[][] = new byte[size][size];

    /**
     * Multiples of 12 for indexes 0 to 14, so stepX[i] is 12 * i; stepY below is 13 * i.
     */
    public static final int[] stepX = {
        0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 132, 144, 156, 168
    };

    public static final int[] stepY = {
        0, 13, 26, 39, 52, 65, 78, 91, 104, 117, 130, 143, 156, 169, 182
    };

    // BattleCanvas's layout: 17 px cells and 16 px tiles.
    public static final int[] cellPixels = {
        0, 17, 34, 51, 68, 85, 102, 119, 136, 153, 170, 187, 204, 221, 238
    };

    /**
     * Multiples of 16, so pieceOffsets[i] is 16 * i.
     */
    public static final int[] pieceOffsets = {
        0, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192, 208, 224
    };

    /**
     * Per column, refill sets this to the number of new pieces and then scales it by 13 / 6.
     */
    public static final byte fallCounts[] = new byte[size];

    /**
     * Sets the changed region to the whole board and empties it. Each piece starts (size + 1) *
     * cellSize pixels above its place, and that value has to stay below 128 to fit a byte.
     */
    public void initBoard() {
        GameScreen.minCol = 0;
        GameScreen.minRow = 0;
        GameScreen.maxCol = size - 1;
        GameScreen.maxRow = size - 1;
        for (int col = 0; col < size; col = col + 1) {
            for (int row = 0; row < size; row = row + 1) {
                grid[col][row] = -1;
                offsets[col][row] = (byte) ((size + 1) * GameScreen.cellSize);
            }
        }
        Random rand = new Random();

        // Filling runs column by column, top to bottom, so runLength only sees earlier pieces as
        // neighbours; cells not yet filled still hold -1, which matches no type.
        for (int col = 0; col < size; col = col + 1) {
            for (int row = 0; row < size; row = row + 1) {
                int type = Math.abs(rand.nextInt()) % 7;

                // re-roll until the new piece does not complete a run of three
                while (runLength(col, row, (byte) type) >= 3) {
                    type = Math.abs(rand.nextInt()) % 7;
                }
                grid[col][row] = (byte) type;
            }
        }
    }

    /**
     * Tries every swap of two neighbouring cells, first within each column and then across
     * columns. It returns the cell whose piece moved into the run as {col, row}, or null when no
     * swap makes a run. Each swap is undone before returning or moving on, so the grid is left as
     * found. Example: if swapping (2,3) and (2,4) puts a run through (2,3), the result is {2, 4}.
     */
    public int[] findMatch() {
        for (int col = 0; col < size; col = col + 1) {
            for (int row = 0; row < size - 1; row = row + 1) {
                swap(col, row, col, row + 1);
                if (runLength(col, row, grid[col][row]) >= 3) {
                    int[] coords = {
                        col, row + 1
                    };
                    swap(col, row, col, row + 1);
                    return coords;
                }
                if (runLength(col, row + 1, grid[col][row + 1]) >= 3) {
                    int[] coords = {
                        col, row
                    };
                    swap(col, row, col, row + 1);
                    return coords;
                }
                swap(col, row, col, row + 1);
            }
        }

        // Here row is the column index and col the row index, so each swap is between (row, col)
        // and (row + 1, col).
        for (int col = 0; col < size; col = col + 1) {
            for (int row = 0; row < size - 1; row = row + 1) {
                swap(row, col, row + 1, col);
                if (runLength(row, col, grid[row][col]) >= 3) {
                    int[] coords = {
                        row + 1, col
                    };
                    swap(row, col, row + 1, col);
                    return coords;
                }
                if (runLength(row + 1, col, grid[row + 1][col]) >= 3) {
                    int[] coords = {
                        row, col
                    };
                    swap(row, col, row + 1, col);
                    return coords;
                }
                swap(row, col, row + 1, col);
            }
        }
        return null;
    }

    /**
     * Measures the run of type through (col, row) and treats that cell as holding type without
     * reading it, so a piece can be tested before it is placed. The horizontal run is checked
     * first and wins; a run shorter than three in both directions gives 0, not its length.
     * Example: type at columns 1 to 4 of row 5, called for (3, 5): c ends at 1, c2 at 4, result 4.
     */
    public int runLength(int col, int row, byte type) {
        int c = col;

        while (c > 0 && grid[c - 1][row] == type) {
            c = c - 1;
        }
        int c2 = col;

        while (c2 < size - 1 && grid[c2 + 1][row] == type) {
            c2 = c2 + 1;
        }
        if (c2 - c >= 2) {
            return c2 - c + 1;
        }
        int r = row;

        while (r > 0 && grid[col][r - 1] == type) {
            r = r - 1;
        }
        int r2 = row;

        while (r2 < size - 1 && grid[col][r2 + 1] == type) {
            r2 = r2 + 1;
        }
        if (r2 - r >= 2) {
            return r2 - r + 1;
        }
        return 0;
    }

    /**
     * Packs each column downward over its -1 cells, then gives every row above the packed pieces a
     * new random piece. Example for a column of 8 with rows 5 and 6 empty: row 7 stays, rows 4 to
     * 0 move to 6 to 2 with an offset of 2 * cellSize, and r ends at 1. Rows 0 and 1 then get new
     * pieces with the same offset, and fallCounts becomes 2, then 13 * 2 / 6 = 4.
     */
    public void refill() {
        Random rand = new Random();

        // Starts the region inverted (min 7, max 0) so the comparisons below narrow it to the
        // columns that changed; minRow stays 0 because any column with a gap gets a new piece at
        // row 0.
        GameScreen.minCol = 7;
        GameScreen.minRow = 0;
        GameScreen.maxCol = 0;
        GameScreen.maxRow = 0;

        for (int col = 0; col < size; col = col + 1) {
            fallCounts[col] = 0;
        }

        // let the remaining pieces fall down and fill the gaps at the top
        for (int col = 0; col < size; col = col + 1) {
            // r is the next row to fill from the bottom; after the loop, rows 0 to r are the free
            // slots.
            int r = size - 1;

            for (int row = size - 1; row >= 0; row = row - 1) {
                if (grid[col][row] == -1) {
                    continue;
                }
                if (row < r) {
                    // The source cell is not reset to -1: it is overwritten later, either by a
                    // piece falling into it or by a new piece.
                    grid[col][r] = grid[col][row];
                    offsets[col][r] = (byte) (GameScreen.cellSize *
                                              (r - row));
                    GameScreen.minCol = GameScreen.minCol < col ? GameScreen.minCol :
                                        col;
                    GameScreen.maxCol = GameScreen.maxCol > col ? GameScreen.maxCol :
                                        col;
                    GameScreen.maxRow = GameScreen.maxRow > r ? GameScreen.maxRow :
                                        r;
                }
                r = r - 1;
            }
            fallCounts[col] = (byte) (r + 1);

            for (int row = 0; row <= r; row = row + 1) {
                offsets[col][row] = (byte) (GameScreen.cellSize *
                                            (r + 1));
            }
            for (; r >= 0; r = r - 1) {
                GameScreen.minCol = GameScreen.minCol < col ? GameScreen.minCol :
                                    col;
                GameScreen.maxCol = GameScreen.maxCol > col ? GameScreen.maxCol :
                                    col;
                GameScreen.maxRow = GameScreen.maxRow > r ? GameScreen.maxRow :
                                    r;
                // Unlike initBoard, new pieces are not re-rolled, so they may form runs of three.
                grid[col][r] = (byte) (Math.abs(rand.nextInt()) % 7);
            }
        }

        for (int col = 0; col < size; col = col + 1) {
            fallCounts[col] = (byte) (13 * fallCounts[col] / 6);
        }
    }

    /**
     * Exchanges two cells without checking that they are neighbours or in range.
     */
    public void swap(int col1, int row1, int col2, int row2) {
        byte temp = grid[col1][row1];

        grid[col1][row1] = grid[col2][row2];
        grid[col2][row2] = temp;
    }

    /**
     * Marks every run on the board before emptying any cell, because cells emptied during the scan
     * would stop later cells of the same run from seeing three in a row. Returns whether any cell
     * was cleared.
     */
    public boolean clearMarked() {
        boolean cleared = false;

        for (int col = 0; col < size; col = col + 1) {
            for (int row = 0; row < size; row = row + 1) {
                // Marks from an earlier call are reset first, since markAt only ever sets cells.
                marks[col][row] = 0;
            }
        }

        for (int col = 0; col < size; col = col + 1) {
            for (int row = 0; row < size; row = row + 1) {
                markAt(col, row);
            }
        }

        for (int col = 0; col < size; col = col + 1) {
            for (int row = 0; row < size; row = row + 1) {
                if (marks[col][row] == -1) {
                    grid[col][row] = -1;
                    // One point per cleared cell goes to the slot given by mySeat, which
                    // must parse to 1..4.
                    counts[Integer.parseInt(GameConnection.mySeat) -
 1] = counts[Integer.parseInt(GameConnection.mySeat) - 1] + 1;
                    cleared = true;
                }
            }
        }
        return cleared;
    }

    /**
     * Works like clearMarked, but marks only the runs through one cell and does not report whether
     * anything was cleared.
     */
    public void clearAt(int col, int row) {

        for (int x = 0; x < size; x = x + 1) {
            for (int y = 0; y < size; y = y + 1) {
                marks[x][y] = 0;
            }
        }
        markAt(col, row);

        for (int x = 0; x < size; x = x + 1) {
            for (int y = 0; y < size; y = y + 1) {
                if (marks[x][y] == -1) {
                    grid[x][y] = -1;
                    counts[Integer.parseInt(GameConnection.mySeat) -
 1] = counts[Integer.parseInt(GameConnection.mySeat) - 1] + 1;
                }
            }
        }
    }

    /**
     * Unlike runLength, which reports one direction, this marks both the horizontal and the
     * vertical run through the cell when each is three or longer, so an L or T shape through (col,
     * row) is marked in full. Empty cells and cells outside a run mark nothing.
     */
    public void markAt(int col, int row) {
        byte type = grid[col][row];

        if (type == -1 || runLength(col, row, type) < 3) {
            return;
        }

        int r = row;

        while (r > 0 && grid[col][r - 1] == type) {
            r = r - 1;
        }
        int r2 = row;

        while (r2 < size - 1 && grid[col][r2 + 1] == type) {
            r2 = r2 + 1;
        }

        int c = col;

        while (c > 0 && grid[c - 1][row] == type) {
            c = c - 1;
        }
        int c2 = col;

        while (c2 < size - 1 && grid[c2 + 1][row] == type) {
            c2 = c2 + 1;
        }

        if (c2 - c >= 2) {
            for (int x = c; x <= c2; x = x + 1) {
                marks[x][row] = -1;
            }
        }

        if (r2 - r >= 2) {
            for (int y = r; y <= r2; y = y + 1) {
                marks[col][y] = -1;
            }
        }
    }

}
