/*
 * Starts the MIDlet with music declined and checks that it reaches the main menu, state 10, with
 * the first item selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GameStartTest
{
	@Test
	public void startsInTheEmulatorAndReachesTheMainMenu()
	{
		Phone.start();
		assertEquals(10, GameScreen.screenState);
		assertFalse(MainCanvas.musicEnabled);
		assertEquals(GameMidlet.strings[0], Phone.selected());
	}
}
