import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The high-score tables, each kept best first as one record in its own record store, and the form
 * that asks for a name.
 */
public class HighScores implements CommandListener {

  /** The number of places in a table. */
  private static final int PLACES = 5;

  private CaveinBoard board;
  private TextField nameField;
  private String anonymousName;

  /** Returns the table with this id, best first. Places not yet taken are null. */
  public static ScoreEntry[] getScores(int id) throws Exception {
    ScoreEntry[] scores = new ScoreEntry[PLACES];
    RecordStore store = RecordStore.openRecordStore("scores" + id, true);
    try {
      if (store.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        for (int i = 0; in.available() > 0; i++) {
          scores[i] = new ScoreEntry(in.readUTF(), in.readInt());
        }
      }
    } finally {
      store.closeRecordStore();
    }
    return scores;
  }

  /** Returns the 0-based place that this score would take in the table, or -1 if none. */
  public static int getRanking(int id, int score) throws Exception {
    return place(getScores(id), score);
  }

  private static int place(ScoreEntry[] scores, int score) {
    for (int i = 0; i < PLACES; i++) {
      if (scores[i] == null || score > scores[i].score) {
        return i;
      }
    }
    return -1;
  }

  /** Puts the score in its place, moving the lower ones down and the last one out. */
  public static void saveScore(int id, String name, int score) throws Exception {
    ScoreEntry[] scores = getScores(id);
    int place = place(scores, score);
    if (place < 0) {
      return;
    }
    System.arraycopy(scores, place, scores, place + 1, PLACES - place - 1);
    scores[place] = new ScoreEntry(name, score);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int i = 0; i < PLACES && scores[i] != null; i++) {
      out.writeUTF(scores[i].name);
      out.writeInt(scores[i].score);
    }
    byte[] record = bytes.toByteArray();
    RecordStore store = RecordStore.openRecordStore("scores" + id, true);
    try {
      if (store.getNumRecords() == 0) {
        store.addRecord(record, 0, record.length);
      } else {
        store.setRecord(1, record, 0, record.length);
      }
    } finally {
      store.closeRecordStore();
    }
  }

  /**
   * Returns a form with the message and a name field. Its Done command hands the name, or
   * anonymousName when the field is empty, to board.nameEntered.
   */
  public Form createNameEntryForm(CaveinBoard board, String title, String msg, String doneLabel,
      String anonymousName) {
    this.board = board;
    this.anonymousName = anonymousName;
    nameField = new TextField(null, "", 12, TextField.ANY);
    Form form = new Form(title);
    form.append(msg);
    form.append(nameField);
    form.addCommand(new Command(doneLabel, Command.OK, 1));
    form.setCommandListener(this);
    return form;
  }

  public void commandAction(Command c, Displayable s) {
    String name = nameField.getString();
    board.nameEntered(name.length() == 0 ? anonymousName : name);
  }
}
