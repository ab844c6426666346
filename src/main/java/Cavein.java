/*
 * Runs the game's entry point. On the first startApp it shows one or two chained splash screens
 * and starts a background thread that runs init. init builds the board, loads the string bundle
 * and icons, reads the saved sound setting, and fills the main menu list. commandAction then
 * handles selections from the list and commands on the board. The list entry at index 2 and the
 * single sound command on the board always show the opposite of the current sound state, and
 * setSound keeps both in step and saves the setting.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet entry point for the game.
 *
 */
public class Cavein extends MIDlet implements CommandListener, Runnable {

  /**
   * The static bundle supplies every menu label, and commandAction matches the selected list text
   * against these same strings.
   */
  static PropertyResourceBundle rb;
  static Image jayImg, iconImg, soundIconImg;

  protected List mainList = new List("", List.IMPLICIT);
  private CaveinBoard board;
  private Command soundOnCmd;
  private Command soundOffCmd;
  private Command helpCmd;
  private Command aboutCmd;
  private Command exitCmd;
  private Command quitCmd;
  private Command selectCmd;
  private Command scoresCmd;
  private boolean showedSplash = false;
  private Displayable pausedDisplayable;
  /**
   * Set only at the very end of init, so a true value means the board, commands and menu are
   * ready.
   */
  public boolean initialized = false;

  public void run() {
    init();
  }

  private void init() {
    board = new CaveinBoard(this);

    boolean hasSendKey = false;
    try {
      // The bundle variant is chosen by the name the board reports for key code -14; if the lookup
      // throws, the default bundle is used.
      hasSendKey = "Send".equals(board.getKeyName(-14)) || "Enter".equals(board.getKeyName(-14));
    } catch (Throwable t) {}
    rb = PropertyResourceBundle.getBundle("CaveinStrings", hasSendKey); // strings depend on whether key -14 is Send or Enter
    try {
      jayImg = Image.createImage("/jay.png");
    } catch (Throwable t) {}
    try {
      iconImg = Image.createImage("/icon.png");
    } catch (Throwable t) {}
    try {
      soundIconImg = Image.createImage("/icon_sound.png");
    } catch (Throwable t) {}
    // A missing icon leaves null here, and List.append accepts null, so that entry shows text
    // only.
    Image scoresImg = null;
    try {
      scoresImg = Image.createImage("/icon_scores.png");
    } catch (Throwable t) {}
    Image helpImg = null;
    try {
      helpImg = Image.createImage("/icon_help.png");
    } catch (Throwable t) {}
    Image aboutImg = null;
    try {
      aboutImg = Image.createImage("/icon_about.png");
    } catch (Throwable t) {}

    soundOnCmd = new Command(rb.getString("menu.soundOn"), Command.SCREEN, 20);
    soundOffCmd = new Command(rb.getString("menu.soundOff"), Command.SCREEN, 21);
    helpCmd = new Command(rb.getString("menu.help"), Command.HELP, 29);
    aboutCmd = new Command(rb.getString("menu.about"), Command.HELP, 30);
    quitCmd = new Command(rb.getString("menu.quit"), Command.BACK, 4);
    exitCmd = new Command(rb.getString("menu.exit"), Command.EXIT, 99);
    selectCmd = new Command(rb.getString("menu.select"), Command.SCREEN, 3);
    scoresCmd = new Command(rb.getString("menu.scores"), Command.SCREEN, 15);

    try {
      //Read the sound setting from the record store
      RecordStore store = RecordStore.openRecordStore("sound", true);
      // On first run, the store gets one record holding the board's default; later runs read
      // record 1, where a byte of 1 means sound on and any other value means off.
      if (store.getNumRecords() == 0) {
        store.addRecord(new byte [] { (byte)(board.soundEnabled ? 1 : 0) }, 0, 1);
      } else {
        board.soundEnabled = store.getRecord(1)[0] == 1;
      }
      store.closeRecordStore();
    } catch (Throwable t) {}
    board.setCommandListener(this);
    board.addCommand(helpCmd);
    board.addCommand(aboutCmd);
    board.addCommand(quitCmd);
    // Only the command that would change the current state is added; setSound later removes it and
    // adds its opposite.
    board.addCommand(board.soundEnabled ? soundOffCmd : soundOnCmd);

    mainList.setTitle(rb.getString("title"));
    mainList.setCommandListener(this);
    mainList.addCommand(selectCmd);
    mainList.addCommand(exitCmd);
    mainList.append(rb.getString("menu.newGame"), iconImg);
    mainList.append(rb.getString("menu.scores"), scoresImg);
    // This append must stay the third one, because setSound rewrites list index 2 when sound is
    // toggled.
    mainList.append(board.soundEnabled ? rb.getString("menu.soundOff") : rb.getString("menu.soundOn"), soundIconImg);
    mainList.append(rb.getString("menu.help"), helpImg);
    mainList.append(rb.getString("menu.about"), aboutImg);

    initialized = true;
  }

