import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents the player's Cavein game board located on the canvas.  The player operates several
 * game objects, chiefly blocks and a cannon for firing these blocks at other blocks that fall from
 * the sky.  Effectively, what the game looks like is a wall closing in on the player as it
 * continually comes down on top of them.  The object of the game is to destroy blocks by matching
 * them with other blocks and firing them with the cannon.  If the blocks advance to an extent
 * that there is no room left to navigate up the wall, the game is over.
 */
public class CaveinBoard extends Canvas implements Runnable
{
    /** The initial time in milliseconds between the insertion of one row and the next. */
    private static final int NEW_ROW_TIME_INITIAL = 17000;

    /** The number of milliseconds to remove from <b>newRowTime</b> when the player leveled up. */
    private static final int NEW_ROW_TIME_DECREMENT = 1500;

    /** The minimum value to which <b>newRowTime</b> can ever go. */
    private static final int NEW_ROW_TIME_MIN = 6000;    // 6 seconds

    /** The current time in milliseconds between the insertion of one row and the next. */
    private int newRowTime;

    /** The MIDlet being represented by this class. */
    private Cavein cavein;

    /** Whether the game is over. */
    private boolean gameOver = true;

    /** Whether to play sound. */
    boolean soundEnabled = true;

    /** Whether game play is paused.  False when running normally and true when paused. */
    boolean paused = false;

    /**
     * Whether this game is stopped, either by ending in failure or being stopped by the user.
     */
    boolean stopped = false;

    /** Whether the current device is an iDEN device. */
    private boolean isIden = false;

    /** Whether high scores were saved. */
    private boolean saved = false;

    /** Nokia Sound object for playing sounds. */
    private Sound nokiaSound;

    /** Bonus award sound clip. */
    private byte[] bonusSound;

    /** Warning alert sound clip. */
    private byte[] warningSound;

    /** Block swapping sound clip. */
    private byte[] swapSound;

    /** The cells contained on the board. */
    private Vector cells = new Vector();

    /** The active cell used when firing with the <b>Cannon</b> and for selecting other cells using the D-pad. */
    private Cell activeCell;

    /** The <b>Cannon</b> used to launch blocks back up at the ones coming down. */
    private Cannon cannon;

    /** The number of <b>Cell</b>s contained in a row. */
    private int cellCols;

    /** The width in pixels of each <b>Cell</b> on the the board. */
    private int cellWidth;

    /** The height in pixels of each <b>Cell</b> on the the board. */
    private int cellHeight;

    /** The horizontal offset in pixels at which the board is drawn, centering it on the canvas. */
    private int xOffset;

    /** The vertical offset in pixels at which the board is drawn, below the score bar. */
    private int yOffset;

    /**
     * The height in pixels of the margin at the bottom of the board.  It is larger on iDEN so the soft key
     * menu remains visible.
     */
    private int bottomMargin;

    /** The width of the board in pixels. */
    int boardWidth;

    /** The height of the board in pixels not including the score bar or bottom margin. */
    int boardHeight;

    /** The height of the score bar at the top of the board. */
    private int scoreBarHeight;

    /** The player's current score for the game. */
    private int score;

    /** The player's current level for the game. */
    private int level;

    /** The off-screen image used to double buffer graphics. */
    private Image offscreen;

    /** The background image tiled over the canvas as its background. */
    private Image bgImg;

    /** The image used in the score bar before the score number. */
    private Image scoreImg;

    /** The image used in the score bar before the level number. */
    private Image levelImg;

    /** The image used to display numbers in the score bar. */
    private Image fontImg;

    /** The font used by the application for displaying messages. */
    private Font font;

    /** The current message shown on the board. */
    private String boardMessage;

    /** <b>Random</b> object used to generate blocks randomly. */
    private Random random;

    /** The thread used to add new rows of blocks periodically. */
    private Thread runner;

