/*
 * Drives the board through Phone, as the phone's keys, touches and soft keys would, and reads and
 * writes the board's private fields by reflection to set up layouts and check results. Each test
 * starts from the fresh game that newGame makes. lay then puts a given layout into the board's own
 * row Vector, so the board and the test work on the same rows. Tests that need the row timer
 * shorten newRowTime, interrupt the runner thread and then poll for the state they expect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The game on the board: new game, move, fire, touch, the falling wall and the rules below them. */
public class CaveinBoardTest {
  private Cavein cavein;
  private CaveinBoard board;
  /**
   * The board's own Vector of rows, each a Cell array, so changes made here are seen by the board.
   */
  private Vector rows;
  private Cannon cannon;

  /** A new game, with the row timer of any earlier game ended. */
  @Before
  public void newGame() throws Exception {
    // Reuses the running MIDlet when there is one, so only the first test pays for a start.
    cavein = Phone.running();
    CaveinBoard old = (CaveinBoard)Phone.get(cavein, "board");
    // The earlier board's timer thread is stopped, woken and joined, so it cannot add rows while
    // this test runs.
    Thread runner = (Thread)Phone.get(old, "runner");
    if (runner != null) {
      old.stop();
      runner.interrupt();
      runner.join();
    }
    Phone.menu(cavein, "New Game");
    board = (CaveinBoard)Phone.current();
    rows = (Vector)Phone.get(board, "cells");
    cannon = (Cannon)Phone.get(board, "cannon");
  }

  /** Lays out the board, top row first: 1 to 4 are the block kinds and . an empty cell. */
  private Cell[][] lay(int activeRow, int activeCol, String[] layout) throws Exception {
    Cell[][] cells = new Cell[layout.length][];
    // Empties the board's Vector in place instead of replacing it, so the board and this test
    // share one list.
    rows.removeAllElements();
    for (int r = 0; r < layout.length; r++) {
      cells[r] = new Cell[layout[r].length()];
      for (int c = 0; c < cells[r].length; c++) {
        cells[r][c] = new Cell(c, board);
        // Each character maps to an image: '.' to EMPTY and '1' to '4' by index into blocks, so
        // "21." gives BLOCK2, BLOCK1, EMPTY.
        cells[r][c].img = block(layout[r].charAt(c));
      }
      rows.addElement(cells[r]);
    }
    Phone.set(board, "activeCell", cells[activeRow][activeCol]);
    // A cannon holding BLOCK1 lets each test know which block a fire swaps in.
    cannon.blockImg = Cell.BLOCK1;
    board.repaint();
    // Waits for the repaint and the event queue, so the new layout is drawn before the first key
    // or touch.
    Phone.settle();
    return cells;
  }

  private static Image block(char c) {
    Image[] blocks = {Cell.EMPTY, Cell.BLOCK1, Cell.BLOCK2, Cell.BLOCK3, Cell.BLOCK4};
    return c == '.' ? Cell.EMPTY : blocks[c - '0'];
  }

  private int score() throws Exception {
    return ((Integer)Phone.get(board, "score")).intValue();
  }

  private Cell active() throws Exception {
    return (Cell)Phone.get(board, "activeCell");
  }

  /** Job 2. */
  @Test
  public void aNewGameHasRowsWithNoThreeEqualBlocksAndTheCannonUnderTheMiddleColumn() throws Exception {
    assertEquals(3, rows.size());
    for (int r = 0; r < rows.size(); r++) {
      Cell[] row = (Cell[])rows.elementAt(r);
      assertEquals(11, row.length);
      for (int c = 0; c < row.length; c++) {
        assertTrue(row[c].img != Cell.EMPTY);
        // A block may match its left neighbour, but not both of the two cells to its left, so no
        // row holds a run of three.
        assertTrue(c < 2 || row[c].img != row[c - 1].img || row[c].img != row[c - 2].img);
      }
    }
    // The active cell is index 5, the middle of the 11 cells in the bottom row, and the cannon's x
    // is that cell's x plus 7.
    assertSame(((Cell[])rows.lastElement())[5], active());
    assertEquals(active().x + 7, cannon.x);
    assertSame(Cell.BLOCK1, cannon.blockImg);
    assertEquals(0, score());
  }

  /** Job 3. */
  @Test
  public void movingWrapsAtBothEdgesOntoTheLowestFilledCell() throws Exception {
    // Column 10 of row 1 is empty, so LEFT from column 0 wraps to column 10 and lands on row 0,
    // its lowest filled cell; RIGHT then wraps back to row 1.
    Cell[][] cells = lay(1, 0, new String[] {"23232323232", "3434343434."});
    Phone.key(Phone.LEFT);
    assertSame(cells[0][10], active());
    Phone.key(Phone.RIGHT);
    assertSame(cells[1][0], active());
    Phone.key('6');
    assertSame(cells[1][1], active());
    assertEquals(cells[1][1].x + 7, cannon.x);
    Phone.key('4');
    assertSame(cells[1][0], active());
  }

  /** Job 4: swaps, runs of three and four, and an empty cell. */
  @Test
  public void firingSwapsBlocksAndARunOfThreeScoresThirtyAndOfFourAHundredAndForty() throws Exception {
    // Firing at the 2 in column 2 swaps in the cannon's 1, giving 1,1,1 in columns 0 to 2; they
    // empty, the cannon takes the 2 and the score is 30.
    Cell[][] cells = lay(1, 2, new String[] {"23232323232", "11234343434"});
    Phone.key(Phone.FIRE);
    assertSame(Cell.BLOCK2, cannon.blockImg);
    assertSame(Cell.EMPTY, cells[1][0].img);
    assertSame(Cell.EMPTY, cells[1][2].img);
    assertEquals(30, score());

    // This swap gives four 1s in columns 0 to 3, and a run of four scores 140, so the total is 30
    // + 140 = 170.
    cells = lay(1, 2, new String[] {"23232323232", "11213434343"});
    Phone.key(Phone.UP);
    assertSame(Cell.EMPTY, cells[1][3].img);
    assertEquals(170, score());

    // Column 10 is empty in both rows, so key 5 fires at an empty cell and leaves the cannon's
    // block and the score unchanged.
    cells = lay(0, 10, new String[] {"2323232323.", "3434343434."});
    Phone.key('5');
    assertSame(Cell.BLOCK1, cannon.blockImg);
    assertEquals(170, score());
  }

