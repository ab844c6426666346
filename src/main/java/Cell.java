import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One square on the board. Its images are static and shared by every Cell, and EMPTY (null) marks
 * a square with no block.
 */
public class Cell
{
    /** All block images used in a Cell object. */
    static Image BLOCK1, BLOCK2, BLOCK3, BLOCK4, MATCH, ELIMINATE;

    static Image EMPTY = null;
    Image img;

    int col;

    int x;

    int y;

    boolean active = false;

    int yOffset = 0;

    CaveinBoard board;

    /**
     * Constructs a Cell image used in the graphical representation of the game board.
     * @param   col   the column index of the Cell being added.
     * @param   board   the game board the Cells are being constructed for.
     */
    public Cell(int col, CaveinBoard board)
    {
        this.col = col;
        this.board = board;
        // Images load only once per run. If BLOCK1 failed to load, the next Cell tries again.
        if (BLOCK1 != null)
        {
            return;
        }
        try
        {
            // The board must have set boardHeight first. Boards under 80 pixels high use the small
            // images.
            BLOCK1 = Image.createImage((board.boardHeight < 80) ? "/block1_sm.png" : "/block1.png");
            BLOCK2 = Image.createImage((board.boardHeight < 80) ? "/block2_sm.png" : "/block2.png");
            BLOCK3 = Image.createImage((board.boardHeight < 80) ? "/block3_sm.png" : "/block3.png");
            BLOCK4 = Image.createImage((board.boardHeight < 80) ? "/block4_sm.png" : "/block4.png");
            MATCH = Image.createImage((board.boardHeight < 80) ? "/block_match_sm.png" : "/block_match.png");
            ELIMINATE = Image.createImage((board.boardHeight < 80) ? "/block_eliminate_sm.png" : "/block_eliminate.png");
        }
        catch (Throwable ignored)
        {
        }
    }

    /** Draws this Cell image at location (x, y) in g. */
    public void paint(Graphics g, int x, int y)
    {
        // These are the last painted coordinates. They stay 0 until the first paint.
        this.x = x;
        this.y = y;
        if (this.img != null)
        {
            g.drawImage(this.img, x, y + this.yOffset, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns whether the specified point (x, y) is contained on the Cell.
     * @param   px   the x-axis location to check for containment.
     * @param   py   the y-axis location to check for containment.
     * @return  true if the specified point (x, y) is contained on the Cell; false, otherwise.
     */
    public boolean contains(int px, int py)
    {
        // Every cell is tested against BLOCK1's size, since all block images share it.
        return ((px >= this.x) && (px - this.x < BLOCK1.getWidth()) &&
            (py >= this.y) && (py - this.y < BLOCK1.getHeight()));
    }
}
