/*
 * Shows a full-screen interstitial canvas in one of four layouts chosen by screenId: a logo page,
 * a level loading page with a progress bar, a game-over summary or a congratulations summary.
 * Setters fill in level, score and bonus before the screen is shown. startCountdown then runs a
 * Timer that once a second lowers secondsLeft, grows progress and repaints. When the count runs
 * out, or a key is pressed with at most one second left, advance cancels the timer and has the
 * MIDlet show nextScreen.
 */
package com.evderel.collapse;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Shows interstitial screens between game levels and at the start of the game. */
class SplashScreen extends Canvas {
    /** Milliseconds between countdown ticks. */
    private long interval = 1000;
    /** Seconds remaining before advancing to the next screen. */
    int secondsLeft = 0;
    /** Total countdown length in seconds. */
    int totalSeconds = 0;
    /** Current width of the progress bar. */
    int progress = 0;
    /** Background image for the current splash screen. */
    private Image splash = null;
    private String text = null;
    /**
     * Chooses the layout paint draws, 1 to 4; any other value paints nothing.
     */
    private int screenId = 0;
    private int bonus;
    private int level;
    private int highScore;
    /**
     * Printed by screens 3 and 4; only a score above zero adds the bonus line.
     */
    private int score;
    private int extra;
    /** Next screen to show after the countdown. */
    private Displayable nextScreen;
    private final AppMIDlet midlet;
    private Command command;
    /** Timer that drives the countdown. */
    Timer timer = new Timer();

    /**
     * Creates a new SplashScreen.
     * @param midlet the MIDlet controlling the display.
     * @param screenId id of the screen to use.
     * @param text text to display (if used)
     * @param next the next screen to show.
     */

    SplashScreen(AppMIDlet midlet, int screenId, String text,
                 Displayable next) {
        this.midlet = midlet;
        this.nextScreen = next;
        this.text = text;
        this.screenId = screenId;
        // Every screen id loads the image: paint measures it whatever the id, and screen 2 draws
        // it.
        try {
            splash = Image.createImage("/res/splash.png");
        } catch (IOException e) {
            splash = null;
        }
    }

    public void setBonus(int the_bonus) {
        bonus = the_bonus;
    }

