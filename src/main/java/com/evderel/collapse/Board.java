package com.evderel.collapse;

import java.util.Random;

/*
* The board class represents the real model class of the application.
* Every access to the model is made through instances of this class.
* The main game board is represented by a byte array in which every
* byte stands for a single cell in the game. The cell's contents defines
* both its color and its status.
* The cell can contain values greater than zero, which stand for one
* of the possible colors, or it can be empty (defined by a zero value).
* If a group of at least 3 cells of the same color is tapped, these
* cells are marked by changing their values to CELL_MARKED. This is done
* so the cells only get deleted if the marking was done successfully. If
* the group is smaller than 3 cells only the marks are cleared.
*/

public class Board
{
	// Cell values
	public static final byte CELL_SMALL_BOMB = 109;
	/**
	 * Color cells hold 1 to colorCount, at most 8, so the gem values and CELL_MARKED never collide
	 * with a color.
	 */
	public static final byte CELL_BIG_BOMB = 125;
	public static final byte CELL_MARKED = 100;
	public static final byte CELL_EMPTY = 0;
		
	// Score data
	private static final int[] SCORES = {
		100, 200, 300, 400, 500, 600, 700, 800, 900, 1000,
		1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 1900, 2000,
		2100, 2200, 2300, 2400, 2500, 2600, 2700, 2800, 2900, 10000
	};

	
	// Maximum number of gems generated per level
	private static final int[] GEM_LIMITS = {
		5, 5, 5, 5, 5, 15, 15, 15, 15, 15, 20, 20, 20, 20, 20, 20,
		20, 20, 20, 20, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25
	};
	public static final int BONUS_GROUP_SIZE = 8;
	public static final int MAX_LEVEL = 15;
	
	// The matrix which holds the contents of the cells.
	byte[][] board;
	
	// Number of gems generated so far in this level
	int gemsPlaced;
	
	// Number of rows and cols on the board.
	private final static int ROW_COUNT = 12;
	private final static int COLUMN_COUNT = 11;
	
	/**
	 * Scales gem odds in randomCell. At 1, a roll below 10 of 10000 gives CELL_BIG_BOMB and one
	 * below 30 gives CELL_SMALL_BOMB. At level index 4 it is 20, so the cutoffs become 200 and 600.
	 */
	int gemOdds = 1;

	// Current level
	int level;
	
	/**
	 * Once gemsPlaced reaches this, randomCell turns every gem into a color.
	 */
	int gemQuota;

	public static final int MIN_MATCH = 3;

	GameScreen controller;
	AppMIDlet midlet;
	int minGroup = 3;
	/**
	 * One cell per row. Each scroll feeds it into column 0 of that row. fillIndex counts how many
	 * cells are filled so far.
	 */
	byte[] nextRow = new byte[ROW_COUNT];
	/**
	 * Indexed by the 0-based level. It gives the number of scrolls before the level ends.
	 */
	private final static byte[] ROWS_PER_LEVEL = {
		15, 20, 22, 25, 30
		, 20, 25, 30, 32, 35
		, 20, 25, 30, 33, 35
		, 20, 25, 30, 33, 35
		, 20, 25, 30, 40, 50
		, 30, 40, 50, 80, 99
	};						 

	int rowsRemaining;
	int colorCount;
	
	private final static byte[] COLORS_PER_LEVEL = {
		3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7,
		8, 8, 8, 8, 8
	};
	
	int fillIndex = 0;
	private final static byte[] CELLS_PER_ROW = {
		2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 3, 3, 3, 3, 4, 3, 3, 3, 3, 4, 4, 4, 4, 4,
		5, 4, 4, 4, 4, 5
	};
	/**
	 * Keeps randomCell from producing two gems one after another.
	 */
	boolean lastWasGem = false;
	
	// Cells currently marked for removal.
	boolean[][] marked = new boolean[ROW_COUNT][COLUMN_COUNT];
	private Random random = new Random();

	// The current game score
	int score = 0;
	
	SoundPlayer listener;
	
	public Board(AppMIDlet midlet, GameScreen controller, SoundPlayer listener)
	{
		this.midlet = midlet;
		this.controller = controller;
		board = new byte[ROW_COUNT][COLUMN_COUNT];
		
		this.listener = listener;
	}
	
	public void log(String s) {
		System.out.println(s);
	}
	
