/*
 * Starts, restarts and drives the MIDlet through Phone, and checks what the player sees from the
 * main list and from the board. restart(true) deletes the record-store files first and
 * restart(false) keeps them, which is how first-run help, the score table and the sound setting
 * are checked across starts. Some tests clear the scores or stop the board at the end, so later
 * tests begin from a known state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet's own jobs: start, menu, high scores, sound, help, about, quit, exit, pause. */
public class CaveinTest {

  /** Job 1. */
  @Test
  public void startShowsBothSplashesThenTheMenuWithHelpOverItOnTheFirstRunOnly() throws Exception {
    // A clean start sees both splashes in order, each one's next being the screen after it, and
    // then the Help alert over the menu, because the stores are empty.
    Cavein cavein = Phone.restart(true);
    SplashScreen splash = (SplashScreen)Phone.screens.get(0);
    assertSame(Phone.screens.get(1), Phone.get(splash, "next"));
    assertSame(cavein.mainList, Phone.get(Phone.screens.get(1), "next"));
    assertEquals("Help", ((Alert)Phone.current()).getTitle());

    assertEquals("Cavein", cavein.mainList.getTitle());
    String[] entries = {"New Game", "High Scores", "Sound Off", "Help", "About"};
    assertEquals(entries.length, cavein.mainList.size());
    for (int i = 0; i < entries.length; i++) {
      assertEquals(entries[i], cavein.mainList.getString(i));
      assertNotNull(cavein.mainList.getImage(i));
    }

    // With the stores kept, help is not shown again and the menu is current.
    cavein = Phone.restart(false);
    assertSame(cavein.mainList, Phone.current());
  }

  /** Job 8, and the rules of the table. */
  @Test
  public void highScoresShowTheTableBestFirstTheNoScoresMessageOrAnError() throws Exception {
    Cavein cavein = Phone.running();
    Phone.clearScores();
    Phone.menu(cavein, "High Scores");
    // An empty table gives the no-scores message, and any score would take place 0.
    assertEquals("No high scores yet.", ((Alert)Phone.current()).getString());

    assertEquals(0, HighScores.getRanking(1, 10));
    // Six saves go into five places: the table ends as 500, 400, 300, 200, 100, and 50 finds no
    // place and is dropped.
    int[] scores = {300, 100, 500, 200, 400, 50};
    for (int i = 0; i < scores.length; i++) {
      HighScores.saveScore(1, "p" + scores[i], scores[i]);
    }
    // A tie does not rank: 100 is not above the 100 in fifth place, so -1; 450 beats 400 and takes
    // place 1.
    assertEquals(-1, HighScores.getRanking(1, 100));
    assertEquals(1, HighScores.getRanking(1, 450));
    Phone.menu(cavein, "High Scores");
    assertEquals("1) p500 - 500\n2) p400 - 400\n3) p300 - 300\n4) p200 - 200\n5) p100 - 100\n",
        ((Alert)Phone.current()).getString());

    RecordStore store = RecordStore.openRecordStore("scores1", true);
    // One byte is too short for the two-byte length that readUTF reads first, so reading the table
    // fails and the menu shows an Error alert.
    store.setRecord(1, new byte[] {1}, 0, 1);
    store.closeRecordStore();
    Phone.menu(cavein, "High Scores");
    assertEquals("Error", ((Alert)Phone.current()).getTitle());
    Phone.clearScores();
  }

  /** Job 9. */
  @Test
  public void soundSwitchesFromTheMenuAndTheBoardAndSurvivesARestart() throws Exception {
    Cavein cavein = Phone.running();
    // The entry shows the action it offers, so turning sound off relabels it Sound On, and a
    // restart that keeps the stores reads the setting back.
    Phone.menu(cavein, "Sound Off");
    assertEquals("Sound On", cavein.mainList.getString(2));

    cavein = Phone.restart(false);
    assertEquals("Sound On", cavein.mainList.getString(2));
    Phone.menu(cavein, "New Game");
    CaveinBoard board = (CaveinBoard)Phone.current();
    Phone.listen();
    // With sound off, a fire prints no play line; the board's own Sound On command turns sound
    // back on and relabels the menu entry too.
    Phone.key(Phone.FIRE);
    assertFalse(Phone.heard().contains("Sound: play"));

    Phone.command("Sound On");
    assertEquals("Sound Off", cavein.mainList.getString(2));
    Phone.key(Phone.FIRE);
    assertTrue(Phone.heard().contains("Sound: play"));
    // Quit ends the game, so its timer does not run on into later tests.
    Phone.command("Quit");
  }

  /** Job 10. */
  @Test
  public void helpAndAboutOpenFromTheMenuAndTheBoard() throws Exception {
    Cavein cavein = Phone.running();
    // The bundle keeps literal backslash-n in the help text, so it is turned into line breaks here
    // to match what the alert shows.
    String help = CaveinBoard.replace(Cavein.rb.getString("help.text"), "\\n", "\n");
    Phone.menu(cavein, "Help");
    assertEquals(help, ((Alert)Phone.current()).getString());
    assertFalse(help.contains("\\n"));
    Phone.menu(cavein, "About");
    String about = ((Alert)Phone.current()).getString();
    assertTrue(about.startsWith("Cavein\n"));
    assertTrue(about.contains("\nlocale "));

    Phone.menu(cavein, "New Game");
    Phone.command("Help");
    assertEquals(help, ((Alert)Phone.current()).getString());
    // Help took the screen from the board, so the board is made current again before its About
    // command, whose text must match the menu's About.
    Phone.display().setCurrent((Canvas)Phone.get(cavein, "board"));
    Phone.settle();
    Phone.command("About");
    assertEquals(about, ((Alert)Phone.current()).getString());
  }

  /** Job 11. */
  @Test
  public void quitReturnsToTheMenuAndStopsTheGameAndExitEndsTheMidlet() throws Exception {
    Cavein cavein = Phone.running();
    Phone.menu(cavein, "New Game");
    CaveinBoard board = (CaveinBoard)Phone.current();
    Phone.command("Quit");
    assertSame(cavein.mainList, Phone.current());
    // Quit shows the menu and marks the board stopped; Exit then ends this MIDlet.
    assertTrue(board.stopped);

    Phone.command("Exit");
    assertNotSame(cavein, MIDletBridge.getCurrentMIDlet());
  }

  /** Job 12. */
  @Test
  public void noRowsAreAddedWhilePausedAndResumeShowsTheBoardAgain() throws Exception {
    Cavein cavein = Phone.running();
    Phone.menu(cavein, "New Game");
    CaveinBoard board = (CaveinBoard)Phone.current();
    java.util.Vector rows = (java.util.Vector)Phone.get(board, "cells");
    // While paused, a 100 ms interval and a woken runner still add no row within 500 ms.
    MIDletBridge.getMIDletAccess().pauseApp();
    Phone.set(board, "newRowTime", new Integer(100));
    ((Thread)Phone.get(board, "runner")).interrupt();
    Thread.sleep(500);
    assertEquals(3, rows.size());

    // An alert takes the screen as a call would; startApp must then bring the board back, and rows
    // start coming again.
    Phone.display().setCurrent(new Alert("a call"));
    Phone.settle();
    MIDletBridge.getMIDletAccess().startApp();
    Phone.settle();
    assertSame(board, Phone.current());
    Thread.sleep(300);
    // The board is stopped before the check, so its timer ends with the test.
    board.stop();
    assertTrue(rows.size() > 3);
  }
}
