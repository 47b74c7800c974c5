package com.evderel.collapse;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the board from an off-screen image and runs one game step per elapsed tickInterval in
 * tick(). state picks what renderFrame draws: 5 play, 6 game over, 4 level transition, 3 paused.
 */
public class GameScreen extends Canvas {
    static final int STATE_GAME_OVER = 6;
    private static final int MAX_STAGES = 10;
    public static final byte CODE_BLANK = 6; 
    private static final long OVER_WAIT_MS = 5000;
   /** Set once a key press on the game-over screen has been handled. */
   private boolean overWaitDone;
    
    Board logic;
    public static final byte STATE_LEVEL_END = 4;
    public static final byte STATE_PAUSED = 3;

    /** State code for drawing the board. */
    static final int STATE_PLAY_CODE = 5;

    /** MIDlet controlling this canvas. */
    private AppMIDlet midlet;
    /** Array of available tile images. */
    private Image[] tiles;
    /** X coordinate just past the right edge of the board. */
    private short boardRight;
    /** Y coordinate just past the bottom edge of the board. */
    private short boardBottom;
    
    /** X offset of the board's left edge. */
    private short boardX;
    /** Y offset of the board's top edge. */
    private short boardY;
    /** Width of the board image in pixels. */
    private short boardWidth;
    
    /** Tile image drawn for cell code 125. */
    private Image bigBombImage;
    /** Tile image drawn for cell code 109. */
    private Image smallBombImage;
    int bonus;
    int pendingDelay = 0;
    private short screenHeight;
    private short screenWidth;
    private short tileHeight;
    private short tileWidth;
    /** Number of tile columns on the board. */
    public byte columns;
    /** Number of tile rows visible on the board. */
    public byte rows;
    public byte state;
    int lastRowsRemaining;
    
    private byte cursorCol;
    private byte cursorRow;
    /** Accumulated score across completed levels. */
    private int totalScore;
    private int levelBonus;
    private int clearedCount;
    /** Y coordinate where the visible board clip region begins. */
    private short topMargin;
    private short panelWidth;
    private short panelHeight;
    private short fullWidth;
    public int pendingKey;
    public long lastTime;
    public long startTime;
    int levelScore;
    private Font font;
    int levelNumber;
    int pauseTicks;    
    public byte menuState;
    private Random random;
    int blinkTimer = 0;
    public static SoundPlayer sounds;
    int tickInterval;    
    private short clipHeight;
    private short clipX;
    private short clipY;
    
    private short clipWidth;
    private boolean blinkToggle = false;
    /**
     * Creates a new GameScreen.
     * @param md Reference to the MIDlet.
     */

    public GameScreen(AppMIDlet md) {
        this.overWaitDone = false;
        // Any exception from startGame, such as a missing image, is swallowed, leaving the fields
        // it had not yet set at their defaults.
        try {
            startGame(md);
        } catch (Exception e) {
        }
    }

  public void printLine(String out) {
    System.out.println(out);
   }