	/*
	* A cell is tapped, either mark it or delete it.
	*/
	public boolean tapCell(int actualRow, int actualCol)
	{
		if (board[actualRow][actualCol] == CELL_EMPTY)
			return false;
		
		// Gems mark their surroundings regardless of color. The score gains one point per marked
		// cell.
		if (board[actualRow][actualCol] == CELL_SMALL_BOMB)
		{
			// Mark neighbors
			listener.playSmallBomb();
			score += markNeighbors(actualRow, actualCol);
			// Marked cells become CELL_MARKED and stay on the board until compactRow removes them.
			clearMarked(true);
			return true;
		}
		else if (board[actualRow][actualCol] == CELL_BIG_BOMB)
		{
			listener.playBigBomb();
			score += markWideArea(actualRow, actualCol);
			clearMarked(true);
			return true;
		}
		
		// Normal deletion.
		int groupSize = floodCount(actualRow, actualCol);
		// floodFill leaves the group marked. Both branches clear the marks, since floodFill treats
		// any marked cell as already counted.
		if (groupSize >= minGroup)
		{
			listener.playDrop();
			score += groupSize;

			addBonusScore(groupSize);
			clearMarked(true);
			
			return true;
		}
		else
		{
			clearMarked(false);
		}
		return false;
	}
	
	/*
	* No cell can be in the area reserved for the next row, or else
	* it's game over.
	*/
	private void scrollRows() 
	{
		
		// Game over if any row already reaches the last column. This is checked before shifting,
		// so no cell is pushed off the board.
		for (int i = 0; i < ROW_COUNT; i ++)
		{
			if (board[i][COLUMN_COUNT - 1] != CELL_EMPTY)
			{
				listener.playGameOver();
				controller.gameOver();
				return;
			}
		}
		
		for (int row = 0; row < ROW_COUNT; row++)
		{
			byte[] boardRow = board[row];
		
			for (int col = COLUMN_COUNT - 1; col > 0; col--)
			{
				boardRow[col] = boardRow[col - 1];
			}
			
			// Copy the first element from the next row
			boardRow[0] = nextRow[row];
			nextRow[row] = CELL_EMPTY;
			fillIndex = 0;
		}
		
		// rowsRemaining drops by one per scroll. At zero the level-end score is added and
		// startLevel is called.
		if (rowsRemaining <= 0)
		{
			// Increment level.
			int levelScore = calcLevelScore();
			score += levelScore;
			
			controller.startLevel(getLevelNumber(), levelScore);
			listener.playNextLevel();
		}
		else
		{
			rowsRemaining--;
		}
		
	}
	
	private int markWideArea(int row, int column)
	{
		int markCount = 0;
		// Marks the 5x5 square around the tap, clipped at the edges. Only the tapped cell is
		// tested, so empty cells in the square are counted too. A corner tap marks 3x3 = 9.
		for (int r = row - 2; r <= row + 2; r++) {
			if (r >= 0 && r < ROW_COUNT) {
				for (int c = column - 2; c <= column + 2; c++) {	
					if (c >= 0 && c < COLUMN_COUNT) {
						if (board[row][column] != CELL_EMPTY && ! marked[r][c])
						{
							marked[r][c] = true;
							markCount++;
						}
					}
				}
			}
		}
		
		return markCount;
	}

	/*
	* Returns the number of cells marked.
	*/
	private int markNeighbors(int row, int column) 
	{
		int markCount = 0;
		// A 3x3 square, clipped at the edges: 9 cells in the middle, 4 in a corner.
		for (int r = row - 1; r <= row + 1; r++) {
			if (r >= 0 && r < ROW_COUNT) {
				for (int c = column - 1; c <= column + 1; c++) {	
					if (c >= 0 && c < COLUMN_COUNT) {
						if (board[row][column] != CELL_EMPTY && ! marked[r][c])
						{
							marked[r][c] = true;
							markCount++;
						}
					}
				}
			}
		}
		
		return markCount;
		
	}

	/*
	* Adds a bonus to the current score. If the group has at least
	* 10 cells then a bonus is added.
	*/
	void addBonusScore(int groupSize) 
	{
		// Only groups of 10 or more earn a bonus. Example: 12 cells with 4 colors gives 12 * 3 / 2
		// * 2 = 36. With 3 colors the last factor is 1.
		int matches = groupSize / 10;
		if (matches > 0)
		{
			int bonus = groupSize * (2 + matches) / 2 * (colorCount - 2);
			
			this.score += bonus;
			controller.addScore(bonus);
		}
	}

