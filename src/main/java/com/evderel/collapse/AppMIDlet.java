package com.evderel.collapse;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This is the main midlet class. It controls the menus and game settings.
 */
public class AppMIDlet extends MIDlet {

	/** Handle to the midlet instance */
	private static AppMIDlet instance;

	/** Handle to the splash screen */
	public static SplashScreen splashScreen = null;
	/** Handle to the main menu */
	private static MainMenu menu;

	/** Handle to game canvas */
	private static GameScreen gameCanvas = null;

	/** Handle to high scores data store */
	private static RecordStore scoreStore;

	public static HighScores highScores;

	/** Handle to options screen */
	private static OptionsList optionsScreen;
	/** Handle to options command */
	private static Command optionsCommand;
	/**
	 * Handle to the game tick producer. This is used to generate 'ticks' to
	 * control various game operations.
	 */
	public TickTask gameTask = null;
	
	/** startup Displayable (in case application is already running) */
	public static Displayable startDisplayable=null;
	/** Display handle */
	public static Display display=null;
	
	/**
	 * Game timer period in milliseconds.
	 */
	private static final long timerPeriod = 30;

	/** Handle to the timer */
	private Timer timer = null;

	private LocaleText strings = null;

	private int score = 0;

	private int level = 0;

	private int bonus = 0;


	public void log(String msg) {
		System.out.println(msg);
	}

	/**
	 * Only logs; nothing is saved or released here.
	 */
	public void destroyApp(boolean unconditional) {
		this.log("DEBUG# pauseApp! ");
	}

	public AppMIDlet() {
		instance = this;
		String appName = "L1";
		try {
			// Any failure, errors included, leaves highScores null so the game runs without a
			// score table.
			highScores = new HighScores("_BLOCKB_HS", appName, 0, 1, 5,true);
		} catch (Throwable exc) {
			highScores = null;
		}

		try {
			if (highScores != null) {
				highScores.save();
			}
		} catch (Exception e) {
		}
		// menu is still null here; startApp sets the splash screen's next screen once the menu
		// exists.
		splashScreen = new SplashScreen(this, 1, null,menu);

		strings = new LocaleText();
	}

	/**
	 * Inverse of intToBytes, big-endian. The first byte is not masked, so the sign bit survives.
	 * Example: {0,0,1,2} gives 258, and {-1,-1,-1,-1} gives -1.
	 */
	private int bytesToInt(byte[] value) {
		int b0 = value[0];
		int b1 = value[1] & 0xFF;
		int b2 = value[2] & 0xFF;
		int b3 = value[3] & 0xFF;
		return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
	}

	/**
	 * Reads a score from a given score store.
	 * 
	 * @param store
	 *            Record store to read the value from
	 * @param id
	 *            index of the record to read
	 */
	private int readScore(RecordStore store, int id) throws RecordStoreException 	{
		// Record IDs start at 1. If the store holds fewer records than id, zero records are
		// appended first. Example: with 2 records and id 5, three are added, giving IDs 3 to 5
		// when none were ever deleted.
		int count = scoreStore.enumerateRecords(null, null, false).numRecords();
		// If the id is larger than the number records 
		for (int i = 0; i < (id - count); i++) {
			// Add new records with 0 scores
			store.addRecord(intToBytes(0), 0, 4);
		}
		return bytesToInt(store.getRecord(id));
	}

	/**
	 * Show about menu
	 */
	void showAbout() {
		InfoForm about = new InfoForm(this, "About", "BlockBreak\n"
				+ "Version 1.0.5-EN\n" + "CopyRight(c) 2004\n"
				+ "Acme Studio\n" + "All rights reserved", "Back");
		Display.getDisplay(this).setCurrent(about);
	}

