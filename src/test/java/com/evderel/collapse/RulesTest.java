/*
 * Checks the game rules one unit at a time: Boards built by hand, the high-score tables, the
 * settings, the sounds and the language texts, with no menus involved. Every Board reports to one
 * GameScreen made at class start, so tests read state, levelNumber, levelScore and bonus from that
 * screen, and resetState clears it before each test. The MIDlet is the one Host starts, shared
 * with JobsTest.
 */
package com.evderel.collapse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on: the board, the stores, the texts and the sounds. */
public class RulesTest {

	private static AppMIDlet midlet;

	private static GameScreen screen;

	@BeforeClass
	public static void start() {
		midlet = Host.start();
		AppMIDlet.startingLevel = 1;
		screen = new GameScreen(midlet);
	}

	@Before
	public void play() {
		// Clears what the last test's board left on the shared screen, such as the state and the
		// bonus.
		screen.resetState();
	}

	/**
	 * A board at that level whose columns hold the given cells, bottom first: a digit is a colour,
	 * s a small bomb and b a big one.
	 */
	private static Board board(int level, String... columns) {
		Board board = new Board(midlet, screen, GameScreen.sounds);
		board.setLevel(level);
		for (int c = 0; c < board.board.length; c++) {
			board.board[c] = new byte[11];
			for (int r = 0; c < columns.length && r < columns[c].length(); r++) {
				char cell = columns[c].charAt(r);
				// A digit becomes its colour, so board(1, "12", "1") puts colours 1 and 2 at the
				// foot of column 0 and 1 at the foot of column 1. Rows and columns past the given
				// strings keep their zero bytes.
				board.board[c][r] = (byte) (cell == 's' ? Board.CELL_SMALL_BOMB : cell == 'b' ? Board.CELL_BIG_BOMB : cell - '0');
			}
		}
		return board;
	}

	/** The board's columns in the form that board() takes, the marked cells as x. */
	private static String[] columns(Board board) {
		String[] columns = new String[board.board.length];
		for (int c = 0; c < columns.length; c++) {
			columns[c] = "";
			for (byte cell : board.board[c]) {
				// Empty cells are dropped wherever they are, so a column reads only as its
				// non-empty cells in order.
				columns[c] += cell == Board.CELL_EMPTY ? "" : cell == Board.CELL_MARKED ? "x" : String.valueOf(cell);
			}
		}
		return columns;
	}

	/**
	 * Pads to the twelve columns that columns() returns.
	 */
	private static String[] twelve(String... columns) {
		String[] all = new String[12];
		for (int c = 0; c < all.length; c++) {
			all[c] = c < columns.length ? columns[c] : "";
		}
		return all;
	}

	@Test
	public void tapRemovesOnlyAGroupOfThreeOrMore() {
		Board board = board(1, "12", "12", "1");
		// Colour 2 sits only at row 1 of columns 0 and 1, a group of two.
		assertFalse("a group of two stays", board.tapCell(0, 1));
		assertFalse("an empty cell does nothing", board.tapCell(0, 5));
		assertArrayEquals(twelve("12", "12", "1"), columns(board));
		assertTrue(board.tapCell(0, 0));
		board.compactRows();
		assertEquals(3, board.getScore());
		// The two colour-2 cells left fall to row 0 and their columns close up into columns 5 and
		// 6.
		assertArrayEquals(twelve("", "", "", "", "", "2", "2"), columns(board));
	}

	@Test
	public void bombsClearTheirSquareClippedAtTheBoardsEdge() {
		Board small = board(1, "s123", "1231", "2312");
		assertTrue(small.tapCell(0, 0));
		// The small bomb at column 0 row 0 clears 2 by 2 = 4 cells, and the big one at column 1
		// clears 4 by 3 = 12. These match squares of 3 and of 5 centred on the bomb and cut at the
		// board's edges.
		assertArrayEquals(twelve("xx23", "xx31", "2312"), columns(small));
		assertEquals(4, small.getScore());
		Board big = board(1, "1231", "b312", "3123", "1231");
		assertTrue(big.tapCell(1, 0));
		assertArrayEquals(twelve("xxx1", "xxx2", "xxx3", "xxx1"), columns(big));
		assertEquals(12, big.getScore());
	}

