/*
 * Builds the main menu as an implicit list of localized entries and passes each selection or
 * command on to the midlet. The texts are held in items, with the resume text at index 0. That
 * entry is left off the list until the midlet adds it when a game starts, and it is removed when
 * the game ends. Selections are matched by their text, so the shifting positions do not matter.
 */
package com.evderel.collapse;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener {

	private static AppMIDlet midlet;

	private static Command exitCommand;

	private static String[] items;

	/**
	 * Guards addResumeItem and removeResumeItem so the resume entry is inserted or deleted at most
	 * once; the flag is static, so every menu instance shares it.
	 */
	private static boolean resumeAdded = false;

	private static boolean continueAdded = false;

	private static int ITEM_RESUME = 0;

	private static int ITEM_NEW_GAME = 1;

	private static int ITEM_SCORES = 2;

	private static int ITEM_OPTIONS = 3;

	private static int ITEM_HELP = 4;

	private static int ITEM_ABOUT = 5;

	private static int ITEM_EXIT = 6;

	private static int ITEM_COUNT = 7;

	public MainMenu(AppMIDlet midlet) {
		super(midlet.getAppProperty("MIDlet-Name"), Choice.IMPLICIT);
		this.midlet = midlet;
		// create menu items
		items = new String[ITEM_COUNT];
		items[ITEM_RESUME] = LocaleText.getText(LocaleText.KEY_RESUME);
		items[ITEM_NEW_GAME] = LocaleText.getText(LocaleText.KEY_NEW_GAME);
		items[ITEM_SCORES] = LocaleText.getText(LocaleText.KEY_HIGH_SCORES);
		items[ITEM_OPTIONS] = LocaleText.getText(LocaleText.KEY_OPTIONS);
		items[ITEM_HELP] = LocaleText.getText(LocaleText.KEY_HELP);
		items[ITEM_ABOUT] = LocaleText.getText(LocaleText.KEY_ABOUT);
		items[ITEM_EXIT] = LocaleText.getText(LocaleText.KEY_EXIT);

		try {
			buildMenu();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void addResumeItem() {
		if (!resumeAdded) {
			this.insert(0, LocaleText.getText(LocaleText.KEY_RESUME), null);
			resumeAdded = true;
		}
	}

	void addContinueItem() {
		if (!continueAdded) {
			this
					.insert(2, LocaleText.getText(LocaleText.KEY_CONTINUE),
							null);
			continueAdded = true;
		}
	}

	public void commandAction(Command command, Displayable d) {
		if (command == List.SELECT_COMMAND) {
			// Matching by text rather than by index keeps working whether or not the resume entry
			// sits at position 0; if two localized texts were equal, the first branch listed here
			// would win.
			String item = getString(getSelectedIndex());
			if (item.equals(items[ITEM_RESUME])) {
				midlet.resumeGame();
			} else if (item.equals(items[ITEM_NEW_GAME])) {
				midlet.startNewGame();
			} else if (item.equals(items[ITEM_SCORES])) {
				midlet.openHighScores();
			} else if (item.equals(items[ITEM_OPTIONS])) {
				midlet.showOptions();
			} else if (item.equals(items[ITEM_ABOUT])) {
				midlet.showAbout();
			} else if (item.equals(items[ITEM_HELP])) {
				midlet.showHelp();
			} else if (item.equals(items[ITEM_EXIT])) {
				midlet.exitGame();
			}
		} else if (command == exitCommand) {
			midlet.exitGame();
		} else {
			// Other commands come from the game canvas, whose listener the midlet sets to this
			// menu, such as its Options command; setPaused(false) stops the timer and shows this
			// menu with resume selected.
			midlet.setPaused(false);
		}
	}

	void removeResumeItem() {
		if (resumeAdded) {
			delete(0);
			resumeAdded = false;
		}
	}

	private void buildMenu() {
		// Starts at 1 so the resume text stays hidden until a game is running.
		for (int i = 1; i < items.length; i++) {
			this.append(items[i], null);
		}

		exitCommand = new Command(LocaleText
				.getText(LocaleText.KEY_EXIT), Command.EXIT, 1);
		this.addCommand(exitCommand);
		this.setCommandListener(this);
	}

	void selectResumeItem() {
		if (resumeAdded) {
			setSelectedIndex(0, true);
		}
	}
}
