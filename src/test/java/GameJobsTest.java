/*
 * Drives each feature of the game end to end through Phone, which runs the MIDlet headless, sends
 * the game's key codes and reads its private state by reflection. Most tests start from the main
 * menu or a fresh start, steer into one feature, and assert on menus, dialogs, playfield messages
 * and static fields of GameScreen, Playfield and MainCanvas. Those statics outlive one test in
 * this JVM. Several tests therefore set statics such as GameScreen.unlockStage, and end by
 * quitting to a menu or by calling Phone.start, so the next test finds a usable state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import org.junit.Test;

/** One test for each job the game offers, played through its own keys in MicroEmulator. */
public class GameJobsTest
{
	/**
	 * Joins the playfield's current message lines with spaces, so a banner spread over several
	 * lines can be compared with a single formatted string.
	 */
	private static String message()
	{
		return String.join(" ", (String[]) Phone.get(Phone.field(), "messageLines"));
	}

	@Test
	public void menusMoveWrapSelectAndGoBack()
	{
		Phone.mainMenu();
		String[] main = Phone.menu();
		// UP on the first item wraps round to the last, string 6, and DOWN wraps back to string 0.
		Phone.press(Phone.UP);
		assertEquals(GameMidlet.getString(6), Phone.selected());
		Phone.press(Phone.DOWN);
		assertEquals(GameMidlet.getString(0), Phone.selected());
		while (Phone.selected() != GameMidlet.getString(5))
			Phone.press(Phone.UP);
		// SOFT_LEFT on item 5 opens a dialog titled 5 holding string 46; whitespace is stripped
		// because the dialog wraps the text into lines.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(GameMidlet.getString(46).replaceAll("\\s", ""), Phone.dialog(5).replaceAll("\\s", ""));
		// Closing the dialog brings back the same main menu array with the cursor still on item 5.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMenu();
		assertEquals(main, Phone.menu());
		assertEquals(GameMidlet.getString(5), Phone.selected());
		// Item 3 opens the high-score submenu; leaving it returns to the main menu with the cursor
		// on item 3.
		Phone.choose(3);
		Phone.waitForMenu();
		assertEquals(Phone.get(Phone.screen, "highScoreMenu"), Phone.menu());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMenu();
		assertEquals(main, Phone.menu());
		assertEquals(GameMidlet.getString(3), Phone.selected());
	}

	@Test
	public void playsALevelToItsEndAndStartsTheNext()
	{
		GameScreen.unlockStage = 0; // no level finished yet
		// Jerry starts in the middle lane, and two presses each way show that he stops at an outer
		// lane instead of wrapping.
		Phone.play(0);
		Sprite jerry = Phone.field().player;
		assertEquals(Phone.LANES[1], jerry.posX);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(Phone.LANES[0], jerry.posX);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(Phone.LANES[2], jerry.posX);
		// Nothing is caught at first, so one object is missed and lives drops to 2, after which
		// the level's state returns to 0.
		Phone.waitFor("a missed object", () -> Phone.lives() == 2, 10);
		Phone.waitFor("the level again", () -> Playfield.state == 0, 30);
		List<Integer> gains = new ArrayList<>();
		// Catches objects until state 30, the end of the level, recording each rise in score; the
		// expression stores the new score and adds the difference, so totals of 5, 20 and 50
		// record gains of 5, 15 and 30.
		for ( int score = 0; Playfield.state != 30; )
		{
			Phone.catchNext();
			if (Playfield.score != score)
				gains.add(-score + (score = Playfield.score));
		}
		assertEquals(List.of(5, 15, 30), gains.subList(0, 3));
		assertEquals(2, Phone.lives());
		// String 26 filled with "1" is the banner shown while state is 30.
		assertEquals(GameMidlet.formatString(26, new String[] { "1" }), message());
		// The score is copied into a local that the lambda can capture, because Playfield.score
		// goes on changing; the level's bonus must then add exactly 1000.
		int boxed = Playfield.score;
		Phone.waitFor("the bonus", () -> Playfield.score == boxed + 1000, 10);
		// Level index 1 in state 20 is the second level starting, and finishing the first level
		// has raised unlockStage to 1.
		Phone.waitFor("level 2", () -> Playfield.level == 1 && Playfield.state == 20, 15);
		assertEquals(1, GameScreen.unlockStage);
		// Restarts the MIDlet so that the following test does not begin in the middle of a level.
		Phone.start();
	}