	/*
	* Compute the score for completing the level. The rightmost
	* occupied column of the board determines the base score, which
	* is then scaled by the level.
	*/
	int calcLevelScore() 
	{
		int offset = -1;
		
		for (int row = 0; row < ROW_COUNT; row++)
		{
			byte[] cols = board[row];
			for (int col = 0; col < COLUMN_COUNT; col++)
			{
				// offset ends as the rightmost occupied column over all rows. At least one
				// occupied cell is expected, or offset stays -1.
				if (col >= offset && cols[col] != CELL_EMPTY)
				{
					offset = col;
				}
			}
			
		}
		
		// Example: rightmost column 4 at level index 2 gives 500 * 12 / 10 = 600.
		return SCORES[offset] * (level + 10) / 10;
		
	}

	/*
	* Compacts the rows in the grid so that there aren't any gaps between
	* cells.
	*/
	public void compactRows()
	{
		// Compact every row, then move the non-empty rows towards the
		// middle of the board.
		int middle = ROW_COUNT / 2;
		for (int row = 0; row < ROW_COUNT; row++)
		{
			compactRow(board[row]);
		}
		
		// An empty column 0 means the whole row is empty, because compactRow packs cells to the
		// left. Rows 0 to 6 slide down toward row 6, and rows 7 to 11 slide up toward row 7.
		int source = middle;
		int target = middle;
		for (; source >= 0; source--)
		{
			if (board[source][0] == CELL_EMPTY)
			{
				continue;
			}
			
			board[target--] = board[source];
		}
		
		// Slots left behind get fresh arrays, so no row array ends up at two indices.
		for (; target > source; target--)
		{
			board[target] = new byte[COLUMN_COUNT];
		}		
		
		source = middle + 1;
		target = source;
		for (; source < ROW_COUNT; source++)
		{
			if (board[source][0] == CELL_EMPTY)
			{
				continue;
			}
			
			board[target++] = board[source];
		}
		
		for (; target < source; target++)
		{
			board[target] = new byte[COLUMN_COUNT];
		}
	}

	/*
	* Flags the marked cells for removal. If the given parameter
	* value is false, instead of flagging the cells, only the marked status
	* of the cells is cleared.
	*/
	public void clearMarked(boolean remove)
	{
		for (int row = 0; row < ROW_COUNT; row++)
		{
			for (int col = 0; col < COLUMN_COUNT; col++)
			{
				if (marked[row][col])
				{
					if (remove && board[row][col] != CELL_EMPTY)
					{						
						board[row][col] = CELL_MARKED;						
					}
					marked[row][col] = false;
				}
			}
		}
		
	}

	void compactRow(byte[] row) 
	{
		
		// Iterate through the cells from left to right and move all
		// non-empty cells to the left side.
		int cellIndex = 0;
		int nextCell = 0;
		
		while (nextCell < COLUMN_COUNT) 
		{
			
			// Rows are kept packed from column 0, so the first empty cell ends the row. Example:
			// 1, MARKED, 2, EMPTY becomes 1, 2, EMPTY.
			if (row[nextCell] == CELL_EMPTY)
				break;
			
			if (row[nextCell] == CELL_MARKED)
			{
				nextCell++;
				continue;
			}
			
			row[cellIndex] = row[nextCell];
			nextCell ++;
			cellIndex ++;
		}
		
		// Clears the tail left free by the removed cells.
		for (; cellIndex < nextCell; cellIndex++) 
		{
			row[cellIndex] = CELL_EMPTY;
		}
		
	}

	/*
	* Recursively use the floodFill method to find the actual size of
	* the selection.
	*/
	private int floodCount(int row, int column)
	{
		return floodFill(row, column, board[row][column]);
	}

	/*
	* Mark the contiguous cells of the current board with the
	* given value, returning the actual number marked. Cells that are
	* already marked or hold another value are not counted. This method
	* is used to obtain the size of the current selection (the one unit
	* will be the seed).
	*/
	private int floodFill(int thisRow, int thisCol, byte targetValue) 
	{		
		
		// Recursion spreads in four directions, at most one frame per board cell (132).
		if (marked[thisRow][thisCol] || board[thisRow][thisCol] != targetValue)
			return 0; // The value has been handled, or does not match.
		
		// Mark the cell as marked because we counted it, otherwise someone else might
		// try to consider an already counted cell.
		marked[thisRow][thisCol] = true;
		int count = 1;

		// We have a match. Try to fill in one of the neighboring blocks.
		if (thisRow - 1 >= 0) // Left side of array not hit yet
		{
			count += floodFill(thisRow - 1, thisCol, targetValue);
		}
		
		if (thisRow + 1 < ROW_COUNT) // Right side not hit
		{
			count += floodFill(thisRow + 1, thisCol, targetValue);
		}
		
		if (thisCol - 1 >= 0) // Top side not hit
		{
			count += floodFill(thisRow, thisCol - 1, targetValue);
		}
		
		if (thisCol + 1 < COLUMN_COUNT) // Bottom side not hit
		{
			count += floodFill(thisRow, thisCol + 1, targetValue);
		}
		
		return count;
		
	}