  public void startApp() {
    if (!showedSplash) {
      showedSplash = true;
      Image splashImg = null, splash2Img = null;
      try {
        splashImg = Image.createImage("/splash.png");
      } catch (Throwable t) {}
      try {
        splash2Img = Image.createImage("/splash2.png");
      } catch (Throwable t) {}
      // Colours come from application properties as hex text, for example "FF0000" gives 0xFF0000.
      // An absent property gives 0.
      int bgColor = Integer.parseInt(getAppProperty("Splash1-BG-Color") != null ? getAppProperty("Splash1-BG-Color") : "0", 16);
      int bgBW = Integer.parseInt(getAppProperty("Splash1-BG-BW") != null ? getAppProperty("Splash1-BG-BW") : "0", 16);
      int bg2 = Integer.parseInt(getAppProperty("Splash2-BG") != null ? getAppProperty("Splash2-BG") : "0", 16);
      SplashScreen ss = null;
      // Without splash2, one splash leads straight to the menu. With splash2, the outer screen
      // shows splashImg first, then the inner one shows splash2Img, and then mainList is shown.
      if (splash2Img == null)
        ss = new SplashScreen(Display.getDisplay(this), mainList, splashImg, null,
            2500, Display.getDisplay(this).isColor() ? bgColor : bgBW, this);
      else {
        ss = new SplashScreen(Display.getDisplay(this), mainList, splash2Img, null,
            2500, bg2, this);
        ss = new SplashScreen(Display.getDisplay(this), ss, splashImg, null,
            2500, Display.getDisplay(this).isColor() ? bgColor : bgBW, this);
      }
      Display.getDisplay(this).setCurrent(ss);
      // init runs in the background while the splash screen is showing
      new Thread(this).start();

    } else {
      // On resume, the screen saved in pauseApp is shown again, or the menu if none was saved. The
      // saved screen is then cleared.
      if (pausedDisplayable != null) {
        Display.getDisplay(this).setCurrent(pausedDisplayable);
      } else {
        Display.getDisplay(this).setCurrent(mainList);
      }
      pausedDisplayable = null;
    }
  }

  public void pauseApp() {
    // Marks the board paused and remembers the current screen so startApp can restore it.
    board.paused = true;
    pausedDisplayable = Display.getDisplay(this).getCurrent();
  }

  public void destroyApp(boolean unconditional) {
    board.stop();
  }

  /**
   * Respond to commands from the main list and the game board.
   */
  public void commandAction(Command c, Displayable s) {
    // The choice is made by label text rather than index, since the sound entry's label changes; a
    // label that matches none of the branches does nothing.
    if (s == mainList && (c == List.SELECT_COMMAND || c == selectCmd)) {
      String cmd = mainList.getString(mainList.getSelectedIndex());
      if (cmd.equals(rb.getString("menu.newGame"))) {
        board.start();
        Display.getDisplay(this).setCurrent(board);
      } else if (cmd.equals(rb.getString("menu.scores"))) {
        showScoresAlert();
      } else if (cmd.equals(rb.getString("menu.soundOff"))) {
        setSound(false);
      } else if (cmd.equals(rb.getString("menu.soundOn"))) {
        setSound(true);
      } else if (cmd.equals(rb.getString("menu.help"))) {
        Display.getDisplay(this).setCurrent(createHelpAlert());
      } else if (cmd.equals(rb.getString("menu.about"))) {
        Display.getDisplay(this).setCurrent(createAboutAlert());
      }
    } else if (c == soundOnCmd) {
      setSound(true);
    } else if (c == soundOffCmd) {
      setSound(false);
    } else if (c == helpCmd) {
      Display.getDisplay(this).setCurrent(createHelpAlert());
    } else if (c == exitCmd) {
      // Stops the board through destroyApp before telling the platform the MIDlet has ended.
      destroyApp(false);
      notifyDestroyed();
    } else if (c == aboutCmd) {
      Display.getDisplay(this).setCurrent(createAboutAlert());
    } else if (c == quitCmd) {
      // Quitting returns to the menu first and then stops the board.
      Display.getDisplay(this).setCurrent(mainList);
      board.stop();
    } else if (c == scoresCmd) {
      showScoresAlert();
    }
  }

