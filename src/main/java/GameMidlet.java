/*
 * Boots the game: the constructor publishes instance, loads the string table from /lang.dat and
 * builds the GameScreen, while the lifecycle callbacks flag pauses and save state on exit. Static
 * helpers look strings up by index and fill "%U" placeholders.
 */
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{

	public static GameMidlet instance;
	public static String[] strings;
	private GameScreen game;

	public GameMidlet()
	{

		instance = this;

		// Must follow the instance assignment, because loadStrings reads the resource through
		// instance's class.
		loadStrings("/lang.dat");

		game = new GameScreen(this);

	}

	public final void startApp()
	{
	}

	public final void pauseApp()
	{
		if (game != null)
			GameScreen.busy = true;
	}

	public final void destroyApp(boolean unconditional)
	{
		GameScreen.saveRecordStore("TJ2");
		game.running = false;
	}

	public static void loadStrings(final String path)
	{
		DataInputStream in;
		try
		{
			in = new DataInputStream(instance.getClass().getResourceAsStream(path));
			// The format is an int count followed by that many UTF strings. Any exception is
			// swallowed, which leaves the table unset or partly filled.
			strings = new String[in.readInt()];
			for ( int i = 0; i < strings.length; i++ )
				strings[i] = in.readUTF();
			in.close();
		} catch (Exception e)
		{}
	}

	public static String getString(int code)
	{
		return strings[code];
	}

	/**
	 * Each argument fills the next "%U" from the left, so "%U of %U" with {"3","5"} gives "3 of
	 * 5". Arguments left over once no token remains change nothing.
	 */
	public static String formatString(final int ID, String[] args)
	{
		String s = new String(getString(ID));
		if (args.length == 1)
			s = replaceFirst(s, "%U", args[0]);
		else for ( int i = 0; i < args.length; i++ )
			s = replaceFirst(s, "%U", args[i]);

		return s;
	}

	public static String replaceFirst(final String s, final String token,
			final String replaceWith)
	{
		final int tokenAt = s.indexOf(token);
		// check whether token exist (contains) function before operation
		return tokenAt != -1 ? new StringBuffer().append(s.substring(0, tokenAt))
				.append(replaceWith).append(s.substring(tokenAt + token.length()))
				.toString() : s;
	}

}