  /** Job 4: a row with no three filled cells side by side goes; an empty board refills. */
  @Test
  public void rowsWithoutThreeBlocksSideBySideGoAndAnEmptyBoardGivesAThousandAndALevel() throws Exception {
    // The middle row's filled cells sit one apart, so after DOWN it goes and the old bottom row
    // moves up to index 1.
    Cell[][] cells = lay(2, 0, new String[] {"23232323232", "2.3.2.3.2.3", "34343434343"});
    Phone.key(Phone.DOWN);
    assertEquals(2, rows.size());
    assertSame(cells[2], rows.elementAt(1));

    // Firing turns the top row's 4 into a 1 with no run; that row has no three filled cells
    // together and goes, so the active cell becomes the one below it in column 4.
    cells = lay(0, 4, new String[] {"2.3.4.2.3.2", "3434.434343"});
    Phone.key(Phone.FIRE);
    assertSame(cells[1][4], active());

    // Firing makes 1,1,1 for 30 points, and the 3s and 4s left sit apart, so the board counts as
    // empty: 1000 more gives 1030, and three new rows come in.
    lay(0, 2, new String[] {"112.3.4.3.4"});
    final ArrayList messages = new ArrayList();
    // Started before the key, this polls boardMessage every 50 ms for about three seconds and
    // keeps each distinct value in the order first seen, so both messages are caught.
    Thread watch = new Thread() {
      public void run() {
        for (int i = 0; i < 60; i++) {
          try {
            Object m = Phone.get(board, "boardMessage");
            if (m != null && !messages.contains(m)) {
              messages.add(m);
            }
            Thread.sleep(50);
          } catch (Exception e) {}
        }
      }
    };
    watch.start();
    Phone.key(Phone.FIRE);
    watch.join();
    assertEquals(1030, score());
    assertEquals(3, rows.size());
    assertEquals("[LEVEL 2, +1000]", messages.toString());
    assertEquals(new Integer(15500), Phone.get(board, "newRowTime"));
  }

  /** Job 5. */
  @Test
  public void touchingTheLowestFilledCellOfAColumnFiresItAndAnyOtherCellNot() throws Exception {
    Cell[][] cells = lay(1, 5, new String[] {"23232323232", "11234343434"});
    // The +1 puts the touch inside the cell. Row 0 of column 4 lies above a filled cell, so
    // nothing happens: the cannon keeps BLOCK1 and the active cell stays.
    Phone.touch(cells[0][4].x + 1, cells[0][4].y + 1);
    assertSame(Cell.BLOCK1, cannon.blockImg);
    assertSame(cells[1][5], active());

    // Row 1 holds the lowest filled cell of column 2, so this touch fires there: 30 points, and
    // the cannon takes the 2.
    Phone.touch(cells[1][2].x + 1, cells[1][2].y + 1);
    assertEquals(30, score());
    assertSame(Cell.BLOCK2, cannon.blockImg);
  }

  /** Job 6. */
  @Test
  public void newRowsComeInAtTheTopUntilTheWallReachesTheCannonAndTheGameEnds() throws Exception {
    Object bottom = rows.lastElement();
    Phone.listen();
    // A 100 ms interval, with the runner woken from its current wait, brings rows fast; the loop
    // waits up to five seconds for gameOver.
    Phone.set(board, "newRowTime", new Integer(100));
    ((Thread)Phone.get(board, "runner")).interrupt();
    for (int i = 0; i < 50 && !((Boolean)Phone.get(board, "gameOver")).booleanValue(); i++) {
      Thread.sleep(100);
    }
    // New rows come in at the top, so the same bottom row is still last; the sound and vibration
    // calls print the lines that Phone.listen keeps.
    assertEquals(10, rows.size());
    assertSame(bottom, rows.lastElement());
    assertEquals("GAME OVER", Phone.get(board, "boardMessage"));
    assertTrue(Phone.heard().contains("Sound: play"));
    assertTrue(Phone.heard().contains("DeviceControl: vibrate"));
  }

  /** Job 7. */
  @Test
  public void aGameOverWithARankedScoreAsksForANameAndShowsItInTheTable() throws Exception {
    Phone.clearScores();
    // A table holding only 900000 makes the later 800000 rank second.
    HighScores.saveScore(1, "Top", 900000);
    String[] full = new String[10];
    for (int r = 0; r < full.length; r++) {
      full[r] = r % 2 == 0 ? "23232323232" : "34343434343";
    }
    // Ten rows without runs fill the board, so the next row ends the game.
    lay(9, 5, full);
    Phone.set(board, "score", new Integer(800000));
    Phone.set(board, "newRowTime", new Integer(100));
    ((Thread)Phone.get(board, "runner")).interrupt();
    for (int i = 0; i < 50 && !(Phone.current() instanceof Form); i++) {
      Thread.sleep(100);
    }
    Form form = (Form)Phone.current();
    assertTrue(form.get(0).toString().length() > 0);
    ((TextField)form.get(1)).setString("");
    Phone.command("Done");
    String table = ((Alert)Phone.current()).getString();
    assertEquals("1) Top - 900000\n2) Anonymous - 800000\n", table);
  }
}
