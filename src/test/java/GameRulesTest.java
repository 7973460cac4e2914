/*
 * Checks the smaller rules the features depend on: placement in the high-score table, placeholder
 * filling, text wrapping, reading resource packs, the throw scheduler's collision test and the
 * freeze pickup. Tests reach private state through Phone's reflective get and set, and some write
 * fields directly to make a case happen at once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The rules that the jobs rest on, where a real fault would hide. */
public class GameRulesTest
{
	/**
	 * Starts level 1, opens the options menu, forces the score and ends the game with item 8, so
	 * the name form appears only if that score qualifies.
	 */
	private static void endWithScore(int score)
	{
		Phone.play(0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMenu();
		Playfield.score = score;
		Phone.choose(8);
	}

	@Test
	public void aNewScoreGoesBelowAnEqualOneAndOnlyAboveTheLastOneEntersTheTable()
	{
		Phone.mainMenu();
		int[] values = ((int[]) Phone.get(GameScreen.class, "highScoreValues")).clone();
		String[] names = ((String[]) Phone.get(GameScreen.class, "highScoreNames")).clone();
		// This ties values[7], the eighth place. The new entry must land at index 8 and shift the
		// old places 8 and 9 down, which drops the old last entry.
		endWithScore(values[7]);
		Form form = Phone.nameForm();
		((TextField) form.get(0)).setString("Equal?");
		// Command 45 runs before command 44 confirms, and the stored name is expected as "Equal",
		// one character shorter than typed.
		Phone.command(form, 45);
		Phone.command(form, 44);
		Phone.dialog(3);
		System.arraycopy(values, 7, values, 8, 2);
		System.arraycopy(names, 7, names, 8, 2);
		names[8] = "Equal";
		assertArrayEquals(values, (int[]) Phone.get(GameScreen.class, "highScoreValues"));
		assertArrayEquals(names, (String[]) Phone.get(GameScreen.class, "highScoreNames"));
		Phone.press(Phone.FIRE);
		// values[9] now holds the last place, and a score that only ties it stays out, so no form
		// appears and the table is unchanged.
		endWithScore(values[9]);
		Phone.waitForMenu();
		assertTrue(Phone.isMainMenu());
		assertArrayEquals(values, (int[]) Phone.get(GameScreen.class, "highScoreValues"));
	}

	@Test
	public void formatStringFillsOneOrTwoPlaceholdersInOrder()
	{
		Phone.mainMenu();
		// String 25 takes one value, while string 16 takes two, filled in the order given with no
		// %U left over.
		assertEquals("Level 12", GameMidlet.formatString(25, new String[] { "12" }));
		String help = GameMidlet.formatString(16, new String[] { "<left>", "<right>" });
		assertFalse(help.contains("%U"));
		assertTrue(help.indexOf("<left>") >= 0 && help.indexOf("<left>") < help.indexOf("<right>"));
	}

	@Test
	public void wrapTextBreaksAtNewlinesAtSpacesAndInsideTooLongWords()
	{
		Phone.mainMenu();
		Font font = MainCanvas.smallFont;
		// Two newlines in a row keep an empty line between them.
		assertArrayEquals(new String[] { "one", "", "two" }, GameScreen.wrapText("one\n\ntwo", 220, font));
		String words = "the quick brown fox jumps over the lazy dog";
		String[] lines = GameScreen.wrapText(words, 70, font);
		assertTrue(lines.length > 2);
		// A break at a space drops that space, so joining with single spaces rebuilds the text. A
		// 60-character word is split inside itself into pieces no wider than 100 pixels.
		assertEquals(words, String.join(" ", lines));
		String word = "x".repeat(60);
		lines = GameScreen.wrapText(word, 100, font);
		assertTrue(lines.length > 1);
		assertEquals(word, String.join("", lines));
		for ( String line : lines )
			assertTrue(font.stringWidth(line) <= 100);
	}

	@Test
	public void resourcePacksAreReadInAnyOrder()
	{
		Phone.mainMenu();
		// Reads pack 0 out of order, getting a splash image, a MIDI file and an image, then reads
		// splash again for the same bytes; a name from pack 1 gives null until that pack is
		// opened.
		GameScreen.openResource("/res_0.bin");
		byte[] splash = GameScreen.readResource("splash.png");
		assertEquals("MThd", new String(GameScreen.readResource("4.mid"), 0, 4));
		assertEquals(60, new SpriteSheet("arrows.png").width);
		assertArrayEquals(splash, GameScreen.readResource("splash.png"));
		assertNull(GameScreen.readResource("boxb1.png"));
		GameScreen.openResource("/res_1.bin");
		assertEquals(100, new SpriteSheet("obj9.png").width);
		assertEquals(44, new SpriteSheet("boxb1.png").width);
	}

	@Test
	public void aThrowIsHeldBackWhenItWouldMeetAnotherObjectInAnotherLane()
	{
		Phone.play(0);
		Projectile object = new Projectile(Phone.field());
		object.start(Phone.field().player.frames, 2);
		// both would reach Jerry's first place together: he bounces both
		assertFalse(object.collidesWith(2));
		// this one reaches the last place as a new one would reach the first
		object.state = 2;
		// Only travelLength changes between these two checks, so the result depends on how far the
		// object still has to go: 35 meets a new throw and 50 does not.
		Phone.set(object, "travelLength", 35);
		Phone.set(object, "progress", 7);
		assertTrue(object.collidesWith(2));
		Phone.set(object, "travelLength", 50);
		assertFalse(object.collidesWith(2));
		// this one reaches the middle place as a new one would reach the first
		object.state = 1;
		Phone.set(object, "travelLength", 35);
		assertTrue(object.collidesWith(2));
		Phone.quit();
	}

	@Test
	public void aFreezeCaughtWithNothingElseInTheAirEndsAtOnce()
	{
		Phone.play(0);
		Playfield field = Phone.field();
		Phone.waitFor("the first throw", () -> field.aliveCount == 1, 10);
		// A long spawnDelay stops new throws, so the object made a freeze below is the only one in
		// the air.
		Phone.set(field, "spawnDelay", 1000);
		Projectile freeze = null;
		for ( Projectile p : (Projectile[]) Phone.get(field, "enemies") )
			if (p.state != -1)
				freeze = p;
		// Restarts the live object as type 9 with frame set 9, and Jerry then walks to its
		// targetX.
		freeze.start(((SpriteSheet[][]) Phone.get(field, "objectFrames"))[9], 9);
		int lane = (Integer) Phone.get(freeze, "targetX");
		while (field.player.posX != lane)
			Phone.press(field.player.posX < lane ? Phone.RIGHT : Phone.LEFT);
		Phone.waitFor("the freeze caught", () -> field.aliveCount == 0, 10);
		Phone.sleep(200);
		// Shortly after the catch, message is "0" and pickupType is 0, showing the freeze has
		// already ended.
		assertEquals("0", Phone.get(field, "message"));
		assertEquals(0, Phone.get(field, "pickupType"));
		Phone.quit();
	}
}