	/**
	 * Fills every remaining cell of nextRow at once, so the next tick scrolls.
	 */
	public void fillRowBuffer()
	{
		for (; fillIndex < ROW_COUNT; fillIndex++)
		{
			nextRow[fillIndex] = randomCell();
		}
	}
	// Return the internal 2D cell array.
	
	public byte[][] getBoard()
	{
		return board;
	}

	public int getLevelDelay()
	{
		return LEVEL_DELAYS[level];
	}
	
	public int getLevelNumber()
	{
		return level + 1;
	}

	public byte[] getNextRow() {
		return nextRow;
	}

	public int getRowsRemaining() {
		return rowsRemaining;
	}
	
	private final static int[] LEVEL_DELAYS = {
		500, 450, 400, 350, 300
		, 450, 400, 350, 300
		, 450, 350, 300
		, 400, 350, 250
		, 200, 300, 300, 200, 150
		, 200, 200, 100, 100, 100
		, 200, 200, 100, 100, 100
	};

	private byte randomCell()
	{
		byte result;
		int nextInt = Math.abs(random.nextInt());
		int randomNumber = nextInt % 10000;
				
		if (randomNumber < 10 * gemOdds && ! lastWasGem)
		{
			result = CELL_BIG_BOMB;
			gemsPlaced++;
			lastWasGem = true;
		}
		else if (randomNumber < 30 * gemOdds && ! lastWasGem)
		{
			result = CELL_SMALL_BOMB;
			gemsPlaced++;
			lastWasGem = true;
		}
		else
		{
			// A color in 1 to colorCount.
			result = (byte)(1 + nextInt % colorCount);
			lastWasGem = false;
		}
		
		
		// This runs after counting, so the gem that reaches the quota is itself turned into a
		// color.
		if (gemsPlaced >= gemQuota)
		{
			result = (byte)(1 + nextInt % colorCount);
			lastWasGem = false;
		}
		
		return result;		
		
	}
	
	public int getScore() {
		return score;
	}

	public void setLevel(int level) {
		// The argument is 1-based. It is stored 0-based and capped at MAX_LEVEL - 1 = 14. Example:
		// level 1 starts with 2 cells per row, 3 colors and 15 scrolls.
		this.level = level - 1;
		if (this.level >= MAX_LEVEL)
			this.level = MAX_LEVEL - 1;
		this.rowsRemaining = ROWS_PER_LEVEL[this.level];
		this.colorCount = COLORS_PER_LEVEL[this.level];
		this.fillIndex = 0;
		this.gemQuota = GEM_LIMITS[this.level];
		this.gemsPlaced = 0;
		
		for (int i = 0; i < ROW_COUNT; i++) {
			byte[] row = board[i];
			
			for (int j = 0; j < CELLS_PER_ROW[this.level]; j++) {
				row[j] = randomCell();
			}
			
			for (int j = CELLS_PER_ROW[this.level]; j < COLUMN_COUNT; j++) {
				row[j] = CELL_EMPTY;
			}
						
			nextRow[i] = CELL_EMPTY;
		}
		
		// Set gem odds
		switch (this.level) {
		// Levels 0 to 3 keep the current odds.
		case 0:
		case 1:
		case 2:
		case 3:
			break;
		case 4:
		case 5:
		case 6:
			this.gemOdds = this.level * 5;
			break;
		case 7:
		case 8:
		case 9:
			this.gemOdds = this.level * 7;
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			this.gemOdds = this.level * 8;
			break;
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
			this.gemOdds = this.level * 9;
			break;
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			this.gemOdds = this.level * 10;
			break;
		default:
			this.gemOdds = this.level * 15;
			break;
		}
		
	}

	public void tick()
	{
		// A scroll happens every 13th tick. Twelve ticks fill nextRow, and the next one scrolls.
		if (fillIndex >= ROW_COUNT)
		{
			scrollRows();
		}
		else
		{
			nextRow[fillIndex] = randomCell();			
			fillIndex++;
		}		
	}
}
