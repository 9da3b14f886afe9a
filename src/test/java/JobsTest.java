/*
 * Plays one shared game through its jobs, in test-name order on the single running GameScreen.
 * Each test starts in the state the one before it left, so reordering or skipping tests breaks the
 * ones that follow. Keys go in through keyPressed and keyReleased. Results are read back by
 * reflection, and waitState or polling loops bridge the gap to the game thread's frames. Helpers
 * such as pick, choose, enterPool, toMapTop and clearStage move the game between menus, play,
 * dialogue, room and boss. Other helpers force fields between frames under hold() to skip long
 * stretches of play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of the game, played in order on the one CApp that MicroEmulator runs: keys go to
 * its GameScreen, and the states, scores and records it yields are read back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends GameHarness {

	/**
	 * The key codes passed to keyPressed; digit and '#' keys are passed as their characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	/** Waits until a screen's slide-in has run for the ticks. */
	static void settle(int ticks) throws Exception {
		// screenTicks counts ticks since the current screen began, so this waits for its slide-in
		// to finish.
		while (num(game, "screenTicks") < ticks)
			Thread.sleep(20);
	}

	/** Waits for the main menu's entries to stand still. */
	static void menu() throws Exception {
		waitState(2, 10000);
		settle(20);
	}

	/** Moves to the main menu's entry and picks it. */
	static void pick(int entry) throws Exception {
		menu();
		// DOWN wraps past the last entry (see t02), so any entry is reached from any start.
		while (num(game, "menuIndex") != entry)
			press(DOWN);
		press(SELECT);
	}

	/** Waits until the game is playing with the player in control. */
	static void waitPlay() throws Exception {
		waitState(3, 15000);
		while (!flag(game, "controlEnabled") || flag(game, "loading"))
			Thread.sleep(20);
		// Waits two more frames so that at least one frame has run with control enabled.
		int frame = num(game, "frameCounter");
		while (num(game, "frameCounter") < frame + 2)
			Thread.sleep(20);
	}

	/** Opens the pause menu from play and picks its entry; quit (4) returns to the main menu. */
	static void pauseMenu(int entry) throws Exception {
		press(SOFT_LEFT);
		choose(entry);
	}

	/** Holds the d-pad for a frame toward the point, from the player's centre. */
	static void flyToward(int x, int y) throws Exception {
		Sprite player = (Sprite) get(game, "player");
		// Moves on x first, with a 3-pixel dead zone, and only then on y, one key per call held
		// for about 70 ms.
		int key = player.centerX() < x - 3 ? RIGHT : player.centerX() > x + 3 ? LEFT : player.centerY() < y ? DOWN : UP;
		game.keyPressed(key);
		Thread.sleep(70);
		game.keyReleased(key);
	}

	/** Runs stage 1's script on to the Mana pool and flies the player into it. */
	static void enterPool() throws Exception {
		// The two script fields are written between frames, so the game thread never sees one
		// changed without the other.
		hold();
		set(game, "scriptPos", new Integer(0));
		set(game, "scriptDistance", new Integer(630));
		release();
		Sprite pool = null;
		long end = System.currentTimeMillis() + 20000;
		while (num(game, "state") == 3) {
			int[] pools = (int[]) get(game, "poolCounts");
			Sprite[][] children = (Sprite[][]) get(game, "group9Parts");
			// The pool is the group 9 actor of type 33; its first part in group9Parts is the
			// sprite to fly into. The loop ends when play (state 3) gives way to the dialogue.
			for (int i = 0; i < pools[9]; i++)
				if (((Sprite[][]) get(game, "actorGroups"))[9][i].type == 33)
					pool = children[i][0];
			if (pool != null)
				flyToward(pool.centerX(), pool.centerY());
			else
				Thread.sleep(20);
			assertTrue(System.currentTimeMillis() < end);
		}
	}

	/** Scrolls the stage on to the map top, where its boss comes in. */
	static void toMapTop() throws Exception {
		// fullRedraw is set with the scroll, presumably so the background is redrawn at the new
		// position.
		hold();
		set(game, "scrollY", new Integer(30));
		set(game, "drawnRowY", new Integer(14));
		set(game, "fullRedraw", Boolean.TRUE);
		release();
		// State 12 is the boss fight this helper waits for.
		waitState(12, 5000);
	}

	/** Brings the boss's parts down to one hit point until the stage is cleared. */
	static void clearStage() throws Exception {
		toMapTop();
		long end = System.currentTimeMillis() + 60000;
		// Ends at 13 when a stage is cleared or 14 for the ending (see t18).
		while (num(game, "state") != 13 && num(game, "state") != 14) {
			Sprite[] parts = ((Sprite[][]) get(game, "actorGroups"))[7];
			for (int i = 0; i < ((int[]) get(game, "poolCounts"))[7]; i++)
				if (parts[i].health > 1)
					parts[i].health = 1;
			if (num(game, "state") == 21)
				press(SELECT);
			Thread.sleep(20);
			assertTrue(System.currentTimeMillis() < end);
		}
	}

	/** Picks an entry of the open pause menu. */
	static void choose(int entry) throws Exception {
		// State 7 is the pause menu; its entries are given time to slide in before the cursor
		// moves.
		waitState(7, 5000);
		settle(8);
		while (num(game, "menuIndex") != entry)
			press(DOWN);
		press(SELECT);
	}

	@Test
	public void t01Start() throws Exception {
		// job 1: the logo, the loading bar, then the title's images slide in
		waitState(1, 15000);
		assertFalse(flag(game, "loading"));
		assertNotNull(((Image[]) get(game, "menuImages"))[4]);
		Thread.sleep(1500);
		// Two effects are expected once the title has settled.
		assertEquals(2, num(game, "effectCount"));
		press(SELECT);
		waitState(2, 5000);
	}

	@Test
	public void t02MainMenu() throws Exception {
		// job 2: entries slide in, Up/Down wrap, -6 picks (High Scores here) after the slide-out
		menu();
		// Seven entry effects plus one more are expected once the menu has settled.
		assertEquals(7 + 1, num(game, "effectCount"));
		press(UP);
		// UP from entry 0 wraps to the last entry, 6; DOWN then wraps back to 0.
		assertEquals(6, num(game, "menuIndex"));
		press(DOWN);
		assertEquals(0, num(game, "menuIndex"));
		press(DOWN);
		press(DOWN);
		// After two DOWNs the cursor is on entry 2, High Scores. State 10 is passed on the way to
		// state 5.
		press(SOFT_LEFT);
		waitState(10, 1000);
		waitState(5, 5000);
		press(SOFT_RIGHT);
		waitState(2, 5000);
	}

	@Test
	public void t03HighScores() throws Exception {
		// job 6: three tables with Left/Right, rows scroll with Up/Down
		pick(2);
		waitState(5, 5000);
		int table = num(game, "menuIndex");
		// Steps toward a table that exists, whichever table is shown first.
		press(table < 2 ? RIGHT : LEFT);
		assertTrue(num(game, "menuIndex") != table);
		press(DOWN);
		assertEquals(1, num(game, "menuOffset"));
		press(UP);
		assertEquals(0, num(game, "menuOffset"));
		press(SELECT);
		waitState(2, 5000);
	}

	@Test
	public void t04Option() throws Exception {
		// job 7: audio, video and difficulty change with Left/Right, a soft key saves and returns
		pick(3);
		// State 20 is the options screen.
		waitState(20, 5000);
		boolean sound = flag(game, "soundOn");
		press(RIGHT);
		assertEquals(!sound, flag(game, "soundOn"));
		press(LEFT);
		press(DOWN);
		int video = num(game, "videoQuality");
		press(LEFT);
		// LEFT steps the video setting back with wrap-around: from 0 it goes to 2, the same as (0
		// + 2) % 3.
		assertEquals((video + 2) % 3, num(game, "videoQuality"));
		press(DOWN);
		int level = num(game, "gameDifficulty");
		press(RIGHT);
		// RIGHT steps the difficulty forward with wrap-around: 2 goes to 0.
		assertEquals((level + 1) % 3, num(game, "gameDifficulty"));
		press(SOFT_RIGHT);
		waitState(2, 5000);
		GameScreen next = idle();
		// A fresh screen reading the store proves the soft key saved the changed settings.
		call(next, "loadRecords");
		assertEquals((video + 2) % 3, num(next, "videoQuality"));
		assertEquals((level + 1) % 3, num(next, "gameDifficulty"));
	}

	@Test
	public void t05Help() throws Exception {
		// job 8: the help text scrolls with Up/Down, another key closes it
		pick(4);
		waitState(9, 5000);
		Thread.sleep(300);
		assertTrue(num(game, "lineCount") > num(game, "visibleLines"));
		press(DOWN);
		assertEquals(1, num(game, "textLine"));
		press(SELECT);
		waitState(2, 5000);
	}

	@Test
	public void t06About() throws Exception {
		// job 9: the copyright page
		pick(5);
		waitState(8, 5000);
		Thread.sleep(300);
		assertTrue(num(game, "lineCount") > 0);
		press(SELECT);
		waitState(2, 5000);
	}

	@Test
	public void t07Continue() throws Exception {
		// job 5: the stage select lists the unlocked stages; -7 returns to the menu
		waitState(2, 5000);
		set(game, "unlockedStages", new Byte((byte) 3));
		pick(1);
		waitState(4, 5000);
		settle(8);
		// The list opens on the last unlocked stage. DOWN does not wrap there, and UP moves to 1.
		assertEquals(2, num(game, "menuIndex"));
		press(DOWN);
		assertEquals(2, num(game, "menuIndex"));
		press(UP);
		assertEquals(1, num(game, "menuIndex"));
		press(SOFT_RIGHT);
		waitState(2, 5000);
		// Back on the main menu, the cursor stays on Continue, entry 1.
		assertEquals(1, num(game, "menuIndex"));
	}

	@Test
	public void t08Cheat() throws Exception {
		// job 3: the code at the main menu gives the next game 99 lives
		menu();
		int[] code = {UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT, RIGHT};
		for (int i = 0; i < code.length; i++)
			press(code[i]);
		assertTrue(flag(game, "cheatUnlocked"));
		pick(0);
		// The code must still be in force when New Game starts, because lives are checked after
		// play begins.
		waitPlay();
		assertEquals(99, num(game, "extraLives"));
		// Entry 4 quits to the main menu, so t09 starts a fresh game without the cheat.
		pauseMenu(4);
		waitState(2, 10000);
	}

	@Test
	public void t09NewGame() throws Exception {
		// job 4: stage 1 starts behind the opening curtain with the HUD
		pick(0);
		waitPlay();
		assertEquals(0, num(game, "stageIndex"));
		assertEquals(3, num(game, "extraLives"));
		assertEquals(0, num(game, "score"));
		// A small stageTicks shows the stage has only just begun.
		assertTrue(num(game, "stageTicks") < 20);
		// the tests that follow play on in this game
		set(game, "extraLives", new Integer(99));
	}

	@Test
	public void t10Play() throws Exception {
		// job 11: the d-pad moves the player, its shots and the script's enemies meet, kills score
		waitPlay();
		Sprite player = (Sprite) get(game, "player");
		int x = player.x;
		game.keyPressed(LEFT);
		Thread.sleep(400);
		game.keyReleased(LEFT);
		assertTrue(player.x < x);
		boolean enemies = false;
		long end = System.currentTimeMillis() + 40000;
		while (num(game, "score") == 0 && System.currentTimeMillis() < end) {
			int[] pools = (int[]) get(game, "poolCounts");
			// Groups 1 and 9 hold enemies; the test checks that some were spawned before a kill
			// scored.
			enemies |= pools[1] + pools[9] > 0;
			Thread.sleep(20);
		}
		assertTrue(enemies);
		assertTrue(num(game, "score") > 0);
	}

	@Test
	public void t11Power() throws Exception {
		// job 12: 1 charges the bar, 7/9 choose the magic level, 5 releases it, # teleports
		Sprite player = (Sprite) get(game, "player");
		press('1');
		assertTrue(flag(game, "charging"));
		// while charging, a type 0 pickup on the player bursts once and the others stay
		hold();
		int[] pools = (int[]) get(game, "poolCounts");
		int score = num(game, "score");
		// Empties pool 5 (pickups) so the two spawned below are the only ones updated.
		pools[5] = 0;
		// The type 0 pickup is placed on the player's corner, and the type 1 pickup well away from
		// it.
		call(game, "spawnPickup", new Object[] {new Integer(0), new Integer(player.x), new Integer(player.y), new Integer(0), new Integer(0)});
		call(game, "spawnPickup", new Object[] {new Integer(1), new Integer(60), new Integer(20), new Integer(0), new Integer(0)});
		call(game, "updatePickups");
		int left = pools[5];
		pools[5] = 0;
		release();
		// Only one pickup is left, and the score is unchanged: the burst of the type 0 pickup
		// while charging scores nothing.
		assertEquals(1, left);
		assertEquals(score, num(game, "score"));
		long end = System.currentTimeMillis() + 3000;
		while (num(game, "powerCharge") == 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(num(game, "powerCharge") > 0);
		press('3');
		// The 3 key ends charging.
		assertFalse(flag(game, "charging"));
		set(game, "powerLevel", new Integer(3));
		set(game, "powerSelection", new Integer(3));
		press('9');
		// From selection 3, the 9 key wraps to 1 and the 7 key wraps back to 3.
		assertEquals(1, num(game, "powerSelection"));
		press('7');
		assertEquals(3, num(game, "powerSelection"));
		press('7');
		// The second 7 steps the selection on before 5 releases it. The test expects an attack to
		// start and powerLevel to drop to 1.
		press('5');
		assertTrue(num(game, "attackTimer") > 0);
		assertEquals(1, num(game, "powerLevel"));
		((boolean[]) get(game, "powerUps"))[2] = true;
		while (num(game, "cooldown") != 0)
			Thread.sleep(20);
		press('#');
		// The teleport puts the player against the right edge of the 128-pixel screen.
		assertEquals(128 - player.width, player.x);
	}

	@Test
	public void t12PauseMenu() throws Exception {
		// job 14: -6 opens the pause menu; its option changes audio; continue goes back to play
		pauseMenu(1);
		// Pause entry 1 opens the audio options as state 19.
		waitState(19, 5000);
		int camera = num(game, "scrollY");
		boolean sound = flag(game, "soundOn");
		press(RIGHT);
		assertEquals(!sound, flag(game, "soundOn"));
		press(LEFT);
		press(SOFT_RIGHT);
		choose(0);
		waitPlay();
		// The stage moved on by less than 10 pixels while paused, so play did not run behind the
		// menu.
		assertTrue(camera - num(game, "scrollY") < 10);
	}

	@Test
	public void t13Music() throws Exception {
		// job 19: the stage's music starts with the stage while audio is on, and not when off
		assertNotNull(get(game, "dataStream"));
		pauseMenu(1);
		waitState(19, 5000);
		press(RIGHT);
		assertFalse(flag(game, "soundOn"));
		press(SOFT_RIGHT);
		set(game, "dataStream", null);
		choose(0);
		waitPlay();
		assertEquals(null, get(game, "dataStream"));
		pauseMenu(1);
		waitState(19, 5000);
		press(RIGHT);
		press(SOFT_RIGHT);
		choose(0);
		waitPlay();
		assertNotNull(get(game, "dataStream"));
	}

	@Test
	public void t14Dialogue() throws Exception {
		// job 15: touching the pool opens its dialogue; keys advance the lines, -6 the pause menu
		enterPool();
		waitState(21, 5000);
		while (num(game, "dialogueState") != 1)
			Thread.sleep(20);
		// Counts a move of either the line or the speaker: an index step is worth 1000 lines, so
		// either change raises the sum.
		int page = num(game, "textLine") + num(game, "dialogueIndex") * 1000;
		press(SELECT);
		assertTrue(num(game, "textLine") + num(game, "dialogueIndex") * 1000 > page);
		// Entry 0 continues. The pause menu returns to the dialogue, state 21, not to play.
		pauseMenu(0);
		waitState(21, 10000);
		while (num(game, "state") == 21 && num(game, "dialogueState") == 1)
			press(SELECT);
		// State 22 is the room.
		waitState(22, 10000);
	}

	@Test
	public void t15Room() throws Exception {
		// job 16: in the room the player flies into a box (the shield) and returns to the stage
		waitState(22, 5000);
		// The room ignores the player for its first ticks.
		while (num(game, "roomTicks") <= 6)
			Thread.sleep(20);
		while (!flag(game, "choiceMade"))
			flyToward(16, 130);
		assertTrue(((boolean[]) get(game, "powerUps"))[0]);
		assertEquals(1, num(game, "shieldCount"));
		waitPlay();
		Sprite player = (Sprite) get(game, "player");
		// Back on the stage, the player restarts at the checkpoint's y.
		assertEquals(num(game, "checkpointY"), player.y);
		assertNotNull(get(game, "backBuffer"));
	}

	@Test
	public void t16Interruption() throws Exception {
		// job 20: hiding the canvas in play opens the pause menu; showing it in the room restarts
		// the music
		hold();
		game.hideNotify();
		release();
		assertEquals(7, num(game, "state"));
		choose(0);
		waitPlay();
		enterPool();
		waitState(21, 5000);
		while (num(game, "state") != 22)
			press(SELECT);
		while (num(game, "roomTicks") <= 6)
			Thread.sleep(20);
		hold();
		set(game, "dataStream", null);
		game.hideNotify();
		game.showNotify();
		release();
		assertNotNull(get(game, "dataStream"));
		while (!flag(game, "choiceMade"))
			flyToward(64, 20);
		waitPlay();
	}

	@Test
	public void t17Boss() throws Exception {
		// job 17: at the map top the boss comes in and takes damage; its death clears the stage,
		// unlocks and saves the next one, and that stage starts
		toMapTop();
		Sprite core = ((Sprite[][]) get(game, "actorGroups"))[7][0];
		int health = core.health;
		long end = System.currentTimeMillis() + 30000;
		Sprite player = (Sprite) get(game, "player");
		// Waits for a hit that lowers the core's health while the core still lives.
		while (core.health >= health || core.health <= 0) {
			flyToward(64, 130);
			assertTrue(System.currentTimeMillis() < end);
		}
		clearStage();
		waitPlay();
		assertEquals(1, num(game, "stageIndex"));
		GameScreen next = idle();
		call(next, "loadRecords");
		// A fresh screen reads stage 2 as unlocked, so clearing the stage saved the records.
		assertEquals(2, num(next, "unlockedStages"));
	}

	@Test
	public void t18Ending() throws Exception {
		// job 18: after the fourth stage the ending text scrolls; -6 returns to the main menu
		while (num(game, "state") != 14) {
			waitPlay();
			clearStage();
			while (num(game, "state") == 13)
				Thread.sleep(20);
		}
		int scroll = num(game, "endingScroll");
		Thread.sleep(300);
		// The ending text keeps scrolling on its own.
		assertTrue(num(game, "endingScroll") > scroll);
		press(SOFT_LEFT);
		menu();
	}

	/** Ends a game with the score by a hit on the last life; -6 at Game Over and at name entry opens the form. */
	static void dieToNameForm(int score) throws Exception {
		pick(0);
		waitPlay();
		set(game, "extraLives", new Integer(1));
		set(game, "shieldCount", new Integer(0));
		set(game, "score", new Integer(score));
		((Sprite) get(game, "player")).health = 0;
		waitState(16, 15000);
		press(SOFT_LEFT);
		waitState(6, 5000);
		// State 6 is name entry; it takes a soft key only once keyTaken is set.
		while (!flag(game, "keyTaken"))
			Thread.sleep(20);
		press(SOFT_LEFT);
		long end = System.currentTimeMillis() + 5000;
		while (Display.getDisplay(CApp.instance).getCurrent() != get(game, "nameForm")) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Types the name into the open form, takes "ok" and returns the name High Scores shows. */
	static String enterName(String name) throws Exception {
		((TextField) get(game, "nameField")).setString(name);
		// The command is sent from the test thread, as the form's listener would receive it.
		game.commandAction((Command) get(game, "okCommand"), (Form) get(game, "nameForm"));
		waitState(5, 5000);
		// The entry is read at the rank insertScore chose, in the current difficulty's table.
		String shown = ((String[][]) get(game, "highScoreNames"))[num(game, "gameDifficulty")][num(game, "highScoreIndex")];
		press(SELECT);
		menu();
		return shown;
	}

	@Test
	public void t19Death() throws Exception {
		// job 13: a hit with the last life leads to Game Over; -6 goes on to name entry for a
		// ranking score, whose form stores the name (an empty one as NoName), then High Scores;
		// a later entry in the same run opens the form again and stores the typed name
		dieToNameForm(123400);
		// 123400 takes rank 0 and 123300 ranks just below it, so both stay on the board.
		assertEquals("NoName", enterName(""));
		int table = num(game, "gameDifficulty");
		assertEquals(123400, ((int[][]) get(game, "scores"))[table][0]);
		dieToNameForm(123300);
		assertEquals("Ace", enterName("Ace"));
		assertEquals(123300, ((int[][]) get(game, "scores"))[table][1]);
	}

	@Test
	public void t20Records() throws Exception {
		// job 21: settings, unlocked stages and scores are read back from "hs_stg" by a new run
		GameScreen next = idle();
		call(next, "loadRecords");
		int table = num(game, "gameDifficulty");
		assertEquals(table, num(next, "gameDifficulty"));
		assertEquals(num(game, "videoQuality"), num(next, "videoQuality"));
		// All four stages are unlocked after t18's ending.
		assertEquals(4, num(next, "unlockedStages"));
		assertEquals(123400, ((int[][]) get(next, "scores"))[table][0]);
	}

	@Test
	public void t99Quit() throws Exception {
		// job 10 (last: it ends the MIDlet): Quit saves the records and ends the game's loop
		pick(6);
		long end = System.currentTimeMillis() + 5000;
		// The frame counter must stand still once active is cleared, showing the loop has ended.
		while (flag(game, "active"))
			assertTrue(System.currentTimeMillis() < end);
		int frame = num(game, "frameCounter");
		Thread.sleep(300);
		assertEquals(frame, num(game, "frameCounter"));
	}
}