    /**
     * Constructs the representation of the board on the canvas.
     * @param   cavein   the MIDlet the <b>CaveinBoard</b> object is being added to.
     */
    public CaveinBoard(Cavein cavein)
    {
        // The small default-face font is used for all board messages, and its height sizes the
        // message box in drawBoard.
        font = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
        random = new Random();
        this.cavein = cavein;

        // Detect an iDEN device by the name of its PTT key.
        try
        {
            // If the device rejects this key code, the exception is swallowed and isIden stays
            // false.
            isIden = "PTT".equals(getKeyName(-50));
        }
        catch (Throwable ignored)
        {
        }

        // Sometimes left soft key (PTT on iDen) won't show on menu so artificially create slight margin at bottom of
        // canvas so this can be seen and used.
        this.bottomMargin = (isIden) ? 11 : 1;
        // paint draws into this buffer when it is present and otherwise draws straight to the
        // screen.
        this.offscreen = Image.createImage(getWidth(), getHeight());

        // Load all sounds used in the game.  If Nokia sound not supported, use MIDP sound instead.
        try
        {
            // Detect if Nokia Sound API actually exists in current phone's runtime.
            Class.forName("com.nokia.mid.sound.SoundListener");

            // This runs only after the class probe succeeds, so nokiaSound stays null on other
            // devices and the AlertType sounds are used instead. If a later clip fails to load,
            // nokiaSound is already set and that clip and any after it stay null. playSound skips
            // null clips.
            nokiaSound = new Sound(0, 1L);
            bonusSound = loadSound("/bonus.ott");
            warningSound = loadSound("/warning.ott");
            swapSound = loadSound("/swap.ott");
        }
        catch (Throwable e)
        {
        }

        try
        {
            this.bgImg = Image.createImage("/bg.png");
        }
        catch (Throwable ignored)
        {
        }

        // Use higher resolution 'score' and 'level' images in scoreboard if canvas size dictates it.  Don't bother with
        // number font image since all resolutions use the same one.
        try
        {
            // Canvases under 90 pixels high get the small score and level labels.
            this.scoreImg = Image.createImage((getHeight() < 90) ? "/score_sm.png" : "/score.png");
        }
        catch (Throwable ignored)
        {
        }
        try
        {
            this.levelImg = Image.createImage((getHeight() < 90) ? "/level_sm.png" : "/level.png");
        }
        catch (Throwable ignored)
        {
        }
        try
        {
            this.fontImg = Image.createImage("/font.png");
        }
        catch (Throwable ignored)
        {
        }

        // Compute board dimensions.
        this.scoreBarHeight = Math.max(Math.max(scoreImg.getHeight(), levelImg.getHeight()), 7) + 3;
        // This must be set before the throwaway Cell below, because Cell picks the small block
        // images when boardHeight is under 80.
        this.boardHeight = getHeight() - this.bottomMargin - this.scoreBarHeight;

        // Create a throwaway cell so the static block images are loaded at the proper size for the current canvas.
        new Cell(-1, this);
        // This requires the Cell constructor to have loaded BLOCK1, since every layout value below
        // depends on its size.
        this.cellWidth = Cell.BLOCK1.getWidth();  // All block images should be same size.
        this.cellHeight = Cell.BLOCK1.getHeight();
        // Each column takes a cell plus a 1 pixel gap (2 on iDEN). For example, a 128 pixel wide
        // canvas with 15 pixel blocks gives 128 / 16 = 8 columns.
        this.cellCols = getWidth() / (this.cellWidth + ((isIden) ? 2 : 1));  // Two pixels wide grid on iDen to make easier to see.
        // Gaps fall only between columns, so there are cellCols - 1 of them. With 8 columns of 15
        // pixels that is 120 + 7 = 127, giving an xOffset of 0.
        this.boardWidth = (this.cellCols * this.cellWidth) + ((this.cellCols - 1) * ((isIden) ? 2 : 1));
        this.xOffset = (getWidth() - this.boardWidth) / 2;
        this.yOffset = this.scoreBarHeight;
    }

    /** Plays the bonus award sound, if sounds are enabled. */
    private void playBonusSound()
    {
        if (!soundEnabled)
        {
            return;
        }
        if (this.nokiaSound != null)
        {
            playSound(this.bonusSound);
        }
        else
        {
            AlertType.CONFIRMATION.playSound(Display.getDisplay(this.cavein));
        }
    }

    /** Plays the warning alert sound, if sounds are enabled. */
    private void playWarningSound()
    {
        if (!soundEnabled)
        {
            return;
        }
        if (this.nokiaSound != null)
        {
            playSound(this.warningSound);
        }
        else
        {
            AlertType.WARNING.playSound(Display.getDisplay(this.cavein));
        }
    }

    /** Plays block swapping sound, if sounds are enabled. */
    private void playSwapSound()
    {
        if (!soundEnabled)
        {
            return;
        }
        if (this.nokiaSound != null)
        {
            playSound(this.swapSound);
        }
    }

