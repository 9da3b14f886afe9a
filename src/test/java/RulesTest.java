/*
 * Checks single GameScreen routines that the jobs depend on, each on a fresh screen that no thread
 * runs, so every call is made directly by the test. The state stack, the "hs_stg" record layout
 * and defaults, score ranking, name entry, the cheat code, stage script stepping, score bonuses
 * and word-wrapping are each driven through reflection and read back. The tests share the emulator
 * that start() boots, and the record store in its memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on, each run on a GameScreen of its own that no thread drives. */
public class RulesTest extends GameHarness {

	static Object[] ints(int a) {
		return new Object[] {new Integer(a)};
	}

	@Test
	public void stateStackReturnsInReverseOrder() throws Exception {
		GameScreen g = idle();
		set(g, "state", new Integer(3));
		call(g, "pushState", ints(7));
		call(g, "pushState", ints(19));
		assertEquals(19, num(g, "state"));
		call(g, "popState");
		assertEquals(7, num(g, "state"));
		call(g, "popState");
		assertEquals(3, num(g, "state"));
	}

	@Test
	public void recordsStartWithDefaultsAndComeBackAsSaved() throws Exception {
		// Deleting the store makes loadRecords fall back to its defaults; a missing store throws,
		// which is ignored.
		try {
			RecordStore.deleteRecordStore("hs_stg");
		} catch (Exception none) {
		}
		GameScreen g = idle();
		call(g, "loadRecords");
		assertEquals(2, num(g, "videoQuality"));
		assertTrue(flag(g, "soundOn"));
		assertEquals(1, num(g, "gameDifficulty"));
		assertEquals(1, num(g, "unlockedStages"));
		// Defaults fill the high-score tables with "NoName".
		assertEquals("NoName", ((String[][]) get(g, "highScoreNames"))[2][5]);

		set(g, "videoQuality", new Integer(0));
		set(g, "soundOn", Boolean.FALSE);
		set(g, "gameDifficulty", new Integer(2));
		set(g, "unlockedStages", new Byte((byte) 3));
		((String[][]) get(g, "highScoreNames"))[2][5] = "Z";
		((int[][]) get(g, "scores"))[2][5] = 77;
		call(g, "saveRecords");
		GameScreen next = idle();
		call(next, "loadRecords");
		assertEquals(0, num(next, "videoQuality"));
		assertFalse(flag(next, "soundOn"));
		assertEquals(2, num(next, "gameDifficulty"));
		assertEquals(3, num(next, "unlockedStages"));
		assertEquals("Z", ((String[][]) get(next, "highScoreNames"))[2][5]);
		assertEquals(77, ((int[][]) get(next, "scores"))[2][5]);
	}

	@Test
	public void insertScoreRanksBelowAnEqualScoreOrSkipsNameEntry() throws Exception {
		GameScreen g = idle();
		// Difficulty 1's table: rank 0 holds 900 and rank 1 holds 500.
		int[] table = ((int[][]) get(g, "scores"))[1];
		String[] names = ((String[][]) get(g, "highScoreNames"))[1];
		table[0] = 900;
		table[1] = 500;
		names[2] = "C";
		set(g, "gameDifficulty", new Integer(1));
		set(g, "score", new Integer(500));
		call(g, "insertScore");
		// 500 ties rank 1, so the new score goes in below it at rank 2, and the old entry there
		// ("C") moves down to 3. State 6 means name entry opens.
		assertEquals(6, num(g, "state"));
		assertEquals(2, num(g, "highScoreIndex"));
		assertEquals(500, table[2]);
		assertEquals("C", names[3]);

		set(g, "score", new Integer(0));
		call(g, "insertScore");
		// A score of 0 does not rank, so name entry is skipped and the main menu opens with the
		// cursor on entry 1.
		assertEquals(2, num(g, "state"));
		assertEquals(1, num(g, "menuIndex"));
	}

	@Test
	public void nameEntryRightKeyStoresPlayer() throws Exception {
		GameScreen g = idle();
		call(g, "loadRecords");
		set(g, "gameDifficulty", new Integer(0));
		set(g, "highScoreIndex", new Integer(4));
		set(g, "state", new Integer(6));
		set(g, "keyTaken", Boolean.TRUE);
		// With keyTaken set, -7 takes the default name "Player" and moves to High Scores (state
		// 5).
		g.keyPressed(-7);
		call(g, "updateState");
		assertEquals("Player", ((String[][]) get(g, "highScoreNames"))[0][4]);
		assertEquals(5, num(g, "state"));
	}

