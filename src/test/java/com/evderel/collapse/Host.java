package com.evderel.collapse;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts AppMIDlet in MicroEmulator's headless host, once a JVM, and hands it the user's keys and
 * commands as the emulator does.
 */
final class Host {

	static final int FIRE = -5;

	private static AppMIDlet midlet;

	interface Condition {
		boolean holds() throws Exception;
	}

	static synchronized AppMIDlet start() {
		if (midlet == null) {
			Headless.main(new String[] {"--propertiesjad", "Collapse.jad", "--appclassloader", "system",
					AppMIDlet.class.getName()});
			midlet = (AppMIDlet) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static void await(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	static void press(int key) {
		display().keyPressed(key);
		display().keyReleased(key);
	}

	/**
	 * A key for the game, held back until the screen has queued it: GameScreen keeps one key
	 * and takes it on its next tick.
	 */
	static void key(GameScreen screen, int key) throws Exception {
		midlet.gameTask.pause();
		synchronized (screen) {
			// a tick under way ends first
		}
		press(key);
		await("the key", () -> screen.pendingKey != -1);
		midlet.gameTask.resume();
	}

	/** The command of that label on the screen, as its soft key hands it on. */
	static void command(Displayable screen, String label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(screen)) {
			if (((Command) command).getLabel().equals(label)) {
				display().commandAction((Command) command, screen);
				return;
			}
		}
		fail("no command " + label);
	}

	/** Chooses the item of that text in the list on show. */
	static void select(String item) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		fail("no item " + item);
	}

	/** Goes to the main menu, pausing a game on show. */
	static MainMenu menu() throws Exception {
		if (current() instanceof GameScreen) {
			command(current(), "Options");
		}
		await("the menu", () -> current() instanceof MainMenu);
		return (MainMenu) current();
	}

	static GameScreen newGame() throws Exception {
		final Displayable before = current();
		menu();
		select("New Game");
		await("a new game", () -> current() instanceof GameScreen && current() != before);
		return (GameScreen) current();
	}

	static int field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return ((Number) field.get(owner)).intValue();
	}
}
