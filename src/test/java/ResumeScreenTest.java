/*
 * Hides the canvas in the middle of a level by showing another Form, as an incoming call would,
 * then shows the canvas again. The game must come back on resume screen 32 and close its old MIDI
 * players. After a key it shows optionsMenu, from which SOFT_RIGHT resumes the level and item 8
 * quits.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class ResumeScreenTest
{
	@Test
	public void hidingTheCanvasInALevelShowsPressAnyKeyThenTheOptionsMenu()
	{
		Phone.start(true);
		Phone.play(0);
		Player[] players = (Player[]) Phone.get(MainCanvas.class, "midiPlayers");
		GameScreen.display.setCurrent(new Form("a call"));
		Phone.waitFor("the canvas hidden", () -> GameScreen.suspended, 5);
		GameScreen.display.setCurrent(Phone.screen);
		Phone.waitFor("the resume screen", () -> GameScreen.screenState == 32, 5);
		// the music is loaded again: the old players are let go
		Phone.waitFor("the old players closed", () -> players[4].getState() == Player.CLOSED, 5);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu();
		assertEquals(Phone.get(Phone.screen, "optionsMenu"), Phone.menu());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the level again", () -> GameScreen.screenState == 0 && Playfield.state == 0, 5);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.choose(8);
		Phone.waitForMenu();
	}
}
