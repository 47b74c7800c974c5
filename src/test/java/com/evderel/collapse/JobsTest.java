/*
 * Drives the one AppMIDlet from Host through each menu job as a user would, by keys, soft-key
 * commands and list choices, then checks the screens, the board and the record stores. JUnit runs
 * the tests in name order, so job01 sees the splash at start-up and job10, which ends the MIDlet,
 * runs last; the rest begin with Host.menu from wherever the previous test left off. Board changes
 * are made inside synchronized (screen), the lock that Host.key waits on for a tick to end. Each
 * wait goes through Host.await, which fails after 20 seconds.
 */
package com.evderel.collapse;

import static com.evderel.collapse.Host.await;
import static com.evderel.collapse.Host.current;
import static com.evderel.collapse.Host.field;
import static com.evderel.collapse.Host.press;
import static com.evderel.collapse.Host.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The jobs, each as a user does it, on the one MIDlet that the host starts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	/**
	 * The MIDlet that Host starts once per JVM, shared with RulesTest; job10 ends it.
	 */
	private static AppMIDlet midlet;

	@BeforeClass
	public static void start() {
		midlet = Host.start();
	}

	/** Stops the board's own steps, so that only the test's keys change it. */
	private static void freeze(GameScreen screen) {
		// Ten minutes ahead of now, the opposite of job03 and gameOver, which set it a minute back
		// to force a step at once.
		screen.lastTime = System.currentTimeMillis() + 600000;
	}

	/** Columns of two cells in a checkerboard of colours 2 and 3, with the given cells set. */
	private static void lay(Board board, int colour, int... cells) {
		// Each column becomes eleven cells with two at the bottom: column 0 holds 2 then 3, column
		// 1 holds 3 then 2, and so on, so no two neighbours share a colour and nothing can
		// collapse.
		for (int c = 0; c < board.board.length; c++) {
			board.board[c] = new byte[11];
			board.board[c][0] = (byte) (2 + c % 2);
			board.board[c][1] = (byte) (3 - c % 2);
		}
		// Cells come in (column, row) pairs: lay(board, 1, 4, 0, 5, 0, 6, 0) sets row 0 of columns
		// 4, 5 and 6 to colour 1.
		for (int i = 0; i < cells.length; i += 2) {
			board.board[cells[i]][cells[i + 1]] = (byte) colour;
		}
	}

	/**
	 * The cursor field is read by reflection, so the wait ends only once the screen's tick has
	 * applied the key.
	 */
	private static void move(GameScreen screen, int key, String cursorField, int expected) throws Exception {
		Host.key(screen, key);
		await("the cursor", () -> field(screen, cursorField) == expected);
	}

	/**
	 * The text is the first item of the Form, which must be a StringItem.
	 */
	private static String text(String title) throws Exception {
		await(title, () -> current() instanceof Form && title.equals(current().getTitle()));
		return ((StringItem) ((Form) current()).get(0)).getText();
	}

	private static void back() throws Exception {
		Host.command(current(), "Back");
		await("the menu", () -> current() instanceof MainMenu);
	}

	@Test
	public void job01StartShowsTheSplashThenTheMenu() throws Exception {
		await("the splash", () -> current() instanceof SplashScreen);
		await("the menu", () -> current() instanceof MainMenu);
		List menu = (List) current();
		assertEquals("Collapse", menu.getTitle());
		String[] items = new String[menu.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = menu.getString(i);
		}
		// Host.select finds items by their text, so only this check depends on the order.
		assertArrayEquals(new String[] {"New Game", "High Scores", "Options", "Help", "About", "Exit"}, items);
		// screen 2 measures and draws the splash image, as screen 1 does
		Image frame = Image.createImage(menu.getWidth(), menu.getHeight());
		new SplashScreen(midlet, 2, null, menu).paint(frame.getGraphics());
	}

	@Test
	public void job02PlayMovesTheCursorAndCollapsesAGroup() throws Exception {
		GameScreen screen = Host.newGame();
		Board board = screen.logic;
		synchronized (screen) {
			freeze(screen);
			// A new game is at level 1 with three colours, and each column holds a cell at index 1
			// and none at index 2.
			assertEquals(1, board.getLevelNumber());
			assertEquals(3, board.colorCount);
			for (byte[] column : board.getBoard()) {
				assertTrue(column[1] != Board.CELL_EMPTY && column[2] == Board.CELL_EMPTY);
			}
			lay(board, 1, 4, 0, 5, 0, 6, 0);
		}
		// Each KEY_NUM8 lowers cursorRow by one, so the loop expects 4, 3, 2, 1, 0 and ends on row
		// 0, where the group is.
		for (int row = 4; row >= 0; row--) {
			move(screen, Canvas.KEY_NUM8, "cursorRow", row);
		}
		// Column 5 is the middle of the group at columns 4 to 6.
		move(screen, Canvas.KEY_NUM4, "cursorCol", 5);
		Host.key(screen, Host.FIRE);
		// Three cells removed give a score of 3.
		await("the collapse", () -> board.getScore() == 3);
		// The cells above the removed ones have fallen: row 0 now holds the old row 1 colour and
		// row 1 is empty.
		for (int c = 4; c <= 6; c++) {
			assertEquals(3 - c % 2, board.board[c][0]);
			assertEquals(Board.CELL_EMPTY, board.board[c][1]);
		}
		// The board is frozen, so fillIndex can reach 12, one per column, only through the
		// KEY_STAR key.
		Host.key(screen, Canvas.KEY_STAR);
		await("the next row", () -> board.fillIndex == 12);
	}

	@Test
	public void job02KeysMoveTheCursorWithinTheBoardAndGameACollapses() throws Exception {
		GameScreen screen = Host.newGame();
		Board board = screen.logic;
		synchronized (screen) {
			freeze(screen);
			// An L of three colour-1 cells, at column 10 row 1 and column 11 rows 1 and 2.
			lay(board, 1, 10, 1, 11, 1, 11, 2);
		}
		// Key -1 raises cursorRow as KEY_NUM2 does, -2 lowers it, -4 raises cursorCol as KEY_NUM6
		// does and -3 lowers it.
		move(screen, -1, "cursorRow", 6);
		move(screen, Canvas.KEY_NUM2, "cursorRow", 7);
		move(screen, -4, "cursorCol", 7);
		move(screen, Canvas.KEY_NUM6, "cursorCol", 8);
		move(screen, -3, "cursorCol", 7);
		for (int col = 8; col <= 11; col++) {
			move(screen, -4, "cursorCol", col);
		}
		// Column 11 is the right edge: this press moves nothing, as the next -3 landing on 10
		// shows.
		Host.key(screen, -4);
		move(screen, -3, "cursorCol", 10);
		for (int row = 8; row <= 10; row++) {
			move(screen, -1, "cursorRow", row);
		}
		// Row 10 is the top edge, so this press is also lost and -2 then gives 9.
		Host.key(screen, -1);
		move(screen, -2, "cursorRow", 9);
		for (int row = 8; row >= 1; row--) {
			move(screen, -2, "cursorRow", row);
		}
		// The cursor is now on column 10, row 1, inside the group, and KEY_NUM1 collapses it.
		Host.key(screen, Canvas.KEY_NUM1);
		await("the collapse", () -> board.getScore() == 3);
	}

	@Test
	public void job03LevelEndShowsItsFrameThenStartsTheNextLevel() throws Exception {
		GameScreen screen = Host.newGame();
		Board board = screen.logic;
		synchronized (screen) {
			// With no rows left, the gem quota met and the row buffer full, the step forced by the
			// old lastTime ends the level.
			board.rowsRemaining = 0;
			board.gemsPlaced = board.gemQuota;
			board.fillRowBuffer();
			screen.lastTime = System.currentTimeMillis() - 60000;
		}
		await("the level's end", () -> screen.state == GameScreen.STATE_LEVEL_END);
		synchronized (screen) {
			// levelNumber already names the next level while the level-end frame shows.
			assertEquals(2, screen.levelNumber);
			assertTrue(screen.levelScore > 0);
			assertEquals(board.getScore(), screen.levelScore);
			Image frame = Image.createImage(screen.getWidth(), screen.getHeight());
			// The frame is painted twice, and the total must still equal levelScore after both.
			screen.paint(frame.getGraphics());
			screen.paint(frame.getGraphics());
			assertEquals(screen.levelScore, screen.getTotalScore());
		}
		await("level 2", () -> board.getLevelNumber() == 2 && screen.state == GameScreen.STATE_PLAY_CODE);
		// Level 2 steps every 450 ms, and its gem count starts again below the quota.
		assertEquals(450, screen.tickInterval);
		assertTrue("level 2 has gems of its own", board.gemsPlaced < board.gemQuota);
	}

	/** Ends a new game with that score, and takes the key that returns to the menu. */
	private static MainMenu gameOver(int score) throws Exception {
		GameScreen screen = Host.newGame();
		Board board = screen.logic;
		synchronized (screen) {
			// Column 0 gets all eleven cells, so the forced step scrolls into a full column and
			// ends the game.
			board.board[0] = new byte[] {1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1};
			board.score = score;
			board.fillRowBuffer();
			screen.lastTime = System.currentTimeMillis() - 60000;
		}
		await("the game over", () -> screen.state == GameScreen.STATE_GAME_OVER);
		// press rather than Host.key, which would wait for the screen to queue the key.
		press(Host.FIRE);
		await("the menu", () -> current() instanceof MainMenu);
		return (MainMenu) current();
	}

	@Test
	public void job04GameOverReturnsToTheMenuAndEntersTheScore() throws Exception {
		MainMenu menu = gameOver(1000);
		assertEquals("New Game", menu.getString(0));
		assertEquals("L1", AppMIDlet.highScores.getName(0, 0));
		assertEquals(1000, AppMIDlet.highScores.getScore(0, 0));
		RecordStore store = RecordStore.openRecordStore("_BLOCKB_HS", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// Skips the two bytes and the boolean that job06 reads, reaching the first entry's name
		// and score.
		saved.skipBytes(3);
		assertEquals("L1", saved.readUTF());
		assertEquals(1000, saved.readInt());
		HighScores table = AppMIDlet.highScores;
		// as when the table failed to load at the start
		AppMIDlet.highScores = null;
		try {
			gameOver(0);
		} finally {
			AppMIDlet.highScores = table;
		}
	}

	@Test
	public void job05OptionsPausesAndResumeCarriesOnWithTheSameBoard() throws Exception {
		GameScreen screen = Host.newGame();
		Board board = screen.logic;
		MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
		// A pause and restart by the host must show the same game screen again.
		host.pauseApp();
		host.startApp();
		await("the game", () -> current() == screen);
		Host.command(screen, "Options");
		MainMenu menu = Host.menu();
		// While a game is paused, the menu's first item is Resume and it starts selected.
		assertEquals("Resume", menu.getString(0));
		assertEquals(0, menu.getSelectedIndex());
		await("the paused state", () -> screen.state == GameScreen.STATE_PAUSED);
		Image frame = Image.createImage(screen.getWidth(), screen.getHeight());
		screen.paint(frame.getGraphics());
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		frame.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		int black = 0;
		for (int pixel : pixels) {
			// Only the RGB bits count, so alpha does not hide a black pixel.
			black += (pixel & 0xFFFFFF) == 0 ? 1 : 0;
		}
		assertTrue("the paused frame is drawn", black > 0);
		// A count that changes with every filled cell or scroll: 15 rows remaining and fillIndex 3
		// give 198, and one more cell gives 199.
		int steps = board.rowsRemaining * 13 + board.fillIndex;
		select("Resume");
		await("the game", () -> current() == screen);
		assertSame(board, screen.logic);
		// The board must step again after Resume, so the game runs on with the same Board.
		await("a step", () -> board.rowsRemaining * 13 + board.fillIndex != steps);
	}

	@Test
	public void job06HighScoresShowsTheTableAndSavesIt() throws Exception {
		Host.menu();
		// A score of 9000 is put at the top of table 0 before the table is shown.
		AppMIDlet.highScores.insertEntry(0, "L9", 9000);
		select("High Scores");
		String[] lines = text("High Scores").trim().split("\n");
		assertEquals(5, lines.length);
		assertEquals("1.  L9 - 9000", lines[0]);
		RecordStore store = RecordStore.openRecordStore("_BLOCKB_HS", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// Showing the table saved it: record 1 starts with bytes 1 and 5 and a boolean, then the
		// first entry.
		assertEquals(1, saved.readByte());
		assertEquals(5, saved.readByte());
		saved.readBoolean();
		assertEquals("L9", saved.readUTF());
		assertEquals(9000, saved.readInt());
		back();
	}

	@Test
	public void job07OptionsToggleSoundAndVibrationAndKeepThem() throws Exception {
		Host.menu();
		select("Options");
		await("the options", () -> current() instanceof OptionsList);
		select("Sound On");
		select("Vibration On");
		List options = (List) current();
		assertEquals("Sound Off", options.getString(0));
		assertEquals("Vibration Off", options.getString(1));
		back();
		select("Options");
		// A new OptionsList is built each time, and its labels come from the stored settings.
		await("the options", () -> current() instanceof OptionsList && current() != options);
		assertEquals("Sound Off", ((List) current()).getString(0));
		assertEquals("Vibration Off", ((List) current()).getString(1));
		RecordStore store = RecordStore.openRecordStore("_BLOCKB_SETTINGS", false);
		// Both toggles are stored as 'F' in their own records, 1 and 2.
		assertEquals('F', store.getRecord(1)[0]);
		assertEquals('F', store.getRecord(2)[0]);
		store.closeRecordStore();
		// Turns both back on, leaving the settings as they were found.
		select("Sound Off");
		select("Vibration Off");
		back();
	}

	@Test
	public void job08HelpShowsNineLines() throws Exception {
		Host.menu();
		select("Help");
		// The -1 limit keeps trailing empty strings, so the nine text lines and the blank line at
		// index 3 make ten pieces.
		String[] lines = text("Help").split("\n", -1);
		assertEquals(10, lines.length);
		assertEquals("Collapse groups of three or", lines[0]);
		for (int i = 0; i < lines.length; i++) {
			assertEquals(i == 3, lines[i].isEmpty());
		}
		back();
	}

	@Test
	public void job09AboutShowsItsText() throws Exception {
		Host.menu();
		select("About");
		assertTrue(text("About").contains("Version 1.0.5-EN"));
		back();
	}

	@Test
	public void job10ExitEndsTheMidlet() throws Exception {
		Host.menu();
		select("Exit");
		// The host's current MIDlet is no longer this one once Exit has ended it.
		await("the end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