    public void setNextScreen(Displayable next) {
        nextScreen = next;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setHighScore(int highScore) {
        this.highScore = highScore;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    public void setScreenId(int screenId) {
        this.screenId = screenId;
    }

    /**
     * Acts only once secondsLeft is 1 or less, so a key pressed early in a countdown is ignored.
     * Before any countdown secondsLeft is 0, so a key moves on at once. Cancelling the timer stops
     * the task from calling advance again.
     */
    final void advance() {
        if (secondsLeft <= 1) {
            timer.cancel();
            midlet.showScreen(nextScreen);
        }
    }

    /**
     * progress is the fill width in pixels, 0 to 100; the outline sits one pixel outside the 100
     * by 5 fill.
     */
    public void drawProgressBar(Graphics g, int x, int y) {
        g.setColor(0xffffff);
        g.drawRect(x - 1, y - 1, 101, 6);
        g.fillRect(x, y, progress, 5);
    }

    public void keyPressed(int arg) {
        advance();
    }

    public void paint(Graphics g) {
        int imgWidth = splash.getWidth();
        int imgHeight = splash.getHeight();
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        final int yHeight = font.getHeight();
        int yspace = 1;
        int TWCENTER = Graphics.HCENTER | Graphics.TOP;
        int yoffset = 0;
        switch (screenId) {
            case 1:
                // Example: screenHeight 208, imgHeight 100, yHeight 14 gives 104; one text line
                // fits, so 104 - 15 = 89, halved to 44. The image then spans 44 to 144 and the
                // first text line starts at 145.
                int yPositionCenter = screenHeight - imgHeight - 4;
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (screenHeight >= imgHeight + yspace + yHeight) {
                    yPositionCenter -= yspace + yHeight;
                }
                yPositionCenter /= 2;
                int xPositionCenter = screenWidth / 2;
                g.drawImage(splash, xPositionCenter, yPositionCenter, TWCENTER);
                int textYPosition = yPositionCenter + (imgHeight + yspace);
                g.setFont(font);
                g.setColor(0x0);
                g.drawString("Brownbear Mobile", xPositionCenter,
                        textYPosition, TWCENTER);
                g.drawString("Games", xPositionCenter, textYPosition + yHeight
                        + yspace, TWCENTER);
                break;
            case 2:
                yPositionCenter = screenHeight / 2;
                // Text starts three line heights above the middle of the screen; screens 3 and 4
                // use the same start.
                yPositionCenter -= (yHeight * 3);

                g.drawImage(splash, 10, 10, TWCENTER );
                g.setColor(0x93F2F3);
                g.fillRect(0, 0, screenWidth, screenHeight);
                textYPosition = yPositionCenter;
                g.setColor(0x0);
                // Prints level plus one, while screens 3 and 4 print level as stored.
                g.drawString("Level " + " " + (level + 1), screenWidth / 2, yPositionCenter, TWCENTER);
                textYPosition += (yspace + yHeight);
                g.drawString("Loading...", screenWidth / 2, textYPosition, TWCENTER);
                // Half of the 100-pixel bar, so the bar is centred on the screen.
                int width = (100) / 2;
                drawProgressBar(g, (screenWidth / 2) - width, textYPosition + (yspace + yHeight) + 8);
                break;
            case 3:
                yPositionCenter = screenHeight / 2;
                yPositionCenter -= (yHeight * 3);
                g.setColor(0x93F2F3);
                g.fillRect(0, 0, screenWidth, screenHeight);
                textYPosition = yPositionCenter;
                g.setColor(0x0);
                g.drawString("Game Over", screenWidth / 2, textYPosition, TWCENTER);
                textYPosition += (yspace + yHeight);
                g.drawString("Level " + " " + level, screenWidth / 2, textYPosition, TWCENTER);
                textYPosition += (yspace + yHeight);
                g.drawString("Score " + score, screenWidth / 2, textYPosition, TWCENTER);
                textYPosition += (yspace + yHeight);
                if (score > 0) {
                    g.drawString("Bonus " + bonus, screenWidth / 2, textYPosition, TWCENTER);
                    textYPosition += (yspace + yHeight);
                }
                
                break;
            case 4:
                yPositionCenter = screenHeight / 2;
                yPositionCenter -= (yHeight * 3);
                g.setColor(0x93F2F3);
                g.fillRect(0, 0, screenWidth, screenHeight);
                textYPosition = yPositionCenter;
                g.setColor(0x0);
                g.drawString("Congrats", screenWidth / 2, textYPosition, TWCENTER);
                textYPosition += (yspace + yHeight);
                g.drawString("Level " + " " + level, screenWidth / 2, textYPosition, TWCENTER);
                textYPosition += (yspace + yHeight);
                g.drawString("High Score " + score, screenWidth / 2, textYPosition, TWCENTER);
                textYPosition += (yspace + yHeight);
                if (score > 0) {
                    g.drawString("Bonus " + bonus, screenWidth / 2, textYPosition, TWCENTER);
                    textYPosition += (yspace + yHeight);
                }
                break;
        }
    }

    void startCountdown(int delayMs) {
        // delayMs needs to be at least 1000 so totalSeconds is nonzero for the divisions. Example:
        // 5000 gives 5 seconds and a starting progress of 20.
        totalSeconds = (secondsLeft = delayMs / 1000);        
        progress = 100 / totalSeconds;
        // A cancelled Timer cannot take new tasks, and advance may already have cancelled this
        // one, so a new Timer is always made; cancelling first keeps two countdowns from running
        // at once.
        if (timer != null){
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // Runs on the timer thread, first after one interval. With 5 seconds, ticks leave
                // secondsLeft at 4, 3, 2, 1, 0 and progress at 40, 60, 80, 100, 100; the sixth
                // tick advances. A key press works from the fourth tick on.
                if (timer != null && secondsLeft <= 0) {
                    advance();
                } else {
                    secondsLeft--;
                    progress = Math.min(progress + (100 / totalSeconds), 100);
                }
                repaint();
            }
        }, interval, interval);
    }

}
