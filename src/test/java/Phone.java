import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator inside the test's JVM, and drives it with the calls that the
 * phone's keys, screen and soft keys make. Record stores are files under user.home, so they
 * outlast a restart.
 */
class Phone {
  static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5;

  /** The screens shown by the last start, in order. */
  static final ArrayList screens = new ArrayList();

  private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  /** The running game, started if there is none. */
  static Cavein running() throws Exception {
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    return midlet instanceof Cavein ? (Cavein)midlet : start();
  }

  /** Starts the MIDlet and waits for the screen it settles on after the splashes. */
  static Cavein start() throws Exception {
    Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Cavein"});
    screens.clear();
    for (int i = 0, settled = 0; i < 300 && settled < 10; i++) {
      if (current() != null && !screens.contains(current())) {
        screens.add(current());
      }
      settled += current() == null || current() instanceof SplashScreen ? 0 : 1;
      Thread.sleep(50);
    }
    return (Cavein)MIDletBridge.getCurrentMIDlet();
  }

  /** Ends the running MIDlet and starts it again; with clean, on empty record stores. */
  static Cavein restart(boolean clean) throws Exception {
    if (MIDletBridge.getCurrentMIDlet() instanceof Cavein) {
      MIDletBridge.getMIDletAccess().destroyApp(true);
      MIDletBridge.notifyDestroyed();
    }
    if (clean) {
      File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
      for (int i = 0; stores != null && i < stores.length; i++) {
        stores[i].delete();
      }
    }
    return start();
  }

  /** Empties the high-score table. */
  static void clearScores() {
    try {
      RecordStore.deleteRecordStore("scores1");
    } catch (Exception notThere) {}
  }

  /** Starts keeping what the game prints, such as the device's sounds and vibration. */
  static void listen() {
    printed.reset();
    System.setOut(new PrintStream(printed, true));
  }

  static String heard() {
    return printed.toString();
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static Displayable current() {
    return display().getCurrent();
  }

  /** Waits until the events queued so far, such as keys and screen changes, have run and painted. */
  static void settle() throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
    done.await(20, TimeUnit.SECONDS);
    display().serviceRepaints();
  }

  static void key(int code) throws Exception {
    display().keyPressed(code);
    settle();
  }

  static void touch(int x, int y) throws Exception {
    display().pointerPressed(x, y);
    settle();
  }

  /** Chooses the menu entry with this text, as Select on the main list does. */
  static void menu(Cavein cavein, String entry) throws Exception {
    display().setCurrent(cavein.mainList);
    settle();
    for (int i = 0; i < cavein.mainList.size(); i++) {
      if (cavein.mainList.getString(i).equals(entry)) {
        cavein.mainList.setSelectedIndex(i, true);
      }
    }
    display().commandAction(List.SELECT_COMMAND, cavein.mainList);
    settle();
  }

  /** Runs the command with this label on the current screen, as its soft key does. */
  static void command(String label) throws Exception {
    Displayable screen = current();
    Method getCommands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
    getCommands.setAccessible(true);
    Vector commands = (Vector)getCommands.invoke(screen, new Object[0]);
    for (int i = 0; i < commands.size(); i++) {
      Command c = (Command)commands.elementAt(i);
      if (c.getLabel().equals(label)) {
        display().commandAction(c, screen);
        settle();
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + screen);
  }

  static Object get(Object target, String name) throws Exception {
    return field(target, name).get(target);
  }

  static void set(Object target, String name, Object value) throws Exception {
    field(target, name).set(target, value);
  }

  private static Field field(Object target, String name) throws Exception {
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
