/*
 * Exercises online scores from the high-score submenu in three setups: with no server listening,
 * with a local server that answers without success, and with stubs/HighScoreServer.java running in
 * a second JVM on port 8642. That process is kept in a field so that the @After method destroys it
 * even when an assertion fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HighScoreServerTest
{
	private Process server;

	@Test
	public void submitsAndViewsOnlineScoresThroughTheMenus() throws Exception
	{
		Phone.mainMenu();
		Phone.choose(3);
		Phone.choose(31);
		// With nothing listening, both viewing (31) and submitting (32) show string 35.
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
		Phone.choose(3);
		Phone.choose(32);
		assertEquals(GameMidlet.strings[35], Phone.dialog(31));
		Phone.press(Phone.SOFT_RIGHT);
		// a server that answers, but not with success (status 0)
		HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		refusing.createContext("/", exchange -> {
			// The twelve zero bytes are the whole reply; highscoreUrl points at this server for
			// one submit only and is restored afterwards.
			exchange.sendResponseHeaders(200, 12);
			exchange.getResponseBody().write(new byte[12]);
			exchange.close();
		});
		refusing.start();
		String url = (String) Phone.get(Phone.screen, "highscoreUrl");
		Phone.set(Phone.screen, "highscoreUrl", "http://localhost:" + refusing.getAddress().getPort() + "/");
		Phone.choose(32);
		assertEquals(GameMidlet.strings[35], Phone.dialog(31));
		refusing.stop(0);
		Phone.set(Phone.screen, "highscoreUrl", url);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMenu();
		Phone.press(Phone.SOFT_RIGHT);

		// Runs the server's source with the same JDK, then polls until its port accepts a
		// connection.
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
		// The first submit answers with rank 1 and the list; submitting again shows string 34.
		String rank = GameMidlet.strings[40] + "1\n\n1. Online " + score;
		assertTrue(Phone.dialog(31).startsWith(rank));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.choose(32);
		assertEquals(GameMidlet.strings[34], Phone.dialog(31));
		Phone.press(Phone.SOFT_RIGHT);

		// After a restart, viewing lists the submitted score first, without the rank line.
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