	/** Gives the keys to the main menu (state 2) one frame each. */
	static void menuKeys(GameScreen g, int[] keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			g.keyPressed(keys[i]);
			call(g, "updateState");
			g.keyReleased(keys[i]);
		}
	}

	@Test
	public void cheatNeedsTheWholeSequenceAndStarRestartsIt() throws Exception {
		GameScreen g = idle();
		set(g, "state", new Integer(2));
		set(g, "screenTicks", new Integer(100));
		// The last key should be RIGHT, so the code stays locked.
		menuKeys(g, new int[] {-1, -1, -2, -2, -3, -4, -3, -3});
		assertFalse(flag(g, "cheatUnlocked"));
		// '*' (code 42) clears the partial code, and the whole code that follows unlocks it.
		menuKeys(g, new int[] {-1, -1, -2, 42, -1, -1, -2, -2, -3, -4, -3, -4});
		assertTrue(flag(g, "cheatUnlocked"));
	}

	@Test
	public void scriptSetsSpeedSpawnsAndStopsAtTheEndWord() throws Exception {
		GameScreen g = idle();
		call(g, "initGame");
		call(g, "enterStage", ints(0));
		int spawned = ((int[]) get(g, "poolCounts"))[1];
		// speed row 2 at 0; at 3 an arrow (kind 4) at (64, 10) moving down at speed 1; the end word
		set(g, "scriptWords", new char[] {0, 0x0201, 3, 0x0402, 0, 64, 10, 0x0013, 0xFFFF});
		set(g, "scriptPos", new Integer(0));
		set(g, "scriptDistance", new Integer(0));
		call(g, "runScript");
		assertEquals(-2, num(g, "scrollSpeedY"));
		assertEquals(2, num(g, "scriptPos"));
		call(g, "runScript");
		// The entry at 3 is not due yet, so the position stays at 2.
		assertEquals(2, num(g, "scriptPos"));
		call(g, "runScript");
		assertEquals(8, num(g, "scriptPos"));
		assertEquals(spawned + 1, ((int[]) get(g, "poolCounts"))[1]);
		call(g, "runScript");
		// At the end word the position no longer moves.
		assertEquals(8, num(g, "scriptPos"));
	}

	@Test
	public void addScoreGivesTheBonusAndALifeEachEightyThousand() throws Exception {
		GameScreen g = idle();
		set(g, "gameDifficulty", new Integer(2));
		set(g, "score", new Integer(79700));
		set(g, "extraLives", new Integer(3));
		call(g, "addScore", ints(100));
		// 79700 + 100 reaches 80000 and gives one life; the next 100 crosses no further 80000
		// mark.
		assertEquals(80000, num(g, "score"));
		assertEquals(4, num(g, "extraLives"));
		call(g, "addScore", ints(100));
		assertEquals(4, num(g, "extraLives"));
		call(g, "setScore", ints(200000000));
		// Scores clamp at 99999999.
		assertEquals(99999999, num(g, "score"));
	}

	@Test
	public void wrappedTextBreaksBeforeWordsAtNewlinesAndInsideLongWords() throws Exception {
		GameScreen g = idle();
		set(g, "graphics", Image.createImage(128, 160).getGraphics());
		Font font = (Font) get(g, "font");
		call(g, "drawWrappedText", new Object[] {"aaa bbb\nccc", new Integer(0), new Integer(0), new Integer(0),
				new Integer(font.stringWidth("aaa b")), new Integer(160)});
		assertEquals(3, num(g, "lineCount"));
		int[] starts = (int[]) get(g, "lineStarts");
		assertEquals(4, starts[1]);
		assertEquals(8, starts[2]);

		call(g, "drawWrappedText", new Object[] {"abcdefg", new Integer(0), new Integer(0), new Integer(0),
				new Integer(font.stringWidth("abc")), new Integer(160)});
		assertEquals(3, num(g, "lineCount"));
		// A word wider than the line is split every 3 characters, at 0, 3 and 6. lineStarts is the
		// same array as before, refilled.
		assertEquals(3, starts[1]);
		assertEquals(6, starts[2]);
	}
}
