/*
 * Keeps the game's persistent state in named record stores through RecordStores: stage and stage
 * level, per-cell land owner and land level arrays, elf positions, characters and a five-entry
 * high-score table. The constructor loads the stage, the high scores and both land arrays,
 * creating each missing store with defaults. This lets saveStage, saveStageLevel, saveLandOwner
 * and saveLandLevel overwrite fixed record IDs in place. Records are read by 1-based ID in the
 * order they were first appended, and the score is static, so every instance shares it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveData {
	public byte[] landOwnerData;
	public byte[] landLevelData;
	private byte stage;
	public byte stageLevel;
	private static int score;
	public static final byte[] widthsA = { 8, 7, 6, 7, 6, 6, 7, 7, 5, 6, 7, 6,
		11, 7, 6, 7, 6, 7, 6, 7, 7, 7, 8, 6, 7, 7, 7, 7, 6, 6, 6, 6, 6,
		7, 4, 4, 7, 4, 8, 8, 6, 6, 6, 6, 5, 6, 7, 7, 8, 6, 7, 7, 4, 6,
		6, 7, 7, 6, 6, 6, 6, 6, 4 };
	public static final byte[] widthsB = { 6, 6, 6, 6, 6, 6, 6, 6, 4, 5, 6, 5, 8,
		6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 5, 3 };
	public static final byte[] widthsC = { 7, 6, 5, 6, 5, 5, 6, 6, 4, 5, 6, 5, 10,
		6, 6, 6, 5, 6, 5, 6, 6, 6, 7, 5, 6, 6, 6, 6, 5, 5, 5, 5, 5, 6, 3,
		3, 6, 3, 7, 6, 6, 5, 5, 5, 4, 5, 6, 6, 7, 5, 6, 5, 3, 5, 5, 6, 5,
		5, 5, 5, 5, 5, 3, 2, 3, 3, 2, 3, 3, 4, 2, 2, 5, 5, 3 };
	public static final byte[] widthsD = { 7, 7, 7, 7, 7, 7, 7, 7, 5, 6, 7, 6, 9,
		7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 7, 7, 7, 4, 7, 7, 7, 7, 7, 7, 7, 7,
		7, 7, 5, 4 };
	public static final byte[] widthsE = { 4, 4, 4, 4, 4, 4, 4, 4, 3, 4, 4, 4, 5, 4,
		4, 4, 4, 4, 4, 5, 4, 4, 5, 4, 4, 4, 4, 4, 4, 4, 4, 3, 4, 4, 1, 2,
		4, 1, 5, 4, 4, 4, 4, 4, 4, 3, 4, 4, 5, 4, 4, 4, 2, 4, 4, 4, 4, 4,
		4, 4, 4, 4, 3, 2, 2, 2, 2, 3, 3, 4, 2, 2, 5, 8, 4, 2 };
	public static final char[] upperChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ "
			.toCharArray();
	public static final char[] alphaNumChars = new String("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890 ").toCharArray();
	public static final char[] fullChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890`';,.()\":!?- ".toCharArray();
	public static final char[] digitChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890+- ".toCharArray();
	public static final char[] textChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890`';,.()\":!?%- "
		.toCharArray();

	public SaveData() {
		// highScoreCount must be set before loadHighScores, whose loops run to it. The score
		// arrays already exist from the field initializers.
		this.highScoreCount = 5;
		this.stage = 0;
		this.stageLevel = 1;
		loadStage();
		loadHighScores();
		loadLandOwner();
		loadLandLevel();
	}

	/**
	 * A new store gets one byte per LevelMap cell, all -1, appended as its first record so later
	 * reads and saves use ID 1.
	 */
	public final void loadLandOwner() {
		if (RecordStores.exists("LandOwner")) {
			landOwnerData = RecordStores.readRecord("LandOwner", 1);
		} else {
			RecordStores.create("LandOwner");
			landOwnerData = new byte[LevelMap.cellCount];
			for (int i=0; i<landOwnerData.length; ++i) {
				landOwnerData[i] = (byte)-1;
			}
			RecordStores.appendRecord("LandOwner", landOwnerData);
		}
	}

	/**
	 * Overwrites record 1, so loadLandOwner must have created the store first.
	 */
	public final void saveLandOwner(byte[] owner) {
		RecordStores.writeRecord("LandOwner", 1, owner);
	}

	/**
	 * A new store starts every cell at level 1, appended as record 1.
	 */
	public final void loadLandLevel() {
		if (RecordStores.exists("LandLv")) {
			landLevelData = RecordStores.readRecord("LandLv", 1);
		} else {
			RecordStores.create("LandLv");
			landLevelData = new byte[LevelMap.cellCount];
			for (int i=0; i<landLevelData.length; ++i) {
				landLevelData[i] = (byte)1;
			}
			RecordStores.appendRecord("LandLv", landLevelData);
		}
	}
	public final void saveLandLevel(byte[] landLevel) {
		RecordStores.writeRecord("LandLv", 1, landLevel);
	}

	/**
	 * Record 1 holds the stage and record 2 the stage level. The append order sets these IDs, and
	 * on first run they store the constructor's defaults of 0 and 1.
	 */
	private void loadStage() {
		if (RecordStores.exists("Stage")) {
			this.stage = (RecordStores.readRecord("Stage", 1)[0]);
			this.stageLevel = (RecordStores.readRecord("Stage", 2)[0]);
		} else {
			RecordStores.create("Stage");
			RecordStores.appendRecord("Stage", new byte[] { stage });
			RecordStores.appendRecord("Stage", new byte[] { stageLevel });
		}
	}

	/**
	 * Reads two elves, each as an x int then a y int, 16 bytes in all. Any exception, such as a
	 * missing record, leaves the remaining array entries unchanged, and both arrays need at least
	 * two slots.
	 */
	public final void loadElfs(int[] elfX, int[] elfY) {
		try {
			byte[] recordData = RecordStores.readRecord("Elfs", 1);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordData));
			for (int i = 0; i < 2; i++) {
				elfX[i] = in.readInt();
				elfY[i] = in.readInt();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the same 16-byte layout loadElfs reads. An existing store has record 1 overwritten,
	 * and a new store gets it appended as record 1.
	 */
	public final void saveElfs(int[] elfX, int[] elfY) {
		if (RecordStores.exists("Elfs")) {
			try {
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(
						bytearrayoutputstream);
				for (int i = 0; i < 2; i++) {
					out.writeInt(elfX[i]);
					out.writeInt(elfY[i]);
				}

				RecordStores.writeRecord("Elfs", 1, bytearrayoutputstream
						.toByteArray());
				bytearrayoutputstream.close();
				out.flush();
			} catch (Exception e) {
			}
		} else {
			RecordStores.create("Elfs");
			try {
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(
						bytearrayoutputstream);
				for (int i = 0; i < 2; i++) {
					out.writeInt(elfX[i]);
					out.writeInt(elfY[i]);
				}

				RecordStores.appendRecord("Elfs", bytearrayoutputstream
						.toByteArray());
				bytearrayoutputstream.close();
				out.flush();
			} catch (Exception e) {
			}
		}
	}

	// Record 1 holds the character count, each character follows in its own record.
	public final void saveCharacters(Unit[] characters) {
		// Deleting and recreating the store restarts IDs at 1 and drops records from an earlier
		// save.
		if (RecordStores.exists("Characters")) {
			RecordStores.delete("Characters");
		}
		RecordStores.create("Characters");
		// loadCharacters sizes its array from this byte and reads character records from ID 2
		// onward.
		RecordStores.appendRecord("Characters", new byte[] { 4 });

		for (int i = 0; i < characters.length; i++) {
			try {
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(
						bytearrayoutputstream);
				// The field order here must match loadCharacters exactly: type byte; x, y
				// and index ints; fortune and pose bytes; jailTurns, fortuneTurns, graveCount and
				// diamonds ints; the card count; then each card as a UTF string.
				out.writeByte(characters[i].type);
				out.writeInt(characters[i].x);
				out.writeInt(characters[i].y);
				out.writeInt(characters[i].index);
				out.writeByte(characters[i].getFortune());
				out.writeByte(characters[i].getPose());
				out.writeInt(characters[i].jailTurns);
				out.writeInt(characters[i].fortuneTurns);
				out.writeInt(characters[i].graveCount);
				out.writeInt(characters[i].diamonds);
				// Cards are written with toString, and loadCharacters adds them back as Strings.
				out.writeInt(characters[i].cards.size());
				for (int j = 0; j < characters[i].cards.size(); j++) {
					out.writeUTF(characters[i].cards.elementAt(j).toString());
				}
				RecordStores.appendRecord("Characters", bytearrayoutputstream
						.toByteArray());
				bytearrayoutputstream.close();
				out.flush();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Returns null when no store exists. Character ix is read from record ix + 2. A failure
	 * partway through leaves that Unit with the fields read so far, or null if its type byte was
	 * not read.
	 */
	public final Unit[] loadCharacters(LevelMap gameMap) {
		if (RecordStores.exists("Characters")) {
			Unit[] characters = new Unit[RecordStores.readRecord(
					"Characters", 1)[0]];
			for (int ix = 0; ix < characters.length; ix++) {
				try {
					DataInputStream in = new DataInputStream(
							new ByteArrayInputStream(RecordStores
									.readRecord("Characters", ix + 2)));
					// The Unit is built from its type byte and the map before the remaining fields
					// are assigned.
					characters[ix] = new Unit(in.readByte(), gameMap);
					characters[ix].x = in.readInt();
					characters[ix].y = in.readInt();
					characters[ix].index = in.readInt();
					characters[ix].setFortune(in.readByte());
					characters[ix].setPose(in.readByte());
					characters[ix].jailTurns = in.readInt();
					characters[ix].fortuneTurns = in.readInt();
					characters[ix].graveCount = in.readInt();
					characters[ix].diamonds = in.readInt();
					int slotCount = in.readInt();
					for (int j=0; j<slotCount; ++j) {
						characters[ix].cards.addElement(in.readUTF());
					}
				} catch (Exception e) {
				}
			}
			return characters;
		} else {
			return null;
		}
	}

	/**
	 * Overwrites record 1 of the store that loadStage creates.
	 */
	public final void saveStage() {
		RecordStores.writeRecord("Stage", 1, new byte[] { stage });
	}

	/**
	 * Overwrites record 2, the stage level.
	 */
	public final void saveStageLevel() {
		RecordStores.writeRecord("Stage", 2,
				new byte[] { stageLevel });
	}

	/**
	 * Each of the five records holds a UTF name followed by a short score. On first run, the field
	 * defaults are written in rank order, highest first.
	 */
	private void loadHighScores() {
		if (RecordStores.exists("HighScore")) {
			for (int i = 0; i < highScoreCount; i++) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(
							RecordStores.readRecord("HighScore", i + 1)));
					highScoreNames[i] = in.readUTF();
					highScores[i] = in.readShort();
				} catch (Exception e) {
				}
			}
		} else {
			RecordStores.create("HighScore");
			for (int i = 0; i < highScoreCount; i++) {
				try {
					ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(
							bytearrayoutputstream);

					out.writeUTF(highScoreNames[i]);
					out.writeShort(highScores[i]);

					RecordStores.appendRecord("HighScore",
							bytearrayoutputstream.toByteArray());

					bytearrayoutputstream.close();
					out.flush();
				} catch (Exception e) {
				}
			}
		}
	}

	public final boolean isHighScore() {
		// Compares against the lowest entry, and ties qualify: a score of 200 against the defaults
		// returns true.
		return score >= highScores[highScoreCount - 1];
	}

	// Shifts lower entries down and writes the new score into its slot.
	public final boolean addHighScore(String playerName) {
		if (isHighScore()) {
			int i;
			// This finds the first slot whose score is not above the new one. It stops by the last
			// slot because isHighScore has passed. With the defaults and score 700, i is 2.
			for (i = 0; score < highScores[i]; i++) {
			}
			// Working from the bottom up reads each slot j - 1 before it is overwritten. For score
			// 700, 400 moves to slot 4, 600 to slot 3, and slot 2 takes 700, giving 1000, 800,
			// 700, 600, 400. Each changed slot is rewritten to record j + 1. A tie goes above the
			// existing equal score.
			for (int j = highScoreCount - 1; j >= i; j--) {
				try {
					ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(
							bytearrayoutputstream);
					if (j != i) {
						highScores[j] = highScores[j - 1];
						highScoreNames[j] = highScoreNames[j - 1];
					} else {
						// The cast keeps only the low 16 bits, matching the short that records
						// store.
						highScores[j] = (short) score;
						highScoreNames[j] = playerName;
					}

					out.writeUTF(highScoreNames[j]);
					out.writeShort(highScores[j]);

					RecordStores.writeRecord("HighScore", j + 1,
							bytearrayoutputstream.toByteArray());

					bytearrayoutputstream.close();
					out.flush();
				} catch (Exception e) {
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the internal array itself, so a caller's changes alter this table.
	 */
	public final String[] getHighScoreNames() {
		return highScoreNames;
	}

	public final short[] getHighScores() {
		return highScores;
	}

	public final void setStage(byte stage) {
		this.stage = stage;
	}

	public final byte getStage() {
		return stage;
	}

	/**
	 * The score is static, so the value is shared by every SaveData instance.
	 */
	public final void setScore(int score) {
		SaveData.score = score;
	}

	private byte highScoreCount;
	/**
	 * Kept in descending order, with highScoreNames paired by index.
	 */
	private short[] highScores = { 1000, 800, 600, 400, 200 };
	private String[] highScoreNames = { "小明", "小红", "小刚", "小丽", "小华" };
}