	@Test
	public void compactRowsClosesColumnsUpAndTowardsTheMiddle() {
		Board board = board(1, "1", "", "2", "", "", "", "", "", "", "3", "", "4");
		board.compactRows();
		// The four non-empty columns keep their order and close up into columns 5 to 8.
		assertArrayEquals(twelve("", "", "", "", "", "1", "2", "3", "4"), columns(board));
	}

	@Test
	public void aGroupOfTenOrMoreEarnsABonusByTheColourCount() {
		Board nine = board(6, "111111111", "2");
		// Level 6 has four colours; nine cells score 9 with no bonus.
		nine.tapCell(0, 0);
		assertEquals(9, nine.getScore());
		Board twelve = board(6, "11111111111", "1");
		twelve.tapCell(0, 0);
		assertEquals(4, twelve.colorCount);
		// Eleven cells in column 0 and one in column 1 make twelve, which score 12 plus a bonus of
		// 36 that the screen also records.
		assertEquals(12 + 36, twelve.getScore());
		assertEquals(36, screen.bonus);
	}

	@Test
	public void tickFillsTheNextRowCellByCellThenPushesTheBoardUp() {
		Board board = board(1, "12", "21", "12", "21", "12", "21", "12", "21", "12", "21", "12", "21");
		for (int i = 1; i <= 12; i++) {
			// Each tick fills one more cell of the next row, left to right.
			board.tick();
			assertTrue(board.getNextRow()[i - 1] != Board.CELL_EMPTY);
		}
		byte[] next = board.getNextRow().clone();
		board.tick();
		for (int c = 0; c < 12; c++) {
			// The 13th tick puts each waiting cell at the foot of its column under the old cells,
			// empties the buffer and takes level 1's rows remaining to 14.
			assertEquals(next[c] + (c % 2 == 0 ? "12" : "21"), columns(board)[c]);
		}
		assertArrayEquals(new byte[12], board.getNextRow());
		assertEquals(14, board.getRowsRemaining());
	}

	@Test
	public void aScrollIntoAFullColumnEndsTheGame() {
		Board board = board(1, "12121212121", "1");
		board.fillRowBuffer();
		board.tick();
		// A scroll into the eleven-cell column 0 sets state 6 and leaves the board unchanged.
		assertEquals(6, screen.state);
		assertArrayEquals(twelve("12121212121", "1"), columns(board));
	}

	@Test
	public void theLevelsEndAddsTheLevelScore() {
		Board board = board(3, "12", "1");
		board.rowsRemaining = 0;
		board.fillRowBuffer();
		board.tick();
		// the rightmost cell is now the third: 300 for it, and 20 % more at level 3
		assertEquals(360, board.getScore());
		assertEquals(GameScreen.STATE_LEVEL_END, screen.state);
		assertEquals(4, screen.levelNumber);
		assertEquals(360, screen.levelScore);
	}

	@Test
	public void levelsStopAtTheLast() {
		Board board = board(20);
		// Level 20 is clamped to MAX_LEVEL, with five colours and a 250 ms delay.
		assertEquals(Board.MAX_LEVEL, board.getLevelNumber());
		assertEquals(5, board.colorCount);
		assertEquals(250, board.getLevelDelay());
	}

	@Test
	public void highScoresKeepTheirOrder() throws Exception {
		HighScores scores = new HighScores("_TEST_ORDER", "L1", 0, 1, 5, true);
		// The default table's last entry is 100, and a score must beat it to qualify.
		assertFalse(scores.qualifies(0, 100));
		assertTrue(scores.qualifies(0, 101));
		scores.insertEntry(0, "", 450);
		scores.insertEntry(0, "L9", 600);
		String[] names = new String[5];
		int[] points = new int[5];
		for (int i = 0; i < 5; i++) {
			names[i] = scores.getName(0, i);
			points[i] = scores.getScore(0, i);
		}
		// An empty name is shown as a space, and the two new entries push out the defaults of 200
		// and 100.
		assertArrayEquals(new String[] {"L9", "L5", " ", "L4", "L3"}, names);
		assertArrayEquals(new int[] {600, 500, 450, 400, 300}, points);
	}