  /** method to turn sound on or off in the program and save this in persistent storage */
  private void setSound(boolean on) {
    board.soundEnabled = on;
    if (on) {
      mainList.set(2, rb.getString("menu.soundOff"), soundIconImg);
      board.removeCommand(soundOnCmd);
      board.addCommand(soundOffCmd);
    } else {
      mainList.set(2, rb.getString("menu.soundOn"), soundIconImg);
      board.removeCommand(soundOffCmd);
      board.addCommand(soundOnCmd);
    }

    try {
      //Write the boolean
      RecordStore store = RecordStore.openRecordStore("sound", true);
      // Overwrites record 1, the record created by init on first run; any storage error is
      // swallowed, so the setting then lasts only for this session.
      store.setRecord(1, new byte [] { (byte)(on ? 1 : 0) }, 0, 1);
      store.closeRecordStore();
    } catch (Throwable t) {}
  }

  private Alert createHelpAlert() {
    Alert helpAlert = new Alert(rb.getString("help.title"));
    helpAlert.setTimeout(Alert.FOREVER);
    // The help text in the bundle holds literal backslash-n pairs, and replace turns them into
    // real line breaks.
    helpAlert.setString(CaveinBoard.replace(rb.getString("help.text"), "\\n", "\n"));
    return helpAlert;
  }

  private Alert createAboutAlert() {
    Alert aboutAlert = new Alert(rb.getString("about.title"));
    aboutAlert.setTimeout(Alert.FOREVER);
    StringBuffer about = new StringBuffer(100);
    about.append(rb.getString("title"));
    about.append("\nCopyright Sample Games, Inc. 2003");
    about.append("\nwww.samplegames.example");
    about.append("\ninfo@samplegames.example");
    // The version comes from the MIDlet-Version property and the locale from the
    // microedition.locale system property.
    about.append("\nversion ").append(getAppProperty("MIDlet-Version"));
    about.append("\nlocale ").append(System.getProperty("microedition.locale"));
    aboutAlert.setString(about.toString());
    return aboutAlert;
  }

  /**
   * Displays an alert with the high scores.
   */
  public void showScoresAlert() {
    try {
      // The loop stops at the first null entry. For example, names a and b with scores 100 and 50
      // followed by null give "1) a - 100" and "2) b - 50" on separate lines.
      ScoreEntry[] scores = HighScores.getScores(1);
      StringBuffer list = new StringBuffer();
      for (int i = 0; i < scores.length && scores[i] != null; i++) {
        list.append(i + 1).append(") ").append(scores[i].name).append(" - ").append(scores[i].score).append('\n');
      }
      // If no entries were listed, the no-scores message is shown instead of an empty alert.
      if (list.length() == 0) list.append(rb.getString("scores.noScores"));

      Alert scoreAlert = new Alert(rb.getString("scores.title"), list.toString(), Cavein.jayImg, AlertType.INFO);
      scoreAlert.setTimeout(Alert.FOREVER);
      // Passing mainList as the next screen returns the user to the menu when the alert is
      // dismissed.
      Display.getDisplay(this).setCurrent(scoreAlert, mainList);
    } catch (Throwable t) {
      // Any failure while building the list shows an error alert that includes the throwable's
      // text.
      Alert errAlert = new Alert(rb.getString("error.title"), rb.getString("error.scoresAccess") + ": " + t,
          null, AlertType.ERROR);
      errAlert.setTimeout(Alert.FOREVER);
      Display.getDisplay(this).setCurrent(errAlert, mainList);
    }
  }

  public void splashScreenShown() {
    // When fewer than two record stores exist, or none at all, a "firstrun" store is created and
    // help is shown. For example, once "sound" and "firstrun" both exist the count is 2, so help
    // is not shown again.
    if (RecordStore.listRecordStores() == null || RecordStore.listRecordStores().length < 2) {
      try {
        RecordStore.openRecordStore("firstrun", true).closeRecordStore();
      } catch (Throwable t) {}
      // Instructions
      Display.getDisplay(this).setCurrent(createHelpAlert(), mainList);
    }
  }
}