    /**
     * Plays a sound clip using the Nokia Sound API.
     * @param   data   the actual bytes read from a sound file.
     */
    protected void playSound(byte[] data)
    {
        try
        {
            if ((nokiaSound != null) && (data != null))
            {
                nokiaSound.init(data, Sound.FORMAT_TONE);
                nokiaSound.play(1);
            }
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Loads the specified sound clip located in the JAR for the MIDlet.
     * @param   name   the name of the sound clip (located in the resources section of the JAR) to load.
     * @return  the actual bytes read from the sound file.
     * @throws  Exception   if the sound file could not be loaded.
     */
    protected byte[] loadSound(String name) throws Exception
    {
        InputStream input = getClass().getResourceAsStream(name);
        byte[] buf = new byte[256];
        int numRead = input.read(buf);
        input.close();

        byte[] data = new byte[numRead];
        System.arraycopy(buf, 0, data, 0, numRead);
        return data;
    }

    /**
     * A new game is starting.
     */
    public void start()
    {
        this.score = 0;
        this.level = 1;
        this.gameOver = false;
        this.paused = false;
        this.stopped = false;
        this.saved = false;

        this.boardMessage = null;
        this.newRowTime = NEW_ROW_TIME_INITIAL;

        // Clear any leftover blocks.
        this.cells.removeAllElements();

        // Place initial rows on board.  Number depends on display area available.
        for (int i = 0; i < getInitialRowCount(); i++)
        {
            createRow();
        }
        // Rows are inserted at index 0, so the last element is the bottom row. The active cell
        // starts in its middle column.
        this.activeCell = ((Cell[])this.cells.elementAt(this.cells.size() - 1))[this.cellCols / 2];  // Falls into middle.
        this.activeCell.active = true;

        // Start time so new lines will start getting inserted after specified time period.
        this.cannon = new Cannon(this);
        // The cannon always holds a block. handleFire only swaps in non-empty images, so it never
        // becomes EMPTY.
        this.cannon.blockImg = Cell.BLOCK1;
        // run() checks stopped and gameOver only after each sleep. A restart that comes before the
        // old thread has woken keeps that thread, so only one row timer runs.
        if ((this.runner == null) || !this.runner.isAlive())
        {
            this.runner = new Thread(this);
            this.runner.start();
        }
    }

    /** Stops the current game. */
    public void stop()
    {
        this.stopped = true;
    }

    /**
     * Returns the number of initial rows to be placed on the board when the game starts.  The number returned depends on
     * the size of the bounds on the canvas; the larger the bounds, the more blocks initially present on board.
     * @return  the number of rows that should be present on the display initially.
     */
    private int getInitialRowCount()
    {
        // These thresholds give taller boards more starting rows: under 100 pixels gets 1 row,
        // under 125 gets 2, and anything taller gets 3.
        if (this.boardHeight < 100)
        {
            return 1;
        }
        else if (this.boardHeight < 125)
        {
            return 2;
        }
        else
        {
            return 3;
        }
    }

    /** Called whenever the canvas needs to be updated.  Draws the current game board state to screen. */
    public void paint(Graphics g2)
    {
        Graphics g = g2;
        if (this.offscreen != null)
        {
            g = this.offscreen.getGraphics();
        }
        g.setFont(this.font);
        clear(g);
        drawBoard(g);

        if (this.offscreen != null)
        {
            g2.drawImage(this.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Clears all visible graphics from canvas. */
    private void clear(Graphics g)
    {
        if (this.bgImg != null)
        {
            for (int x = 0; x < getWidth(); x += this.bgImg.getWidth())
            {
                for (int y = 0; y < getHeight(); y += this.bgImg.getHeight())
                {
                    g.drawImage(this.bgImg, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        else
        {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        // Draw black border around edges.
        g.setColor(0);
        // drawRect covers width + 1 by height + 1 pixels, so the border ends exactly where the
        // bottom margin begins.
        g.drawRect(0, 0, getWidth() - 1, getHeight() - this.bottomMargin);
    }

    /**
     * Redraws the game board.
     * @param   g   graphics object to use for drawing.
     */
    private void drawBoard(Graphics g)
    {
        // Draw the score bar at the top.
        g.setColor(64, 255, 255);
        g.fillRect(1, 1, getWidth() - 2, this.scoreBarHeight);
        g.drawImage(this.scoreImg, 1, 1, Graphics.TOP | Graphics.LEFT);
        String s = Integer.toString(this.score);
        int digit;
        for (int i = 0; i < s.length(); i++)
        {
            // fontImg is a strip of 6 by 7 pixel digits. The clip opens a one-digit window, and
            // shifting the strip left by digit * 6 brings that digit into it. For example, a 3 is
            // drawn with the strip 18 pixels left of its slot.
            digit = s.charAt(i) - '0';
            g.setClip(this.scoreImg.getWidth() + 5 + (i * 6), 2, 6, 7);
            g.drawImage(this.fontImg, this.scoreImg.getWidth() + 5 + (i * 6) - (digit * 6), 2,
                Graphics.TOP | Graphics.LEFT);
        }
        // The clip must be reset, or later drawing would be confined to the last digit's window.
        g.setClip(0, 0, getWidth(), getHeight());
        // 30 pixels are reserved for the score, which is five 6 pixel digits, before the level
        // label.
        g.drawImage(this.levelImg, this.scoreImg.getWidth() + 5 + 30 + 2,
            1, Graphics.TOP | Graphics.LEFT);
        s = Integer.toString(this.level);
        for (int i = 0; i < s.length(); i++)
        {
            digit = s.charAt(i) - '0';
            g.setClip(this.scoreImg.getWidth() + 5 + 30 + 2 + this.levelImg.getWidth() + 5 + (i * 6), 2, 6, 7);
            g.drawImage(this.fontImg, this.scoreImg.getWidth() + 5 + 30 + 2 + this.levelImg.getWidth() +
                5 + (i * 6) - (digit * 6), 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, getWidth(), getHeight());

        // Draw cells for each row in board.
        Cell[] cells;
        for (int rowIdx = 0; rowIdx < this.cells.size(); rowIdx++)
        {
            cells = (Cell[])this.cells.elementAt(rowIdx);

            for (int colIdx = 0; colIdx < this.cellCols; colIdx++)
            {
                // Each cell steps by its size plus the grid gap. paint stores these coordinates in
                // the cell, and contains, handleFire and run all read them back.
                cells[colIdx].paint(g, (this.xOffset) + (colIdx * this.cellWidth) +
                    ((isIden) ? (colIdx * 2) : colIdx), (this.yOffset) + (rowIdx * this.cellHeight) + ((isIden) ? (rowIdx * 2) : rowIdx) );
            }
        }

        // Draw cannon on top of board.
        this.cannon.paint(g, this.activeCell.x + (this.cellWidth / 2),
            this.boardHeight - this.cellHeight - Cannon.IMAGE1.getHeight() + this.yOffset - 1);

        // Display any messages for player, such as 'GAME OVER'.
        if (this.boardMessage != null)
        {
            int strWidth = this.font.stringWidth(this.boardMessage);

            g.setColor(32, 32, 32);
            // This dark rectangle sits 2 pixels right of and below the white box, so it shows as a
            // drop shadow.
            g.fillRect(getWidth() / 2 - strWidth / 2 - 1, (getHeight() - this.bottomMargin) / 2 -
                g.getFont().getHeight() / 2 - 1, strWidth + 6, g.getFont().getHeight() + 6);
            g.setColor(255, 255, 255);
            g.fillRect(getWidth() / 2 - strWidth / 2 - 3, (getHeight() - this.bottomMargin) / 2 -
                g.getFont().getHeight() / 2 - 3, strWidth + 6, g.getFont().getHeight() + 6);

            g.setColor(0);  // Black.
            g.drawString(this.boardMessage, getWidth() / 2, (getHeight() - this.bottomMargin) / 2 -
                g.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Shows the <b>String</b> that is passed as the value of <b>message</b> for one second.
     * @param   message   message displayed in the center of the screen for one second after a Cavein event occurs.
     * For example, these messages can be 'LEVEL 2' or '+1000'.
     */
    private void showBoardMessage(String message)
    {
        // This blocks the calling thread for one second, and any caller waits that long.
        this.boardMessage = message;
        repaint();
        serviceRepaints();
        try
        {
            Thread.sleep(1000L);
        }
        catch (Throwable e)
        {
        }
        this.boardMessage = null;
        repaint();
        serviceRepaints();
    }

    /**
     * Called whenever the pointer is pressed on a touch screen device.  This method checks to see
     * if a <b>Cell</b> is pressed that is the lowest non-empty <b>Cell</b> in its column, and fires it if so.
     */
    protected void pointerPressed(int x, int y)
    {
        if (this.gameOver)
        {
            return;
        }

        // Check cells for one that contains x, y.
        Cell pressed = null;
        Cell[] cells;
        // The search runs from the bottom row upward. It stops at the first cell that contains the
        // point, or after row 0 has been checked.
        int rowIdx = this.cells.size() - 1;
        for (; ; rowIdx--)
        {
            cells = (Cell[])this.cells.elementAt(rowIdx);
            for (int colIdx = 0; colIdx < this.cellCols; colIdx++)
            {
                if (cells[colIdx].contains(x, y))
                {
                    pressed = cells[colIdx];
                    break;
                }
            }
            if ((pressed != null) || ((rowIdx - 1) < 0))
            {
                break;
            }
        }
        if (pressed == null)
        {
            return;
        }

        // Ensure cell pressed is the lowest cell on that column.
        for (int below = rowIdx + 1; below < this.cells.size(); below++)
        {
            // Any filled cell below the pressed one in the same column means it is not the lowest,
            // so the press is ignored.
            if (((Cell[])this.cells.elementAt(below))[pressed.col].img != Cell.EMPTY)
            {
                return;
            }
        }

        // Make the pressed cell the active cell, then fire its contents to swap image with the <b>Cannon</b>.
        this.activeCell.active = false;
        this.activeCell = pressed;
        this.activeCell.active = true;
        handleFire();
        this.cannon.move();
        repaint();
    }

    /**
     * Called whenever a key is pressed.  This method moves <b>activeCell</b> with the D-pad or fires it using the fire
     * button.
     */
    protected void keyPressed(int keyCode)
    {
        if (this.gameOver)
        {
            return;
        }
        int gameAction = getGameAction(keyCode);

        // UP, DOWN and the 5 key fire as well, so numeric keypads without a fire key can still
        // play.
        if ((gameAction == FIRE) || (gameAction == UP) || (gameAction == DOWN) || (keyCode == '5'))
        {
            handleFire();
        }
        else
        {
            handleMove(keyCode, gameAction);
        }
        repaint();
        serviceRepaints();
    }

    /** Handles firing the current <b>activeCell</b> by swapping its image with the image in the <b>Cannon</b>. */
    private synchronized void handleFire()
    {
        // Can't fire an empty cell.
        if (this.activeCell.img == Cell.EMPTY)
        {
            return;
        }
        playSwapSound();

        // Animate active cell image flying up to cannon.
        int cannonY = this.cannon.y;
        int i = 1;
        // This moves the cell one cell height per frame until its bottom edge reaches cannon.y. It
        // relies on activeCell.y having been set by an earlier paint.
        while ((this.activeCell.y + this.activeCell.yOffset + this.cellHeight) < cannonY)
        {
            this.activeCell.yOffset = this.cellHeight * i;
            this.cannon.yOffset = -this.activeCell.yOffset;
            repaint();
            serviceRepaints();
            i++;
        }
        this.activeCell.yOffset = 0;
        this.cannon.yOffset = 0;

        // The images are swapped before the scans, so matching sees the new image in the cell.
        // Rows are removed only after matched runs have been emptied.
        Image img = this.cannon.blockImg;
        this.cannon.blockImg = this.activeCell.img;
        this.activeCell.img = img;
        scanRowsForMatches();
        removeRows();
    }

    /** Scans each row for complete horizontal matches in the <b>cells</b> vector. */
    private void scanRowsForMatches()
    {
        Cell[] cells;
        for (int rowIdx = 0; rowIdx < this.cells.size(); rowIdx++)
        {
            cells = (Cell[])this.cells.elementAt(rowIdx);

            int matches = 0;
            boolean match;
            for (int colIdx = 0; colIdx < this.cellCols; colIdx++)
            {
                match = false;
                // matches counts adjacent equal pairs, so a run is matches + 1 cells long. Empty
                // cells never match.
                if ((colIdx > 0) && (cells[colIdx].img != Cell.EMPTY) && (cells[colIdx].img == cells[colIdx - 1].img))
                {
                    match = true;
                    matches++;
                }

                // If no more matches, show animation of matched pieces disappearing and add points.
                if ((match == false) || (colIdx == this.cellCols - 1))
                {
                    if (matches > 1)
                    {
                        // Show all matched pieces highlighted.
                        for (int j = 0; j < matches + 1; j++)
                        {
                            // When the current cell broke the run, the run ended one column to the
                            // left. For example, if columns 2 to 4 match and column 5 differs,
                            // then at column 5 matches is 2 and columns 4, 3 and 2 are cleared.
                            cells[(colIdx - j - ((match) ? 0 : 1))].img = Cell.MATCH;
                        }
                        repaint();
                        serviceRepaints();
                        try
                        {
                            Thread.sleep(150L);
                        }
                        catch (Throwable ignored)
                        {
                        }
                        for (int j = 0; j < matches + 1; j++)
                        {
                            cells[(colIdx - j - ((match) ? 0 : 1))].img = Cell.EMPTY;
                        }

                        // Go up one row if active cell is empty
                        if (((this.activeCell.img == Cell.EMPTY) ||
                            (this.activeCell.img == Cell.ELIMINATE)) && (rowIdx > 0))
                        {
                            this.activeCell.active = false;
                            this.activeCell = ((Cell[])this.cells.elementAt(rowIdx - 1))[this.activeCell.col];
                            this.activeCell.active = true;
                        }

                        // A run of n cells scores n * 10. Runs of 4 or more add (n - 3) * 100, so
                        // a run of 4 scores 40 + 100 and a run of 5 scores 50 + 200.
                        addPoints((matches + 1) * 10);

                        int bonus = (matches - 2) * 100;
                        if (bonus > 0)
                        {
                            addPoints(bonus);
                            playBonusSound();
                        }
                    }
                    matches = 0;
                }
            }
        }
    }

    /** Removes all complete rows in the <b>cells</b> vector. */
    private void removeRows()
    {
        Cell[] cells;
        // Rows are walked bottom-up. Removing row i leaves i - 1 pointing at the row above, so the
        // walk stays valid.
        for (int i = this.cells.size() - 1; i > -1; i--)
        {
            cells = (Cell[])this.cells.elementAt(i);

            // Count each block image in the row, including the one currently in the cannon.
            int block1Count = ((this.cannon.blockImg == Cell.BLOCK1) ? 1 : 0);
            int block2Count = ((this.cannon.blockImg == Cell.BLOCK2) ? 1 : 0);
            int block3Count = ((this.cannon.blockImg == Cell.BLOCK3) ? 1 : 0);
            int block4Count = ((this.cannon.blockImg == Cell.BLOCK4) ? 1 : 0);
            for (int j = 0; j < this.cellCols; j++)
            {
                if (cells[j].img == Cell.BLOCK1)
                {
                    block1Count++;
                }
                else if (cells[j].img == Cell.BLOCK2)
                {
                    block2Count++;
                }
                else if (cells[j].img == Cell.BLOCK3)
                {
                    block3Count++;
                }
                else if (cells[j].img == Cell.BLOCK4)
                {
                    block4Count++;
                }
            }

            // Debug output.
            int maxCount = getMaximumContiguousCount(cells);
            System.out.println("cells.size() == " + this.cells.size() + ", maxCount == " + maxCount +
                ", block1Count == " + block1Count + ", block2Count == " + block2Count +
                ", block3Count == " + block3Count);
            // A row is kept if it has a run of three or more filled cells. The exception is when
            // it is the only row and no block type, cannon included, reaches three; then it is
            // removed.
            if ((maxCount >= 3) &&
                !((this.cells.size() == 1) && (block1Count < 3) && (block2Count < 3) &&
                (block3Count < 3) && (block4Count < 3)))
            {
                continue;
            }
            System.out.println("removing row");

            // Remove row from board.
            playBonusSound();
            for (int j = 0; j < this.cellCols; j++)
            {
                if (cells[j].img != Cell.EMPTY)
                {
                    cells[j].img = Cell.ELIMINATE;
                }
            }
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(150L);
            }
            catch (Throwable ignored)
            {
            }
            // The row is shown as ELIMINATE for 150 ms before it disappears.
            this.cells.removeElement(cells);

            if (((this.activeCell.img == Cell.EMPTY) ||
                (this.activeCell.img == Cell.ELIMINATE)) && (this.cells.size() > 0))
            {
                this.activeCell = ((Cell[])this.cells.elementAt((i > 0) ? i - 1 : 0))[this.activeCell.col];
                this.activeCell.active = true;
            }

            // If no more rows are on board, add 1000 pts. and make new rows.
            if (this.cells.size() == 0)
            {
                addPoints(1000);
                showBoardMessage(replace(Cavein.rb.getString("scores.bonus"),
                    "{0}", Integer.toString(1000)));

                // Place initial rows on board.  Number depends on display area available.
                for (int j = 0; j < getInitialRowCount(); j++)
                {
                    createRow();
                }
                this.activeCell = ((Cell[])this.cells.elementAt(this.cells.size() - 1))[this.activeCell.col];
                this.activeCell.active = true;
            }
        }
    }

    /**
     * Returns the length of the longest run of contiguous non-empty Cells in the row.
     * @param   cells   the cells contained in the row being scanned.
     * @return  the maximum number of contiguous non-empty Cells in the row.
     */
    private int getMaximumContiguousCount(Cell[] cells)
    {
        int maxCount = 0;
        int currCount = 0;
        // For example, the row [B, B, _, B, B, B] returns 3.
        for (int i = 0; i < cells.length; i++)
        {
            Cell cell = cells[i];

            // An empty cell before the right edge of the board ends the contiguous sequence.
            if ((cell.img == Cell.EMPTY) && (cell.col != this.cellCols - 1))
            {
                if (currCount > maxCount)
                {
                    maxCount = currCount;
                }
                currCount = 0;
            }
            else
            {
                if (cell.img != Cell.EMPTY)
                {
                    currCount++;
                }

                if (currCount > maxCount)
                {
                    maxCount = currCount;
                }
            }
        }
        return maxCount;
    }

    /** Handles moving the current <b>activeCell</b> left and right with the D-pad. */
    private void handleMove(int keyCode, int gameAction)
    {
        // Movement always starts from the bottom row. From there it climbs up to the first filled
        // cell in the new column, or stops at row 0 even if that cell is empty.
        int row = this.cells.size() - 1;  // Always reset lowest row.
        if (row < 0)
        {
            return;
        }
        Cell oldCell = this.activeCell;
        int colIdx;
        Cell[] cells;

        // Move active cell to the right.
        if ((gameAction == RIGHT) || (keyCode == '6'))
        {
            colIdx = this.activeCell.col + 1;
            // Moving past either edge wraps around to the opposite column.
            if (colIdx > this.cellCols - 1)
            {
                colIdx = 0;
            }

            // Always land on cell with image in it.
            cells = (Cell[])this.cells.elementAt(row);
            this.activeCell = cells[colIdx];
            while ((this.activeCell.img == Cell.EMPTY) && (row > 0))
            {
                cells = (Cell[])this.cells.elementAt(--row);
                this.activeCell = cells[colIdx];
            }
            this.cannon.move();
        }

        // Move active cell to the left.
        else if ((gameAction == LEFT) || (keyCode == '4'))
        {
            colIdx = this.activeCell.col - 1;
            if (colIdx < 0)
            {
                colIdx = this.cellCols - 1;
            }

            // Always land on cell with image in it.
            cells = (Cell[])this.cells.elementAt(row);
            this.activeCell = cells[colIdx];
            while ((this.activeCell.img == Cell.EMPTY) && (row > 0))
            {
                cells = (Cell[])this.cells.elementAt(--row);
                this.activeCell = cells[colIdx];
            }
            this.cannon.move();
        }

        // Remove active cell indicator from oldCell and make it active.
        oldCell.active = false;
        this.activeCell.active = true;
    }

    /** Adds <b>points</b> to the player's current score and levels up if the player has earned another 1000 pts. */
    private void addPoints(int points)
    {
        // The level is derived from thousands of score. One call raises the level by at most one,
        // even if it crosses several thousands, as a 1000 bonus can.
        int oldLevel = (this.score / 1000) + 1;
        this.score += points;
        if (((this.score / 1000) + 1) > oldLevel)
        {
            this.level++;
            showBoardMessage(replace(Cavein.rb.getString("level.title"), "{0}",
                Integer.toString(this.level)));

            // Make game a little bit more challenging.
            newRowTime = Math.max(NEW_ROW_TIME_MIN, newRowTime - NEW_ROW_TIME_DECREMENT);
        }
    }

    /** Ends the game. */
    private void showGameOver()
    {
        // gameOver is set first so key and pointer input stop at once, while the message and
        // alerts run on this thread.
        this.gameOver = true;
        stop();

        // Alert player with vibration/light/sound, if sounds are on.  If this fails, do nothing.
        if (this.soundEnabled)
        {
            try
            {
                if (this.nokiaSound != null)
                {
                    playWarningSound();
                    DeviceControl.startVibra(75, 250);  // 75% intensity for 1/4 second.
                    DeviceControl.flashLights(200);     // Flash LED for 1/5 second.
                }
            }
            catch (Throwable ignored)
            {
            }
        }

        // Display 'GAME OVER' message to player.
        this.boardMessage = Cavein.rb.getString("gameover.title");
        repaint();
        serviceRepaints();
        try
        {
            Thread.sleep(2500);
        }
        catch (Throwable ignored)
        {
        }

        // Show high scores screen.
        int ranking = -1;
        // A score of 0 is never ranked. A ranking of -1 means no name entry is shown.
        if (score > 0)
        {
            try
            {
                ranking = HighScores.getRanking(1, this.score);
            }
            catch (Throwable ex)
            {
                Alert a = new Alert(Cavein.rb.getString("error.title"),
                    Cavein.rb.getString("error.scoresAccess") + ": " + ex, null, AlertType.ERROR);
                a.setTimeout(Alert.FOREVER);
                Display.getDisplay(this.cavein).setCurrent(a);
            }
        }
        if (ranking > -1)
        {
            String msg = replace(Cavein.rb.getString("gameover.ranked"), "{0}",
                Integer.toString(ranking + 1));
            // Resource strings carry a literal backslash-n, which becomes a real line break here.
            msg = replace(msg, "\\n", "\n");
            HighScores scores = new HighScores();
            Form nameForm = scores.createNameEntryForm(this, Cavein.rb.getString("scores.title"),
                msg, Cavein.rb.getString("menu.done"), Cavein.rb.getString("scores.anonymous"));
            Display.getDisplay(this.cavein).setCurrent(nameForm);
        }
    }

    /** Called when the canvas is placed in the background. */
    protected void hideNotify()
    {
        // run() keeps sleeping while paused but adds no rows.
        this.paused = true;
    }

    /** Called when the canvas is placed back in the foreground. */
    protected void showNotify()
    {
        this.paused = false;
    }

    /** Creates a randomly-generated row and inserts it at top of the board, forcing other rows down one row. */
    private synchronized void createRow()
    {
        // Generate line of cells.
        Cell[] cells = new Cell[this.cellCols];

        for (int i = 0; i < this.cellCols; i++)
        {
            // Generate random image for cell.
            cells[i] = new Cell(i, this);
            cells[i].img = generateRandomImage();

            // No more than two cells side by side can be the same image.
            while ((i > 1) && (cells[i].img == cells[i - 1].img) &&
                (cells[i].img == cells[i - 2].img))
            {
                cells[i].img = generateRandomImage();
            }
        }
        // Inserting at index 0 puts the row on top. Every existing row's index grows by one, so it
        // is drawn one row lower.
        this.cells.insertElementAt(cells, 0);
        repaint();
    }

    /** Randomly generates one of the four possible block images in a <b>Cell</b>. */
    private Image generateRandomImage()
    {
        // Math.abs(Integer.MIN_VALUE) stays negative, but its remainder by 4 is 0, so it still
        // maps to BLOCK3.
        int r = Math.abs(this.random.nextInt());  // Don't want negative number.
        if (r % 4 == 0)
        {
            return Cell.BLOCK3;
        }
        else if (r % 4 == 1)
        {
            return Cell.BLOCK2;
        }
        else if (r % 4 == 2)
        {
            return Cell.BLOCK4;
        }
        else
        {
            return Cell.BLOCK1;
        }
    }

    /**
     * Continuously run this thread, and generate a row in <b>cells</b> when <b>newRowTime</b> milliseconds have
     * elapsed.  This also checks for game over events.
     */
    public void run()
    {
        while (true)
        {
            try
            {
                // A changed newRowTime takes effect from the next sleep. stop() ends this loop
                // only after the current sleep.
                Thread.sleep(this.newRowTime);
            }
            catch (Throwable e)
            {
            }

            if (this.stopped || this.gameOver)
            {
                break;
            }
            if (this.paused)
            {
                continue;
            }

            // Every so often generate a new row.
            createRow();
            repaint();
            // serviceRepaints runs paint, which stores the new cell positions that the game-over
            // check reads.
            serviceRepaints();

            // The game is over once the bottom row reaches the cannon.
            Cell[] cells = (Cell[])this.cells.elementAt(this.cells.size() - 1);
            // The game ends once the bottom row's top edge reaches the cannon's y.
            if (cells[0].y >= this.cannon.y)
            {
                showGameOver();
            }
            repaint();
        }
    }

    /** Called when the player has entered their name on the high scores page. */
    public void nameEntered(String name)
    {
        // The flag makes a repeated callback save the score only once.
        if (this.saved)
        {
            return;
        }
        this.saved = true;
        try
        {
            HighScores.saveScore(1, name, this.score);

            // Show the top scores list.
            this.cavein.showScoresAlert();
        }
        catch (Throwable ex)
        {
            Alert a = new Alert(Cavein.rb.getString("error.title"),
                Cavein.rb.getString("error.scoresAccess") + ": " + ex,
                null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            Display.getDisplay(this.cavein).setCurrent(a);
        }
    }

    /** Replaces all occurrences of <i>search</i> within <i>text</i> with <i>replace</i>. */
    public static String replace(String text, String search, String replace)
    {
        if ((text == null) || (search == null) || (replace == null))
        {
            return text;
        }
        if (text.indexOf(search) == -1)
        {
            return text;
        }

        StringBuffer buf = new StringBuffer(text.length());
        int idx;

        // Iterate over the text and copy it into a string buffer but stop any time the search string is found
        // and append in its place the replacement string.
        while (true)
        {
            // The search resumes after each inserted replacement, so a replacement containing the
            // search text is not expanded again. For example, "LEVEL {0}" with "2" gives "LEVEL
            // 2".
            idx = text.indexOf(search);
            if (idx == -1)
            {
                buf.append(text);
                break;
            }
            buf.append(text.substring(0, idx));
            buf.append(replace);
            text = text.substring(idx + search.length());
        }
        return buf.toString();
    }
}
