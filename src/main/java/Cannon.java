/*
 * Draws the player's cannon under the block image it carries and swaps between two cannon frames
 * each time move is called. The frames are loaded once into static fields and shared by every
 * instance; the smaller images are used when the board height is below 80.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's cannon, drawn beneath the block it carries.
 *
 */
public class Cannon {
  static Image IMAGE1, IMAGE2;
  Image img;
  Image blockImg;
  int x, y;
  int yOffset = 0;
  CaveinBoard board;

  public Cannon(CaveinBoard board) {
    this.board = board;
    if (IMAGE1 == null) {
      try {
        IMAGE1 = Image.createImage(board.boardHeight < 80 ? "/cannon1_sm.png" : "/cannon1.png");
        IMAGE2 = Image.createImage(board.boardHeight < 80 ? "/cannon2_sm.png" : "/cannon2.png");
      } catch (Throwable t) {}
    }
    img = IMAGE1;
  }

  public void move() {
    img = img == IMAGE1 ? IMAGE2 : IMAGE1;
  }

  /**
   * blockImg must be set before painting, because its height places the cannon just below the
   * block; yOffset moves only the block. The x and y given here are stored in the fields.
   */
  public void paint(Graphics g, int x, int y) {
    this.x = x;
    this.y = y;
    g.drawImage(img, x, y + blockImg.getHeight(), Graphics.HCENTER|Graphics.TOP);
    g.drawImage(blockImg, x, y + yOffset, Graphics.HCENTER|Graphics.TOP);
  }
}