	@Test
	public void bonusRoundThrowsOnTheDialUntilItsClockRunsOut()
	{
		Phone.play(0);
		while (Playfield.state != 30)
			Phone.catchNext();
		Playfield.level = 2; // as if the level just finished were the third
		// State 10 is the bonus round, which the game enters after the third level and marks with
		// challengeMode.
		Phone.waitFor("the bonus round", () -> Playfield.state == 10, 40);
		Playfield field = Phone.field();
		assertTrue(field.challengeMode);
		// dialAngle is read once and compared later, to show that the dial turns without any key
		// being pressed.
		int angle = (Integer) Phone.get(field, "dialAngle");
		Phone.waitFor("the dial to turn", () -> (Integer) Phone.get(field, "dialAngle") != angle, 2);
		// Each throw is timed to the needle: RIGHT while leftZone holds, then LEFT only after
		// rightZone has gone false and come true again, so the second press meets a new pass of
		// the needle.
		Phone.waitFor("the needle to come right", () -> (Boolean) Phone.get(field, "leftZone"), 10);
		Phone.press(Phone.RIGHT);
		Phone.waitFor("the needle to leave", () -> !(Boolean) Phone.get(field, "rightZone"), 10);
		Phone.waitFor("the needle to come left", () -> (Boolean) Phone.get(field, "rightZone"), 10);
		Phone.press(Phone.LEFT);
		assertEquals(1, field.aliveCount);
		Phone.waitFor("the end of the round", () -> Playfield.state == 30, 60);
		// String 27 filled with "1" is the round's closing banner; afterwards play goes on at
		// level index 3 outside challenge mode.
		assertEquals(GameMidlet.formatString(27, new String[] { "1" }), message());
		Phone.waitFor("level 4", () -> Playfield.state == 20 && !field.challengeMode, 15);
		assertEquals(3, Playfield.level);
		Phone.start();
	}

	@Test
	public void gameOverTakesANameIntoTheTableThatOutlivesARestart()
	{
		// After playIntoTheTable returns, no more keys are pressed, so objects are missed until
		// lives reach 0 and the field shows phase 26 in state 1.
		Phone.playIntoTheTable(false);
		Phone.waitFor("the game-over banner", () -> Playfield.state == 1 && Phone.lives() == 0
				&& (Integer) Phone.get(Phone.field(), "phase") == 26, 120);
		// Entering the name leads to the table dialog, titled 3, where the entry reads "rank. Over
		// - score".
		Phone.enterName("Over");
		String table = Phone.dialog(3);
		assertTrue(table, table.contains(". Over - " + Playfield.score));
		Phone.press(Phone.FIRE);
		Phone.waitForMenu();
		// Phone.start resets bestScore and unlockStage to 0, so finding them equal after the
		// restart shows that the game reloaded them from its stored data.
		Object best = Phone.get(GameScreen.class, "bestScore");
		int unlocked = GameScreen.unlockStage;
		Phone.start();
		assertEquals(best, Phone.get(GameScreen.class, "bestScore"));
		assertEquals(unlocked, GameScreen.unlockStage);
		// Item 30 of the high-score submenu reopens the local table, which must match the text
		// shown before the restart.
		Phone.choose(3);
		Phone.choose(30);
		assertEquals(table, Phone.dialog(3));
		// The first SOFT_RIGHT closes the table and the second leaves the high-score submenu.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMenu();
		Phone.press(Phone.SOFT_RIGHT);
	}

	@Test
	public void levelSelectCyclesTheUnlockedLevels()
	{
		Phone.play(0);
		GameScreen.unlockStage = 2; // as if the second level were finished
		// With a level unlocked, quitting brings back the mainMenuItems menu, whose second item
		// selects the level.
		Phone.quit();
		Phone.waitForMenu();
		assertEquals(Phone.get(Phone.screen, "mainMenuItems"), Phone.menu());
		Phone.press(Phone.DOWN);
		List<String> labels = new ArrayList<>();
		// FIRE on that item cycles its label through the unlocked levels: with unlockStage 2 it
		// reads Level 1, 2, 3 and wraps to 1, and the fourth press leaves it at Level 2.
		for ( int i = 0; i < 4; i++ )
		{
			labels.add(Phone.selected());
			Phone.press(Phone.FIRE);
		}
		assertEquals(List.of("Level 1", "Level 2", "Level 3", "Level 1"), labels);
		// UP returns to the play item; starting it uses the chosen Level 2, which is zero-based
		// level 1.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor("level 2", () -> GameScreen.screenState == 0, 10);
		assertEquals(1, Playfield.level);
		Phone.quit();
	}

