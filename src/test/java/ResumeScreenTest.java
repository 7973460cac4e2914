import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ResumeScreenTest
{
	@Test
	public void hidingTheCanvasInALevelShowsPressAnyKeyThenTheOptionsMenu()
	{
		Phone.play(0);
		GameScreen.display.setCurrent(new Form("a call"));
		Phone.waitFor("the canvas hidden", () -> GameScreen.suspended, 5);
		GameScreen.display.setCurrent(Phone.screen);
		Phone.waitFor("the resume screen", () -> GameScreen.screenState == 32, 5);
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