	/**
	 * Resumes the game.
	 */
	void resumeGame() {
		restartGame();
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	/**
	 * End the game
	 */
	void exitGame() {
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Set the paused state.
	 * 
	 * @param pause
	 *            true to end the game, false to pause it.
	 */
	void setPaused(boolean pause) {
		// Pausing here ends the game. The canvas is dropped, ticks and their timer stop, and the
		// score is offered to table 0 under category "L" plus the level, and saved.
		if (pause) {
			menu.removeResumeItem();
			gameCanvas = null;
			gameTask.cancel();
			stopTimer();
			// Runs after the canvas reference is dropped so its memory can be reclaimed.
			System.gc();
			if(highScores != null) {
				if (highScores.qualifies(0, score)) {
					String name = "L" + level;
					highScores.insertEntry(0, name, score);
					try {
						highScores.save();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (splashScreen != null)
				splashScreen.setScreenId(3);
			Display.getDisplay(this).setCurrent(menu);
			return;
		}
		// false pauses without ending the game. Resume is highlighted and the timer stops;
		// restartGame builds a new timer later.
		menu.selectResumeItem();
		stopTimer();
		Display.getDisplay(this).setCurrent(menu);
	}
	
	void openHighScores()
	{
		showHighScores();
	}

	/**
	 * Shows a help message to the user.
	 */
	void showHelp() 	{
		// Display help text
		String title = strings.getText(LocaleText.KEY_HELP_TITLE);
		String button = strings.getText(LocaleText.KEY_BACK);
		String text = strings.getText(LocaleText.KEY_HELP_LINE_1) + "\n"
				+ strings.getText(LocaleText.KEY_HELP_LINE_2) + "\n"
				+ strings.getText(LocaleText.KEY_HELP_LINE_3) + "\n\n"
				+ strings.getText(LocaleText.KEY_HELP_LINE_4) + "\n"
				+ strings.getText(LocaleText.KEY_HELP_LINE_5) + "\n"
				+ strings.getText(LocaleText.KEY_HELP_LINE_6) + "\n"
				+ strings.getText(LocaleText.KEY_HELP_LINE_7) + "\n"
				+ strings.getText(LocaleText.KEY_HELP_LINE_8) + "\n"
				+ strings.getText(LocaleText.KEY_HELP_LINE_9);
		InfoForm info = new InfoForm(this, title, text, button);
		Display.getDisplay(this).setCurrent(info);
	}

	/**
	 * Starts a new game.
	 */
	void startNewGame() {
		if(splashScreen != null)
		{
			// Released before gc so the splash screen's memory is free before the game canvas is
			// built.
			splashScreen = null;
		}
		System.gc();
		try {
			startingLevel = 1;
			gameCanvas = new GameScreen(this);
			gameTask = new TickTask(gameCanvas);
			timer = new Timer();
			// First tick after 30 ms, then every 30 ms.
			timer.schedule(gameTask, timerPeriod, timerPeriod);
			optionsCommand = new Command("Options", Command.SCREEN, 2);
			gameCanvas.addCommand(optionsCommand);
			// The menu handles canvas commands. Options reaches its fallback branch, which calls
			// setPaused(false).
			gameCanvas.setCommandListener(menu);
			Display.getDisplay(this).setCurrent(gameCanvas);
		} catch (Exception e) {
			new Alert("Exception:", e.toString(), null, AlertType.ERROR)
					.setTimeout(Alert.FOREVER);
		}

		menu.addResumeItem();
	}

	void stopTimer(){
		timer.cancel();
	}
	
	void restartGame() {
		// A cancelled TimerTask or Timer cannot be scheduled again, so both are rebuilt after
		// stopTimer.
		gameTask = new TickTask(gameCanvas);
		gameTask.resume();
		gameCanvas.resetState();
		timer = new Timer();
		timer.schedule(gameTask, timerPeriod, timerPeriod);
	}

	/**
	 * Show the options screen
	 */
	void showOptions(){
		// Built on demand; setDisplayable clears it, so the next call builds a fresh list.
		if (optionsScreen == null) {
			optionsScreen = new OptionsList(this, menu);
		}
		Display.getDisplay(this).setCurrent(optionsScreen);
	}

	/**
	 * Pause MIDlet
	 */
	public void pauseApp() {
		// nothing
	}

	/**
	 * Quit MIDlet
	 */
	public void quit() {
		destroyApp(false);
		notifyDestroyed();
	}


	/**
	 * Destroys unconditionally through the static instance, then clears it.
	 */
	public void quitApp() {
		log("DEBUG# quitApp! ");
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * Writes a score to the given score store.
	 * 
	 * @param store
	 *            Record store to write the value to
	 * @param id
	 *            index of the record to write
	 */
	private void writeScore(RecordStore store, int id, int score)
			throws RecordStoreException {
		// Enumerate the records within the store
		int count = scoreStore.enumerateRecords(null, null, false).numRecords();
		// If the id is larger than the number records 
		for (int i = 0; i < (id - count); i++) {
			// Add new records with 0 scores
			store.addRecord(intToBytes(0), 0, 4);
		}
		// Padding as in readScore, so setRecord finds the ID.
		store.setRecord(id, intToBytes(score), 0, 4);
	}
	
	void setBonus(int bonus)
	{
		this.bonus = bonus;
	}
	
	void setLevel(int lvl)
	{
		level = lvl;
	}
	
	void setScore(int sc)
	{
		score = sc;
	}
	

	public static int startingLevel = 0;
	
	void resumeOptions() {
		Display.getDisplay(this).setCurrent(optionsScreen);
	}

	/**
	 * Only "Vibration" and "Sound" change settings; any other name only shows the alert.
	 */
	void applyOption(String option, boolean on) {
		if (option.equals("Vibration")) {
			Settings.setVibrationEnabled(on);
			optionsScreen.refreshVibrationItem(on);
		} else if (option.equals("Sound")) {
			Settings.setSoundEnabled(on);
			optionsScreen.refreshSoundItem(on);
		}

		Alert a = new Alert(null, option + " " + optionsScreen.onOffText(on), null,
						AlertType.INFO);
		// Shown for 3 seconds, then the options screen returns.
		a.setTimeout(3000);
		Display.getDisplay(this).setCurrent(a, optionsScreen);
	}
	
	void setDisplayable(Displayable display) {
		optionsScreen = null;
		Display.getDisplay(this).setCurrent(display);
	}

	/**
	 * Shows the high scores for the user.
	 */
	private void showHighScores() 
	{
		String title = strings.getText(LocaleText.KEY_HIGH_SCORES_TITLE);
		String button = strings.getText(LocaleText.KEY_BACK);
		String text = "\n";
		if (highScores != null) {
			int tableId = 0;
			for (int i = 0; i < highScores.getColumns(); i++) {
				text = text + (i + 1) +".  " +  // Row number
						highScores.getName(tableId , i) + " - " + // Name
						highScores.getScore(tableId , i) + "\n"; // Score
			}
		}
   
      try {
    	 // Save failures are printed, not passed on.
    	 highScores.save();
      }catch (Exception e) {
    	  e.printStackTrace();
      }
    
      if (text == null) {
			text = "No Scores available.";
		}
      InfoForm info = new InfoForm(this, title, text, button);
      Display.getDisplay(this).setCurrent(info);
   }

	
	void showScreen(Displayable d)
	{
		Display.getDisplay(this).setCurrent(d);
	}

	public void startApp() 
	{
		// A start after a pause keeps the menu and the game canvas that are already built.
		if (menu == null)
			menu = new MainMenu(this);
		optionsScreen  = new OptionsList(this, menu);
		// Non-null when the MIDlet starts again after a pause; that screen is restored instead of
		// the splash.
		startDisplayable = Display.getDisplay(this).getCurrent();
		if(startDisplayable == null)
		{
		splashScreen.setScreenId(1);
		splashScreen.setNextScreen(menu);
		splashScreen.setText(null);
		Display.getDisplay(this).setCurrent(splashScreen);
		splashScreen.startCountdown(3000);
		}
		else
		{
			Display.getDisplay(this).setCurrent(startDisplayable);	
		}
		try {
			// Built eagerly; any failure is ignored, and startNewGame makes a new canvas anyway.
			if (gameCanvas == null)
				gameCanvas  = new GameScreen(this);
		} catch (Exception e) {}
	}
		
	void showMenu()
	{
		Display.getDisplay(this).setCurrent(menu);
	}
	
	/**
	 * Converts an int to a big-endian byte[4].
	 * 
	 * @param id
	 *            value to convert
	 */
	private byte[] intToBytes(int id) {
		// Big-endian. Example: 258 gives {0,0,1,2}, and bytesToInt reverses it.
		byte result[] = new byte[4];
		for (int i = 0; i < 4; i++) {
			result[i] = (byte) ((id >> (24 - i * 8)) & 0xFF);
		}
		return result;
	}
}
