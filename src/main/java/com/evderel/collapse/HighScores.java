package com.evderel.collapse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
* This class represents a high score storage kept in a record store.
* Each row of the table holds a ranked list of entries. When a new
* entry needs to be inserted, lower entries are moved down and the
* last entry gets discarded.
*/
public class HighScores 
{
	
	/**
	 * Static, so every instance shares and overwrites the same table.
	 */
	private static String[][] names;
	private static int[][] scores;
	private int rows;
	private int columns;
	private boolean ascending;
	private String recordStoreName;
		
	/**
	* Creates a new high score representation.
	*/
	public HighScores(String recordStoreName, String appName, int appVersion, int rows, int columns, boolean ascending)
	throws Exception
	{
		this.recordStoreName = recordStoreName;
		// Set first, since serialize writes them into the record's header.
		this.rows = rows;
		this.columns = columns;
		this.ascending = ascending;
		
		RecordStore prefs = null;
		byte[] persistentData = null;
		
		// Set when the record store had to be recreated.
		boolean rebuildRms = false;
		// A store that cannot be opened is deleted and recreated with default entries.
		try {
			prefs = RecordStore.openRecordStore(this.recordStoreName, true);
		} catch (Exception e) {
			RecordStore.deleteRecordStore(this.recordStoreName);
			prefs = RecordStore.openRecordStore(this.recordStoreName, true);
			rebuildRms = true;
		}
		
		// Record 1 holds the rows byte, the columns byte and the ascending flag, then a UTF name
		// and an int score for each cell, row by row. Any shape mismatch discards the store.
		if (prefs.getNumRecords() != 0) {
			byte[] storeData = prefs.getRecord(1);
			DataInputStream dataIn =
				new DataInputStream(new ByteArrayInputStream(storeData));
			byte storedRows = dataIn.readByte();
			byte storedColumns = dataIn.readByte();
			boolean isAscending = dataIn.readBoolean();
			
			if (storedRows == rows && storedColumns == columns
					&& ascending == isAscending) {
				
				names = new String[rows][];
				scores = new int[rows][];
				for (int i = 0; i < rows; i++) {
					names[i] = new String[columns];
					scores[i] = new int[columns];
					for (int j = 0; j < columns; j++) {
						names[i][j] = dataIn.readUTF();
						scores[i][j] = dataIn.readInt();
					}
				}
				dataIn.close();
				dataIn = null;
			} else {
				dataIn.close();
				dataIn = null;
				
				prefs.closeRecordStore();
				
				// Delete record store and create it again
				RecordStore.deleteRecordStore(this.recordStoreName);
				prefs = RecordStore.openRecordStore(this.recordStoreName, true);
				
				rebuildRms = true;
			}
		}
		
		if (prefs.getNumRecords() == 0 || rebuildRms) {
			names = new String[rows][];
			scores = new int[rows][];
			for (int i = 0; i < rows; i++) {
				names[i] = new String[columns];
				scores[i] = new int[columns];
				for (int j = 0; j < columns; j++) {
					// Defaults count down. With 5 columns: L5 500, L4 400, down to L1 100.
					names[i][j] = "L" + (columns - j);
					scores[i][j] = 100 * (columns - j);
				}
			}
			
			persistentData = serialize();
			prefs.addRecord(persistentData, 0, persistentData.length);
		}
		
		prefs.closeRecordStore();
		
	}	
	
	/**
	* Serializes the contents of this object into a byte array.
	*/
	private byte[] serialize() throws Exception
	{
		ByteArrayOutputStream storeBuffer = null;
		try
		{
			storeBuffer = new ByteArrayOutputStream();
			
			DataOutputStream dataOut = new DataOutputStream(storeBuffer);
			dataOut.writeByte(rows);
			dataOut.writeByte(columns);
			dataOut.writeBoolean(ascending);
			for (int i = 0; i < rows; i++)
			{
				for (int j = 0; j < columns; j++)
				{
					dataOut.writeUTF(names[i][j]);
					dataOut.writeInt(scores[i][j]);
				}
			}
			
			return storeBuffer.toByteArray();
		}
		finally
		{
			if (storeBuffer != null)
			{
				storeBuffer.close();
				storeBuffer = null;
			}
		}
	}

	// @return The number of rows for this score table
	public int getRows() 
	{		
		return rows;
	}

	
	// @return The number of columns for this score table.
	public int getColumns() 
	{		
		return columns;
	}

	// @return The name of the entry at the given row/column.
	public String getName(int row, int col)
	{
		return names[row][col];
	}

	// @return The score of the entry at the given row/column.
	public int getScore(int row, int col) 
	{
		return scores[row][col];
	}

	/*
	* Inserts a new entry for the given row at the position given by its
	* score, shifting the following entries down. The method does not
	* automatically write the data to the recordstore, so the save method
	* must also be called.
	*/
	public void insertEntry(int row, String name, int score)
	{
		// Empty or null names are stored as a single space.
		if (name == null || name.equals("")) {
			name = " ";
		}
		
		// Search for position according to score
		int i = columns - 1;
		if (ascending) {
			for (; i >= 0; i--) {
				if (score > scores[row][i]) {
					continue;
				}
				break;
			}
		} else {
			for (; i >= 0; i--) {
				if (score < scores[row][i]) {
					continue;
				}
				break;
			}
		}
		
		i++;
		
		for (int j = columns - 2; j >= i; j--)
		{
			names[row][j + 1] = names[row][j];
			scores[row][j + 1] = scores[row][j];
		}
	
		// Put the new entry.
		if (i < columns) {
			names[row][i] = name;
			scores[row][i] = score;
		}
	}

	/*
	* Should be called to check if the given score entry must be inserted into
	* the table. This is done by testing if the score is better than the last
	* entry's score.
	*/
	public boolean qualifies(int row, int score) 
	{
		
		// Compares only with the last entry. Call this before insertEntry.
		int last = scores[row][columns - 1];
		if (ascending)
		{
			return score > last;
		}
		else
		{
			return score < last;
		}
	}

	/*
	* Sets a new name and a new score to the given column at the
	* given row.
	*/
	public void setEntry(int row, int column, String name, int score)
	{
		names[row][column] = name;
		scores[row][column] = score;
	}

	/*
	* Saves this object to its default storage.
	*/
	public void save() throws Exception
	{
		RecordStore prefs = RecordStore.openRecordStore(recordStoreName, true);
		byte[] persistentData = serialize();
		// Overwrites record 1, which is created in the constructor.
		prefs.setRecord(1, persistentData, 0, persistentData.length);
		prefs.closeRecordStore();
	}
}