	@Test
	public void highScoresAreReadBackOrRebuiltForAnotherShape() throws Exception {
		HighScores saved = new HighScores("_TEST_KEPT", "L1", 0, 1, 5, true);
		saved.insertEntry(0, "L7", 700);
		saved.save();
		HighScores read = new HighScores("_TEST_KEPT", "L1", 0, 1, 5, true);
		assertEquals("L7", read.getName(0, 0));
		assertEquals(700, read.getScore(0, 0));
		// A table of three entries does not match the saved shape of five, so it starts again from
		// the defaults L3, L2, L1.
		HighScores rebuilt = new HighScores("_TEST_KEPT", "L1", 0, 1, 3, true);
		assertEquals("L3", rebuilt.getName(0, 0));
		assertEquals(300, rebuilt.getScore(0, 0));
		assertEquals("L1", rebuilt.getName(0, 2));
	}

	@Test
	public void settingsStartOnAndKeepEachToggle() {
		// Both are on here; job07 sets them back on if it ran first in this JVM.
		assertTrue(Settings.isSoundEnabled());
		assertTrue(Settings.isVibrationEnabled());
		Settings.setVibrationEnabled(false);
		assertFalse(Settings.isVibrationEnabled());
		assertTrue(Settings.isSoundEnabled());
		Settings.setVibrationEnabled(true);
		assertTrue(Settings.isVibrationEnabled());
	}

	@Test
	public void job11SoundEffectsComeFromTheMidiFilesWhileSoundIsOn() throws Exception {
		for (String effect : new String[] {"drop", "next", "bombbig", "bombsmall", "over"}) {
			// Each effect is a MIDI file of one track.
			assertEquals(1, MidiSystem.getSequence(getClass().getResourceAsStream("/res/" + effect + ".mid")).getTracks().length);
		}
		GameScreen.sounds.startMusic(midlet);
		Player drop = SoundPlayer.player;
		Settings.setSoundEnabled(false);
		Board board = board(1, "111", "b");
		board.tapCell(0, 0);
		board.tapCell(1, 0);
		// With sound off, neither the group nor the bomb changes the player, which stays
		// prefetched.
		assertSame(drop, SoundPlayer.player);
		assertEquals(Player.PREFETCHED, drop.getState());
		Settings.setSoundEnabled(true);
		board = board(1, "111", "b");
		board.tapCell(0, 0);
		assertEquals(Player.STARTED, drop.getState());
		board.tapCell(1, 0);
		// With sound on, the group starts the drop player and the bomb replaces it, closing the
		// drop player.
		assertNotSame(drop, SoundPlayer.player);
		assertEquals(Player.CLOSED, drop.getState());
	}

	@Test
	public void job12TextsComeFromTheLanguageFileByKeyInAnyOrder() {
		// The keys are asked for out of order, and an entry may be an empty string.
		assertEquals("Options pauses the game.", LocaleText.getText(LocaleText.KEY_HELP_LINE_9));
		assertEquals("Back", LocaleText.getText(LocaleText.KEY_BACK));
		assertEquals("around it.", LocaleText.getText(LocaleText.KEY_HELP_LINE_8));
		assertEquals("New Game", LocaleText.getText(LocaleText.KEY_NEW_GAME));
		assertEquals("Level bonus ", LocaleText.getText(LocaleText.KEY_LEVEL_BONUS));
		assertEquals("", LocaleText.getText(LocaleText.KEY_TEXT_34));
		assertEquals("Paused", LocaleText.getText(LocaleText.KEY_PAUSED));
	}
}