    public void startGame(AppMIDlet md)
            throws Exception {
        logic = null;
        levelNumber = 0;
        levelScore = 0;
        pauseTicks = 0;
        bonus = 0;
        pendingDelay = 0;
        
        // sounds is static, so each startGame replaces the player used by every GameScreen.
        sounds = new SoundPlayer();
        sounds.startMusic(md);
        logic = new Board(md, this, sounds);    
        columns = 12;
        rows = 11;
        random = new Random();
        lastTime = 0;
        startTime = 0;
        pendingKey = -1;
        midlet = md;
        state = STATE_PLAY_CODE;
        menuState = STATE_PLAY_CODE;
        smallBombImage = Image.createImage("/res/10.png");
        bigBombImage = Image.createImage("/res/11.png");
        // maxType is 9 and the array has 10 slots, but the loop loads only /res/0.png to
        // /res/8.png, so tiles[9] stays null.
        int maxType = 9;
        tiles = new Image[maxType + 1];
        for (byte i = 0; i < maxType;
                i++) {
              tiles[i] = Image.createImage(
                      "/res/" + i + ".png");
            
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        screenWidth = (short) (getWidth());
        screenHeight = (short) (getHeight());
        // The extra pixel leaves a one pixel gap between tiles. A 15 pixel tile gives a 16 pixel
        // step and, with 12 columns, boardWidth 16*12+1 = 193.
        tileWidth = (short) ((tiles[0].getWidth()) + 1);
        tileHeight = (short) ((tiles[0].getHeight()) + 1);
        boardWidth = (short) (tileWidth * columns + 1);
        // One extra row holds the preview row, plus 5 pixels of separation. With a 16 pixel step
        // and 11 rows this gives 16*12+5 = 197.
        boardHeight = (short) (tileHeight * (rows + 1) + 5);
        topMargin = 0;        
        clipX = 0;
        clipWidth = screenWidth;
        fullWidth = screenWidth;
        clipY = topMargin;
        clipHeight = (short) (screenHeight - topMargin );             
        cursorCol = 6;
        cursorRow = 5;

        
        // Centres the board horizontally. The offset goes negative when the board is wider than
        // the screen.
        boardX = (short) ((clipWidth - boardWidth) / 2);
        boardY = (short) (topMargin + 1);
        boardRight = (short) (boardX + boardWidth);
        boardBottom = (short) (boardY + boardHeight);
        // boardGraphics must exist before initBoard, which draws into it.
        boardImage = Image.createImage(boardWidth,
                boardHeight);
        boardGraphics = boardImage.getGraphics();
        boardGraphics.setColor(0,0,0);
        boardGraphics.fillRect(0,0,boardWidth, boardHeight);
        boardGraphics.setColor(135, 75, 175);
        // With the numbers above, the separator starts at 197-16-5 = 176, just below the last
        // board row (11*16). The preview row is drawn at 181.
        boardGraphics.fillRect(0, boardHeight - tileHeight - 5, boardWidth, 4);
        initBoard();
        
    }  
      
    
    public void onEvent(int which) {
    }
    
    /**
     * bonus holds only the latest award, while totalScore accumulates every award.
     */
    public void addScore(int points) {
      bonus = points;
      pendingDelay = 12;
      totalScore += bonus;
    }

  private Graphics boardGraphics;
  private Image boardImage;
  private short boardHeight;
    /**
     * Draws all board tiles into the back-buffer graphics.
     */
    void drawBoard() {
        // Draw each column from bottom to top, columns left to right, offsetting by 1 pixel.
        try {
            // Cells are indexed [column][row], with row 0 at the bottom.
            byte cells[][] = logic.getBoard();
            byte nextRow[] = logic.getNextRow();
            int x = 1;
            int y;
            for (byte col = 0; col < columns; col++) {
                // y is decremented before each draw, so row 0 lands at (rows-1)*tileHeight and the
                // top row at 0.
                y = rows * tileHeight;
                boardGraphics.drawImage(tileFor(nextRow[col]), x, y + 5, Graphics.TOP | Graphics.LEFT);
                for (byte i = 0; i < rows; i++) {
                    y -= tileHeight;
                    boardGraphics.drawImage(tileFor(cells[col][i]), x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += tileWidth;
            }
        } catch (Exception gx) {
            gx.printStackTrace();
        }
    }

        public void drawGameOver(Graphics g) {
        int fontHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        int gap = fontHeight / 2;
        int yPosition = screenHeight / 2;
        yPosition -= (fontHeight * 3);
        g.setColor(0x93F2F3);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int textYPosition = yPosition;
        g.setColor(0x0);

        g.drawString("Game Over", screenWidth / 2, textYPosition, Graphics.HCENTER | Graphics.TOP);
        textYPosition += (gap + fontHeight);
        g.drawString("Level " + " " + logic.getLevelNumber(), screenWidth / 2, textYPosition, Graphics.HCENTER | Graphics.TOP);
        textYPosition += (gap + fontHeight);
        g.drawString("Score " + logic.getScore(), screenWidth / 2, textYPosition, Graphics.HCENTER | Graphics.TOP);
        textYPosition += (gap + fontHeight);

        if (logic.getScore() > 0) {
            g.drawString("Bonus " + bonus, screenWidth / 2, textYPosition, Graphics.HCENTER | Graphics.TOP);
            textYPosition += (gap + fontHeight);
        }
        g.drawString("Press any key", screenWidth / 2, textYPosition, Graphics.HCENTER | Graphics.TOP);
        textYPosition += (gap + fontHeight);

    }

    /**
     * Signals that the game is over.
     */
    public void gameOver() {
        this.printLine("#DEBUG : GameCanvas.gameover()");
        // hand the results to the MIDlet
        if (logic != null) {
            midlet.setLevel(logic.getLevelNumber());
            midlet.setScore(logic.getScore());            
            midlet.setBonus(bonus);
        }
        // State 6 makes renderFrame show the game-over screen and keyPressed treat the next key as
        // dismissal.
        state = STATE_GAME_OVER;
        repaint();
    }    
    
    /**
     * Codes 109 and 125 have their own images. Any other code indexes tiles directly, so it must
     * be from 0 to 9 or an ArrayIndexOutOfBoundsException follows.
     */
    Image tileFor(byte internalCode) {
        Image image = null;
            if (internalCode == Board.CELL_SMALL_BOMB) {
              image = smallBombImage;
            } else if (internalCode == Board.CELL_BIG_BOMB) {
                image = bigBombImage;
            } else {
                image = tiles[internalCode];
            }
        return image;
    }


    /**
     * Returns the total score accumulated across completed levels.
     * @return total score.
     */
    public int getTotalScore() {
        return totalScore;
    }

    /**
     * Returns the level bonus.
     * @return level bonus amount.
     */
    public int getLevelBonus() {
        return levelBonus;
    }

    /**
     * Returns the cleared count.
     * @return cleared count.
     */
    public int getClearedCount() {
        return clearedCount;
    }


    /**
     * Called when the midlet loses focus; switches to the paused state.
     */
    protected void hideNotify() {
        if (state == STATE_PLAY_CODE) {
            state = STATE_PAUSED;
            repaint();
        }
    }

    /**
     * Queues a key press for processing on the next game tick.
     * @param key the key code that was pressed.
     */
    protected void keyPressed(int key) {
        // game over
        if (state == STATE_GAME_OVER) {
          // Only the first key press after game over pauses the MIDlet. overWaitDone is set back
          // to false only in the constructor.
          if (!overWaitDone) {
            try {
              wait(OVER_WAIT_MS);
            } catch (Exception e) {}
            midlet.setPaused(true);
            overWaitDone = true;
          }
       }
      else {
        // Keys are only queued here; tick() handles the last one queued. The digit keys queue the
        // game actions they stand for.
        switch (key) {
            case Canvas.KEY_STAR :                
                pendingKey = Canvas.GAME_B;
                return;
        
            case Canvas.KEY_NUM8 :
                // down
                pendingKey = Canvas.DOWN;
                return;

            case Canvas.KEY_NUM2 :
                // up
                pendingKey = Canvas.UP;
                return;

            case Canvas.KEY_NUM4 :
                // left
                pendingKey = Canvas.LEFT;
                return;

            case Canvas.KEY_NUM6 :
                // right
                pendingKey = Canvas.RIGHT;
                return;

            // These keys are ignored instead of being passed to getGameAction.
            case Canvas.KEY_NUM7 :
            case Canvas.KEY_NUM9 :
                return;
            
            default :
                pendingKey = getGameAction(key);
                return;
        }
      }
    }

    /**
     * Handles key-repeat events when the platform supports them.
     * @param key the key code that was repeated.
     */
    protected void keyRepeated(int key) {
        if (hasRepeatEvents()) {
            keyPressed(key);
        }
    }

    /**
     * Begins a level transition screen, incrementing the level number and
     * adding the completed level's score to the running total.
     * @param completedLevel number of the level just finished.
     * @param levelScore score earned in that level.
     */
    public void startLevel(int completedLevel, int levelScore) {

        this.levelScore = levelScore;
        totalScore += levelScore;
        // The transition lasts 50 ticks before tick() applies the new level.
        pauseTicks = 50;
        levelNumber = completedLevel + 1;
        state = STATE_LEVEL_END;
        repaint();

    }
    
    public void paint(Graphics g) {
        renderFrame(g);
    }
    
    
    /**
     * Acts only in the play state. Every call clears pendingKey, and -1 (no key) returns false.
     */
    protected boolean handleAction(int code) {
        if (state == STATE_PLAY_CODE) {
            switch (code) {
                // Row 0 is the bottom row, so UP increments cursorRow. The cursor stays within 0
                // to rows-1 and 0 to columns-1.
                case Canvas.UP :
                    if (cursorRow < rows - 1)
                        cursorRow++;
                    pendingKey = -1;
                    return true;
                case Canvas.DOWN :
                    if (cursorRow > 0)
                        cursorRow--;                      
                    pendingKey = -1;
                    return true;
                case Canvas.LEFT :
                    if (cursorCol > 0)
                        cursorCol--;
                    pendingKey = -1;
                    return true;

                case Canvas.RIGHT :
                    if (cursorCol < columns - 1)
                        cursorCol++;
                    pendingKey = -1;
                    return true;

                case Canvas.FIRE:
                case Canvas.GAME_A :
                    // The board image is redrawn only when tapCell reports a change, and only
                    // after compactRows.
                    if (logic.tapCell( cursorCol, cursorRow)) {
                      logic.compactRows();
                      drawBoard();
                    }
                    pendingKey = -1;
                    return true;
                case Canvas.GAME_B :
                    // The board image is not redrawn here; the next logic step in tick() does
                    // that.
                    logic.fillRowBuffer();
                    pendingKey = -1;
                    return true;
                case Canvas.GAME_C :
                    pendingKey = -1;
                    return true;
                default :break;
            }
        }        
        pendingKey = -1;
        return false;
    }
    
    /**
     * Renders the current frame based on the active state.
     * @param graphics target graphics context for the frame.
     */
    public synchronized void renderFrame(Graphics graphics) {
        if (state == STATE_GAME_OVER) {
            String text = LocaleText.getText(LocaleText.KEY_GAME_OVER);            
            short w = (short) (font.stringWidth(text) + 8);
            short h = (short) (font.getHeight() * 1 + 8);
            short x = (short) ((screenWidth - w) / 2);
            short y = (short) ((screenHeight - h) / 2);

            if (x < 0)
                x = 0;
            if (y < 0)
                y = 0;

            graphics.setColor(255, 0, 0);
            graphics.fillRect(x, y, w, h);

            graphics.setColor(255, 255, 255);
            
            graphics.drawString(text, screenWidth / 2, y + 4, Graphics.TOP | Graphics.HCENTER);

            graphics.drawRect(x, y, w - 1, h);
            
            drawGameOver(graphics);
        } else if (state == STATE_PLAY_CODE) {
            // Drawing is limited to the board area, then the clip is restored so the cursor can be
            // drawn outside it.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0,0, screenWidth,screenHeight);            
            
            // The colour flips on every paint, so the cursor blinks at the repaint rate.
            if (!blinkToggle) {
              graphics.setColor(0xff0000);
              blinkToggle = true;
            } else {
              graphics.setColor(0xffffff);
              blinkToggle = false;
            }
            
            // rows - cursorRow - 1 converts the bottom-based row to a screen offset. With 11 rows,
            // cursorRow 0 lands 10 tile heights down. The two rectangles together form a two pixel
            // border.
            graphics.drawRect(cursorCol * tileWidth + boardX, boardY + ((rows - cursorRow - 1) * tileHeight) - 1, tileWidth, tileHeight);
            graphics.drawRect(cursorCol * tileWidth + boardX + 1, boardY + ((rows - cursorRow - 1) * tileHeight), tileWidth - 2, tileHeight - 2);

        } else if (state == STATE_LEVEL_END) {
            System.gc();
            String scoreText = LocaleText.getText(LocaleText.KEY_SCORE).concat(String.valueOf(logic.getScore()));
            String bonusText = LocaleText.getText(LocaleText.KEY_LEVEL_BONUS).concat(String.valueOf(levelScore));
            String levelText = LocaleText.getText(LocaleText.KEY_LEVEL).concat(String.valueOf(levelNumber));            
            short w = (short) (font.stringWidth(bonusText) + 8);
            short h = (short) (font.getHeight() * 3 + 8);
            short x = (short) ((screenWidth - w) / 2);
            short y = (short) ((screenHeight - h) / 2);

            if (x < 0)
                x = 0;
            if (y < 0)
                y = 0;

            graphics.setColor(0, 0, 0);
            graphics.fillRect(x, y, w, h);

            graphics.setColor(255, 255, 255);
            graphics.drawString(scoreText, screenWidth / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(bonusText, screenWidth / 2, y + font.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(levelText, screenWidth / 2, y + (font.getHeight() * 2) + 2, Graphics.TOP | Graphics.HCENTER);

            graphics.drawRect(x, y, w - 1, h);            
            
        } else if (state == STATE_PAUSED) {
            String text = LocaleText.getText(LocaleText.KEY_PAUSED);            
            short w = (short) (font.stringWidth(text) + 8);
            short h = (short) (font.getHeight() + 8);
            short x = (short) ((screenWidth - w) / 2);
            short y = (short) ((screenHeight - h) / 2);

            if (x < 0)
                x = 0;
            if (y < 0)
                y = 0;

            graphics.setColor(0, 0, 0);
            graphics.fillRect(x, y, w, h);

            graphics.setColor(255, 255, 255);
            
            graphics.drawString(text, screenWidth / 2, y + 4, Graphics.TOP | Graphics.HCENTER);

            graphics.drawRect(x, y, w - 1, h);
        }
    }

    /**
     * Restarts the blink timer when the board's remaining row count changes.
     * @param graphics target graphics context.
     */
    public void updateBlinkTimer(Graphics graphics) {
        
        graphics.setColor(255,255,255);
        if (state == STATE_GAME_OVER) {
        } else {
            // blinkTimer restarts at 5 whenever the remaining row count changes. The game-over
            // state skips this check.
            int currentRowsRemaining = logic.getRowsRemaining();
            if (lastRowsRemaining != currentRowsRemaining) {
                lastRowsRemaining = currentRowsRemaining;                
                blinkTimer = 5;
            }            
        }
      
    }
    
    public void initBoard() {
        // The starting level is read from AppMIDlet.startingLevel. tickInterval is the minimum
        // number of milliseconds between logic steps.
        logic.setLevel(AppMIDlet.startingLevel);
        
        tickInterval = logic.getLevelDelay();
        boardGraphics.setColor(0,0,0);
        boardGraphics.drawRect(0,0,boardWidth,boardHeight);
        boardGraphics.setColor(135, 75, 175);
        boardGraphics.fillRect(0, boardHeight - tileHeight - 4, boardWidth, 2);
        drawBoard();
    }

    /** Returns the canvas to the play state. */
    public void resetState() {
        state = STATE_PLAY_CODE;
        menuState = STATE_PLAY_CODE;
    }

    
    
    // Extends Canvas
    

    /**
     * Called when the midlet regains focus; resumes play.
     */
    protected void showNotify() {
        // Resetting lastTime keeps the time spent hidden from counting as elapsed, which would
        // otherwise force an immediate step.
        lastTime = System.currentTimeMillis();
        midlet.gameTask.resume();
        if (state == STATE_PAUSED) {
            state = STATE_PLAY_CODE;
            repaint();
        }
    }

    /**
     * Advances the game by one tick, handling input, animation, and timing.
     */
    public synchronized void tick() {
        if (isShown()) {
          // Runs every tick, even outside play, where handleAction only clears the queued key.
          handleAction(pendingKey);
          if (state == STATE_LEVEL_END) {
              pauseTicks--;
              // Applies the queued level and its delay. levelNumber is then reset to 0.
              if (pauseTicks <= 0){
                logic.setLevel(levelNumber);
                tickInterval = logic.getLevelDelay();
                levelNumber = 0;
                state = STATE_PLAY_CODE;
              }
              return;
          } else if (state != STATE_PLAY_CODE) {
              return;
          }
          long currentTime = System.currentTimeMillis();
              // lastTime starts at 0, so the first tick after startGame (unless showNotify has
              // reset it) always steps the board.
              int delta = (int) (currentTime - lastTime);
        if (delta >= tickInterval) {
            lastTime = currentTime;
            
            logic.tick();
            drawBoard();
          }  
          // Repaints every tick, not just after a step, so the cursor keeps blinking.
          repaint();
        }
    }
}
