import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class HighScoreServerTest
{
	private Process server;

	@Test
	public void submitsAndViewsOnlineScoresThroughTheMenus() throws Exception
	{
		Phone.mainMenu();
		Phone.choose(3);
		Phone.choose(31);
		assertEquals(GameMidlet.strings[35], Phone.dialog(31));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMenu();
		assertEquals(Phone.get(Phone.screen, "highScoreMenu"), Phone.menu());
		Phone.press(Phone.SOFT_RIGHT);

		Phone.playIntoTheTable(true);
		Phone.quit();
		int score = Playfield.score;
		Phone.enterName("Online");
		Phone.dialog(3);
		Phone.press(Phone.FIRE);

		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/HighScoreServer.java").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		Phone.waitFor("the stand-in", () -> {
			try (Socket s = new Socket("localhost", 8642))
			{
				return true;
			} catch (Exception e)
			{
				return false;
			}
		}, 30);
		Phone.mainMenu();
		Phone.choose(3);
		Phone.choose(32);
		String rank = GameMidlet.strings[40] + "1\n\n1. Online " + score;
		assertTrue(Phone.dialog(31).startsWith(rank));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.choose(32);
		assertEquals(GameMidlet.strings[34], Phone.dialog(31));
		Phone.press(Phone.SOFT_RIGHT);

		Phone.start();
		Phone.choose(3);
		Phone.choose(31);
		String list = Phone.dialog(31);
		assertTrue(list, list.startsWith("1. Online " + score));
		assertFalse(list.contains(GameMidlet.strings[40]));
	}

	@After
	public void stopServer()
	{
		if (server != null)
			server.destroy();
	}
}
