/*
 * Parses /bin/gameData.bin into static tables in one forward pass. load opens the stream, reads
 * past a section table, then calls eight readers in a fixed order, and each reader fills its own
 * arrays. No reader seeks, so each starts where the previous one stopped, and calling them in
 * another order misaligns every later block. The readers share three helpers for counted short
 * lists, doubled pair lists and zero-ended lists. Any reader error is rethrown to load, which
 * prints it and closes the stream, leaving tables not yet reached unassigned (null on a first
 * load).
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public final class GameData
{
  /**
   * Three strings per first-section record, indexed like firstRecordStats.
   */
  public static String[][] stageTexts;
  public static short[][] firstRecordStats;
  /**
   * One zero-ended short list per first-section record.
   */
  public static short[][] animShapes;
  public static String[][] secondRecordTexts;
  public static short[][] secondRecordStats;
  public static short[][] secondRecordSequences;
  public static String[][] thirdRecordTexts;
  public static short[][] skillStats;
  public static short[][] thirdRecordSequences;
  public static short[][] fourthRecordValues;
  public static short[][] fourthRecordPairs;
  /**
   * Indexed by fifth-section record, then a row number below primaryNameCount, then four shorts.
   */
  public static short[][][] stageTiles;
  public static short[][] sixthRecordStats;
  public static short[][] sixthRecordFirstLists;
  public static short[][] sixthRecordSecondLists;
  public static short[][] sixthRecordThirdLists;
  /**
   * Kept after readNameTables so that readFifthRecords can size the rows of stageTiles.
   */
  private static int primaryNameCount;
  private static String[] primaryNames;
  private static String[] secondaryNames;
  private static int tertiaryNameCount;
  private static String[] tertiaryNames;
  private static int namedEntryCount;
  private static String[] namedEntryNames;
  /**
   * Four shorts per named entry, parallel to namedEntryNames.
   */
  private static short[][] namedEntryValues;
  private static short[][] firstRecordLists;
  private static short[][] firstRecordPairs;
  private static short[][] secondRecordLists;
  private static short[][] thirdRecordPairs;
  private static String[][] fourthRecordTexts;
  private static String[][] fifthRecordTexts;
  private static short[][] fifthRecordStats;
  private static short[][] fifthRecordExtras;
  public static short[][] fifthRecordPairs;
  public static short[][] fifthRecordLists;
  private static String[][] sixthRecordTexts;
  private static String[][] seventhRecordTexts;
  private static short[][] seventhRecordStats;
  private static short[][] seventhRecordLists;
  private static short[][] seventhRecordSequences;
  
	public static void load()
	{
		DataInputStream in = null;
		try
		{
			in = new DataInputStream(RandomUtil.openStream("/bin/gameData.bin"));
			
			// section table, read but not used
			int[] sectionTable = new int[in.readByte() + 1];
			// The count byte plus one gives the number of ints, so a byte of 7 reads 8 ints (32
			// bytes).
			for (int i = 0; i < sectionTable.length; i++) {
				sectionTable[i] = in.readInt();
			}
			// readNameTables must run before readFifthRecords, which sizes stageTiles from
			// primaryNameCount.
			readNameTables(in);
			readFirstRecords(in);
			readSecondRecords(in);
			readThirdRecords(in);
			readFourthRecords(in);
			readFifthRecords(in);
			readSixthRecords(in);
			readSeventhRecords(in);
			
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				// If the stream never opened, in is null here, and the inner catch absorbs the
				// resulting exception.
				in.close();
			}
			catch (Exception closing)
			{
			}
		}
	}
	
	private static void readNameTables(DataInputStream in)
	{
		try
		{
			// One leading byte is consumed and discarded before the name counts.
			in.readByte();
			
			// Each count is a signed byte. A negative count makes the array allocation throw, and
			// the error is rethrown to load.
			primaryNames = new String[primaryNameCount = in.readByte()];
			for (int i = 0; i < primaryNameCount; i++) {
				primaryNames[i] = in.readUTF();
			}
			secondaryNames = new String[in.readByte()];
			for (int i = 0; i < secondaryNames.length; i++) {
				secondaryNames[i] = in.readUTF();
			}
			tertiaryNames = new String[tertiaryNameCount = in.readByte()];
			for (int i = 0; i < tertiaryNameCount; i++) {
				tertiaryNames[i] = in.readUTF();
			}
			namedEntryNames = new String[namedEntryCount = in.readByte()];
			
			// Each named entry is a UTF name followed by exactly four shorts, read interleaved
			// record by record.
			namedEntryValues = new short[namedEntryCount][4];
			for (int i = 0; i < namedEntryCount; i++)
			{
				namedEntryNames[i] = in.readUTF();
				namedEntryValues[i][0] = in.readShort();
				namedEntryValues[i][1] = in.readShort();
				namedEntryValues[i][2] = in.readShort();
				namedEntryValues[i][3] = in.readShort();
			}
		}
		catch (Throwable t)
		{
			// rethrow lets a checked IOException leave without a throws clause, and load catches
			// it.
			throw rethrow(t);
		}
	}
	
	// Reads a counted list of shorts into an array one element longer, the last element left zero.
	private static short[] readZeroTerminatedShorts(DataInputStream in) throws IOException
	{
		// A count of 3 reads three shorts into a four-slot array, giving a, b, c, 0.
		short[] values = new short[in.readByte() + 1];
		for (int i = 0; i < values.length - 1; i++) {
			values[i] = in.readShort();
		}
		values[values.length - 1] = 0;
		return values;
	}
	
	private static void readFirstRecords(DataInputStream in)
	{
		try
		{
			int count = in.readByte();
			// the count is stored as an unsigned byte here
			if (count < 0) {
				// Folds bytes -128 to -1 into 128 to 255, so -56 becomes 200. The other sections
				// keep the signed byte and top out at 127 records.
				count += 256;
			}
			// Stats and text rows are allocated here at fixed widths, while the three list rows
			// are created per record by the helpers.
			stageTexts = new String[count][3];
			firstRecordStats = new short[count][12];
			firstRecordLists = new short[count][];
			firstRecordPairs = new short[count][];
			animShapes = new short[count][];
			for (int i = 0; i < count; i++)
			{
				// The per-record layout is three UTF strings, twelve shorts, a counted list, a
				// zero-ended list, then pairs. The reads must follow exactly that order.
				stageTexts[i][0] = in.readUTF();
				stageTexts[i][1] = in.readUTF();
				stageTexts[i][2] = in.readUTF();
				firstRecordStats[i][0] = in.readShort();
				firstRecordStats[i][1] = in.readShort();
				firstRecordStats[i][2] = in.readShort();
				firstRecordStats[i][3] = in.readShort();
				firstRecordStats[i][4] = in.readShort();
				firstRecordStats[i][5] = in.readShort();
				firstRecordStats[i][6] = in.readShort();
				firstRecordStats[i][7] = in.readShort();
				firstRecordStats[i][8] = in.readShort();
				firstRecordStats[i][9] = in.readShort();
				firstRecordStats[i][10] = in.readShort();
				firstRecordStats[i][11] = in.readShort();
				firstRecordLists[i] = readShortList(in);
				animShapes[i] = readZeroTerminatedShorts(in);
				firstRecordPairs[i] = readShortPairs(in);
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}
	
	private static short[] readShortPairs(DataInputStream in) throws IOException
	{
		// The byte counts pairs, and the shift doubles it, so a byte of 3 reads six shorts stored
		// flat as a0, b0, a1, b1, a2, b2.
		int length = in.readByte() << 1;
		short[] values = new short[length];
		for (int i = 0; i < length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}
	
	private static void readSecondRecords(DataInputStream in)
	{
		try
		{
			// This count is signed, so this section has no record count of 128 or more.
			byte count = in.readByte();
			secondRecordTexts = new String[count][3];
			secondRecordStats = new short[count][9];
			secondRecordLists = new short[count][];
			secondRecordSequences = new short[count][];
			for (int i = 0; i < count; i++)
			{
				// The layout is three strings, nine shorts, a counted list, then a zero-ended
				// list, with no pair list.
				secondRecordTexts[i][0] = in.readUTF();
				secondRecordTexts[i][1] = in.readUTF();
				secondRecordTexts[i][2] = in.readUTF();
				secondRecordStats[i][0] = in.readShort();
				secondRecordStats[i][1] = in.readShort();
				secondRecordStats[i][2] = in.readShort();
				secondRecordStats[i][3] = in.readShort();
				secondRecordStats[i][4] = in.readShort();
				secondRecordStats[i][5] = in.readShort();
				secondRecordStats[i][6] = in.readShort();
				secondRecordStats[i][7] = in.readShort();
				secondRecordStats[i][8] = in.readShort();
				secondRecordLists[i] = readShortList(in);
				secondRecordSequences[i] = readZeroTerminatedShorts(in);
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}
	
	private static short[] readShortList(DataInputStream in) throws IOException
	{
		// The count is followed by that many shorts, with no terminator, and a count of 0 gives an
		// empty array.
		byte length = in.readByte();
		short[] values = new short[length];
		for (int i = 0; i < length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}
	
	private static void readThirdRecords(DataInputStream in)
	{
		try
		{
			byte count = in.readByte();
			thirdRecordTexts = new String[count][3];
			skillStats = new short[count][8];
			thirdRecordSequences = new short[count][];
			thirdRecordPairs = new short[count][];
			for (int i = 0; i < count; i++)
			{
				// The layout is three strings, eight shorts, a zero-ended list, then pairs, with
				// no plain counted list.
				thirdRecordTexts[i][0] = in.readUTF();
				thirdRecordTexts[i][1] = in.readUTF();
				thirdRecordTexts[i][2] = in.readUTF();
				skillStats[i][0] = in.readShort();
				skillStats[i][1] = in.readShort();
				skillStats[i][2] = in.readShort();
				skillStats[i][3] = in.readShort();
				skillStats[i][4] = in.readShort();
				skillStats[i][5] = in.readShort();
				skillStats[i][6] = in.readShort();
				skillStats[i][7] = in.readShort();
				thirdRecordSequences[i] = readZeroTerminatedShorts(in);
				thirdRecordPairs[i] = readShortPairs(in);
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}
	
	private static void readFourthRecords(DataInputStream in)
	{
		try
		{
			byte count = in.readByte();
			fourthRecordTexts = new String[count][2];
			// These eight-wide rows are replaced below by arrays sized from the stream, so a row's
			// real length comes from the file.
			fourthRecordValues = new short[count][8];
			fourthRecordPairs = new short[count][];
			for (int i = 0; i < count; i++)
			{
				// Only the first text slot is read, and the second stays null.
				fourthRecordTexts[i][0] = in.readUTF();
				
				// Counts in this section are read as shorts rather than the single bytes the
				// helpers use.
				short valueCount = in.readShort();
				fourthRecordValues[i] = new short[valueCount];
				for (int j = 0; j < valueCount; j++) {
					fourthRecordValues[i][j] = in.readShort();
				}
				// The pair count is doubled as in readShortPairs, but it is read as a short.
				int pairLength = in.readShort() << 1;
				fourthRecordPairs[i] = new short[pairLength];
				for (int j = 0; j < pairLength; j++) {
					fourthRecordPairs[i][j] = in.readShort();
				}
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}
	
	private static void readFifthRecords(DataInputStream in)
	{
		try
		{
			byte count = in.readByte();
			fifthRecordTexts = new String[count][2];
			fifthRecordStats = new short[count][15];
			// one row of four values per primary name
			stageTiles = new short[count][primaryNameCount][4];
			fifthRecordExtras = new short[count][5];
			fifthRecordPairs = new short[count][];
			fifthRecordLists = new short[count][];
			for (int i = 0; i < count; i++)
			{
				fifthRecordTexts[i][0] = in.readUTF();
				fifthRecordTexts[i][1] = in.readUTF();
				fifthRecordStats[i][0] = in.readShort();
				fifthRecordStats[i][1] = in.readShort();
				fifthRecordStats[i][2] = in.readShort();
				fifthRecordStats[i][3] = in.readShort();
				fifthRecordStats[i][4] = in.readShort();
				fifthRecordStats[i][5] = in.readShort();
				fifthRecordStats[i][6] = in.readShort();
				fifthRecordStats[i][7] = in.readShort();
				fifthRecordStats[i][8] = in.readShort();
				fifthRecordStats[i][9] = in.readShort();
				fifthRecordStats[i][10] = in.readShort();
				fifthRecordStats[i][11] = in.readShort();
				fifthRecordStats[i][12] = in.readShort();
				fifthRecordStats[i][13] = in.readShort();
				fifthRecordStats[i][14] = in.readShort();
				// rowCount comes from the file. A value above primaryNameCount makes the row store
				// throw, and rows past rowCount stay zero.
				short rowCount = in.readShort();
				for (int j = 0; j < rowCount; j++)
				{
					stageTiles[i][j][0] = in.readShort();
					stageTiles[i][j][1] = in.readShort();
					stageTiles[i][j][2] = in.readShort();
					stageTiles[i][j][3] = in.readShort();
				}
				// Five extra shorts follow the tile rows, and then come the pairs and a counted
				// list.
				fifthRecordExtras[i][0] = in.readShort();
				fifthRecordExtras[i][1] = in.readShort();
				fifthRecordExtras[i][2] = in.readShort();
				fifthRecordExtras[i][3] = in.readShort();
				fifthRecordExtras[i][4] = in.readShort();
				int pairLength = in.readShort() << 1;
				fifthRecordPairs[i] = new short[pairLength];
				for (int j = 0; j < pairLength; j++) {
					fifthRecordPairs[i][j] = in.readShort();
				}
				fifthRecordLists[i] = readShortList(in);
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}
	
	private static void readSixthRecords(DataInputStream in)
	{
		try
		{
			byte count = in.readByte();
			sixthRecordTexts = new String[count][2];
			sixthRecordStats = new short[count][2];
			
			sixthRecordFirstLists = new short[count][];
			sixthRecordSecondLists = new short[count][];
			sixthRecordThirdLists = new short[count][];
			for (int i = 0; i < count; i++)
			{
				sixthRecordTexts[i][0] = in.readUTF();
				sixthRecordTexts[i][1] = in.readUTF();
				sixthRecordStats[i][0] = in.readShort();
				sixthRecordStats[i][1] = in.readShort();
				
				// Three short-counted lists follow in fixed order, each reusing length for its
				// count.
				short length = in.readShort();
				sixthRecordFirstLists[i] = new short[length];
				for (int j = 0; j < length; j++) {
					sixthRecordFirstLists[i][j] = in.readShort();
				}
				length = in.readShort();
				sixthRecordSecondLists[i] = new short[length];
				for (int j = 0; j < length; j++) {
					sixthRecordSecondLists[i][j] = in.readShort();
				}
				length = in.readShort();
				sixthRecordThirdLists[i] = new short[length];
				for (int j = 0; j < length; j++) {
					sixthRecordThirdLists[i][j] = in.readShort();
				}
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}
	
	private static void readSeventhRecords(DataInputStream in)
	{
		try
		{
			byte count = in.readByte();
			seventhRecordTexts = new String[count][2];
			seventhRecordStats = new short[count][16];
			
			seventhRecordLists = new short[count][];
			seventhRecordSequences = new short[count][];
			for (int i = 0; i < count; i++)
			{
				// The layout is two strings, sixteen shorts, a counted list, then a zero-ended
				// list.
				seventhRecordTexts[i][0] = in.readUTF();
				seventhRecordTexts[i][1] = in.readUTF();
				seventhRecordStats[i][0] = in.readShort();
				seventhRecordStats[i][1] = in.readShort();
				seventhRecordStats[i][2] = in.readShort();
				seventhRecordStats[i][3] = in.readShort();
				seventhRecordStats[i][4] = in.readShort();
				seventhRecordStats[i][5] = in.readShort();
				seventhRecordStats[i][6] = in.readShort();
				seventhRecordStats[i][7] = in.readShort();
				seventhRecordStats[i][8] = in.readShort();
				seventhRecordStats[i][9] = in.readShort();
				seventhRecordStats[i][10] = in.readShort();
				seventhRecordStats[i][11] = in.readShort();
				seventhRecordStats[i][12] = in.readShort();
				seventhRecordStats[i][13] = in.readShort();
				seventhRecordStats[i][14] = in.readShort();
				seventhRecordStats[i][15] = in.readShort();
				seventhRecordLists[i] = readShortList(in);
				seventhRecordSequences[i] = readZeroTerminatedShorts(in);
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}
	
	// Rethrows any throwable without declaring checked exceptions.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at each call, so the unchecked cast lets the original
		// throwable, checked or not, propagate unchanged. The return type only lets callers write
		// throw rethrow(t).
		throw (T) thrown;
	}
}
