import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A start screen: an image centred on a background colour, shown for a set time before the next
 * screen.
 */
public class SplashScreen extends Canvas implements Runnable {

  private Display display;
  private Displayable next;
  private Image image;
  private int time;
  private int bgColor;
  private Cavein cavein;
  private boolean shown = false;

  /**
   * @param unused not read; the only caller passes null.
   */
  public SplashScreen(Display display, Displayable next, Image image, Object unused, int time,
      int bgColor, Cavein cavein) {
    this.display = display;
    this.next = next;
    this.image = image;
    this.time = time;
    this.bgColor = bgColor;
    this.cavein = cavein;
  }

  protected void paint(Graphics g) {
    g.setColor(bgColor);
    g.fillRect(0, 0, getWidth(), getHeight());
    if (image != null) {
      g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  /** The time counts from the first showing. */
  protected void showNotify() {
    if (!shown) {
      shown = true;
      new Thread(this).start();
    }
  }

  /**
   * Waits out the time, and then for init to finish, before the next screen. The last splash
   * tells the MIDlet once the menu is showing.
   */
  public void run() {
    try {
      Thread.sleep(time);
      while (!cavein.initialized) {
        Thread.sleep(100);
      }
      display.setCurrent(next);
      // The switch happens later, on the event thread.
      while (!next.isShown()) {
        Thread.sleep(100);
      }
    } catch (InterruptedException e) {}
    if (!(next instanceof SplashScreen)) {
      cavein.splashScreenShown();
    }
  }
}