	@Test
	public void tutorialRunsThroughItsMessagesAndIdlingStartsIt()
	{
		Phone.mainMenu();
		// Item 1 starts the tutorial, which runs the playfield in mode 2.
		Phone.choose(1);
		Phone.waitFor("the tutorial", () -> GameScreen.screenState == 0, 10);
		assertEquals(2, Playfield.mode);
		List<String> seen = new ArrayList<>();
		// Polls every 20 ms while the game screen shows, keeping each new message once and in
		// order; between steps the field or its messageLines can be null.
		while (GameScreen.screenState == 0)
		{
			Playfield field = Phone.field();
			Object lines = field == null ? null : Phone.get(field, "messageLines");
			if (lines != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(message())))
				seen.add(message());
			Phone.sleep(20);
		}
		// Strings 9 to 15 are the tutorial steps, with the key names and the counts 6 and 4 filled
		// in.
		assertEquals(List.of(GameMidlet.formatString(9, MainCanvas.keyNames), GameMidlet.getString(10),
				GameMidlet.getString(11), GameMidlet.getString(12), GameMidlet.formatString(13, new String[] { "6" }),
				GameMidlet.formatString(14, new String[] { "4" }), GameMidlet.getString(15)), seen);
		// The tutorial ends in the main menu; left idle, that menu starts a demo, also in mode 2,
		// which SOFT_RIGHT leaves.
		Phone.waitForMenu();
		assertTrue(Phone.isMainMenu());
		Phone.waitFor("the demo", () -> GameScreen.screenState == 0, 30);
		assertEquals(2, Playfield.mode);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMenu();
	}

	@Test
	public void helpScrollsItsLongTextAndClosesBackToItsMenu()
	{
		Phone.mainMenu();
		Phone.choose(2);
		String help = Phone.dialog(2);
		// Whitespace is removed before comparing because the dialog wraps the help text into
		// lines.
		assertEquals(GameMidlet.formatString(16, MainCanvas.keyNames).replaceAll("\\s", ""), help.replaceAll("\\s", ""));
		int lines = help.split("\n").length;
		// Eight lines fit on screen, so holding DOWN scrolls to the last full page: 20 lines give
		// a lineOffset of 12. Holding UP returns it to 0.
		assertTrue(lines > 8);
		Phone.hold(Phone.DOWN, 3000);
		assertEquals(lines - 8, Phone.get(Phone.screen, "lineOffset"));
		Phone.hold(Phone.UP, 3000);
		assertEquals(0, Phone.get(Phone.screen, "lineOffset"));
		// Closing help leaves the cursor on the help item, string 2.
		Phone.press(Phone.FIRE);
		Phone.waitForMenu();
		assertEquals(GameMidlet.getString(2), Phone.selected());
	}

	@Test
	public void musicItemsSwitchTheMusicAndTheirText()
	{
		// Starting with music answers yes to the question; item 21 turns the music off and its
		// label becomes string 22.
		Phone.start(true);
		assertTrue(MainCanvas.musicEnabled);
		Phone.choose(21);
		Phone.waitFor("music off", () -> Phone.selected() == GameMidlet.getString(22), 2);
		assertFalse(MainCanvas.musicEnabled);
		// In a level, the options menu offers string 22 to turn the music back on; firing the item
		// again, now labelled 21, turns it off once more.
		Phone.play(0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.choose(22);
		Phone.waitFor("music on", () -> Phone.selected() == GameMidlet.getString(21), 2);
		assertTrue(MainCanvas.musicEnabled);
		Phone.press(Phone.FIRE);
		assertEquals(GameMidlet.getString(22), Phone.selected());
		assertFalse(MainCanvas.musicEnabled);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.quit();
	}

	@Test
	public void optionsMenuResumesTheLevelOrQuitsToTheNameForm()
	{
		Phone.playIntoTheTable(false);
		Playfield field = Phone.field();
		// SOFT_RIGHT pauses the level on optionsMenu; a score unchanged after one second shows
		// that play has stopped.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMenu();
		assertEquals(Phone.get(Phone.screen, "optionsMenu"), Phone.menu());
		int score = Playfield.score, lives = Phone.lives();
		Phone.sleep(1000);
		assertEquals(score, Playfield.score);
		// SOFT_RIGHT again resumes the same Playfield object with its lives intact; the score can
		// only have grown since the pause.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the level again", () -> GameScreen.screenState == 0, 5);
		assertTrue(field == Phone.field() && Playfield.score >= score && Phone.lives() == lives);
		// Quitting still leads to the name form, because the score has already passed the table's
		// lowest entry.
		Phone.quit();
		Phone.enterName("Quitter");
		assertTrue(Phone.dialog(3).contains(". Quitter - " + Playfield.score));
		Phone.press(Phone.FIRE);
		Phone.waitForMenu();
	}

	@Test
	public void namesUnlockAllLevelsAndOpenTheEgg()
	{
		// The name "unlock" sets unlockStage to 15, so the main menu becomes mainMenuItems.
		Phone.playIntoTheTable(false);
		Phone.quit();
		Phone.enterName("unlock");
		// dialog is called only for its wait, so that unlockStage is read after the table is
		// shown.
		Phone.dialog(3);
		assertEquals(15, GameScreen.unlockStage);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu();
		assertEquals(Phone.get(Phone.screen, "mainMenuItems"), Phone.menu());
		Phone.playIntoTheTable(false);
		Phone.quit();
		// The name "egg" opens screen state 60, which SOFT_LEFT leaves for the main menu.
		Phone.enterName("egg");
		Phone.waitFor("the egg", () -> GameScreen.screenState == 60, 5);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForMenu();
		assertTrue(Phone.isMainMenu());
	}

	@Test
	public void exitEndsTheLoopSavesAndDestroysTheMIDlet() throws Exception
	{
		Phone.mainMenu();
		// Deletes TJ2 first, so the single record found afterwards must have been written on exit;
		// listRecordStores returns null when no store exists.
		if (List.of(RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()).contains("TJ2"))
			RecordStore.deleteRecordStore("TJ2");
		// Item 6 exits: the running flag goes false and the emulator returns to its launcher.
		Phone.choose(6);
		Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext().isLauncher(), 5);
		assertFalse(Phone.screen.running);
		assertEquals(1, RecordStore.openRecordStore("TJ2", false).getNumRecords());
	}
}
