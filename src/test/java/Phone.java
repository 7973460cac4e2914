import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the suite in MicroEmulator's headless runner, as a phone runs it, presses the
 * game's own key codes and reads what the game shows.
 */
final class Phone
{
	/**
	 * Keypad keys are their digits' character codes: UP is '2', which is 50.
	 */
	static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * Jerry's posX in each of the three lanes, left to right, 30208 apart.
	 */
	static final int[] LANES = { 37888, 68096, 98304 };
	static GameScreen screen;

	static void start()
	{
		start(false);
	}

	/** Starts the MIDlet (again, when it ran before), answers the music question and waits for the main menu. */
	static void start(boolean music)
	{
		// The first start launches MicroEmulator's headless runner in this JVM on a 240 by 320
		// screen; later starts reuse it.
		if (MIDletBridge.getMicroEmulator() == null)
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
					"--propertiesjad", "src/main/suite/MANIFEST.MF", "GameMidlet" });
		else
		{
			// Clearing running ends the old game loop; the next MIDlet is started only once the
			// old one is gone.
			if (screen != null && screen.running)
				screen.running = false;
			waitFor("the old MIDlet to end", () -> MIDletBridge.getMIDletContext() == null
					|| MIDletBridge.getMIDletContext().isLauncher(), 5);
			// the classes outlive the MIDlet in this JVM: a phone starts with these fresh
			GameScreen.requestPause = false;
			GameScreen.unlockStage = GameScreen.currentLevel = 0;
			GameScreen.uploadAllowed = true;
			set(GameScreen.class, "bestScore", 0);
			set(GameScreen.class, "highScorePlayer", "");
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		waitFor("the music question", () -> GameMidlet.instance != null && get(GameMidlet.instance, "game") != null
				&& GameScreen.screenState == 70, 10);
		screen = (GameScreen) get(GameMidlet.instance, "game");
		// slideState 2 is what every wait here takes as fully slid open.
		waitFor("the question's box", () -> screen.slideState == 2, 5);
		// The question's first item answers yes; DOWN picks the second.
		if (!music)
			press(DOWN);
		press(FIRE);
		waitFor("the splash screen", () -> GameScreen.screenState == 22 && (Integer) get(screen, "timer") == 1, 20);
		press(FIRE);
		waitForMenu();
	}

	/** The main menu, ready for keys: the running game's, or a new start's. */
	static void mainMenu()
	{
		if (screen != null && screen.running)
		{
			// waitForMenu fails after 20 seconds, for example in a level; the failure is swallowed
			// and the MIDlet is started again.
			try
			{
				waitForMenu();
				if (isMainMenu())
					return;
			} catch (AssertionError e)
			{}
		}
		start();
	}

	static boolean isMainMenu()
	{
		// Compares array references: the main menu is one of these two arrays.
		return menu() == get(screen, "mainMenuItems") || menu() == get(screen, "playMenuItems");
	}

	static void waitForMenu()
	{
		waitFor("a menu", () -> (GameScreen.screenState == 10 || GameScreen.screenState == 11)
				&& screen.slideState == 2, 20);
	}

	static String[] menu()
	{
		return (String[]) get(screen, "currentMenu");
	}

	static String selected()
	{
		return menu()[(Integer) get(screen, "selectedIndex")];
	}

	/** Moves down the current menu to the item and fires it. */
	static void choose(int string)
	{
		waitForMenu();
		// Compares references, and fails once DOWN has been pressed as often as the menu has
		// items.
		for ( int i = 0; selected() != GameMidlet.strings[string]; i++ )
		{
			assertTrue("no item " + GameMidlet.strings[string], i < menu().length);
			press(DOWN);
		}
		press(FIRE);
	}

	/** The open dialog's lines, once it has slid open. */
	static String dialog(int title)
	{
		waitFor("dialog " + title, () -> (GameScreen.screenState == 15 || GameScreen.screenState == 16)
				&& screen.slideState == 2, 30);
		assertTrue(GameMidlet.strings[title].equals(get(screen, "dialogTitle")));
		return String.join("\n", (String[]) get(screen, "dialogLines"));
	}

	static void press(int key)
	{
		// Each press keeps the key down 150 ms and waits 100 ms after, so a press takes about 250
		// ms.
		screen.keyPressed(key);
		sleep(150);
		screen.keyReleased(key);
		sleep(100);
	}

	static void hold(int key, int ms)
	{
		screen.keyPressed(key);
		sleep(ms);
		screen.keyReleased(key);
	}

	/** Plays level 1 until the score enters the table (and beats the best one). */
	static void playIntoTheTable(boolean best)
	{
		play(0);
		// Index 9 is the lowest of the ten table scores.
		int lowest = ((int[]) get(GameScreen.class, "highScoreValues"))[9];
		int passing = best ? Math.max(lowest, (Integer) get(GameScreen.class, "bestScore")) : lowest;
		// Also keeps playing while state 30 lasts, so it never returns during that state.
		while (Playfield.score <= passing || Playfield.state == 30)
			catchNext();
	}

	/** Ends the game through the options menu. */
	static void quit()
	{
		press(SOFT_RIGHT);
		choose(8);
	}

	/** Plays the level from the main menu, up to the end of its banner. */
	static void play(int level)
	{
		mainMenu();
		GameScreen.currentLevel = level;
		choose(0);
		waitFor("the level", () -> GameScreen.screenState == 0 && Playfield.state == 0, 30);
	}

	/** Types the name into the new high score's form and confirms it. */
	static void enterName(String name)
	{
		Form form = nameForm();
		((TextField) form.get(0)).setString(name);
		command(form, 44);
	}

	static Form nameForm()
	{
		// and the canvas hidden: a person answers the form after that
		waitFor("the name form", () -> GameScreen.display.getCurrent() instanceof Form && GameScreen.suspended, 10);
		return (Form) GameScreen.display.getCurrent();
	}

	/** Fires the form's command with that label, as its soft key does. */
	static void command(Form form, int label)
	{
		try
		{
			// getCommands is not part of the MIDP API, so it is reached by reflection.
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			for ( Object command : (Vector<?>) commands.invoke(form) )
				if (((Command) command).getLabel() == GameMidlet.strings[label])
					screen.commandAction((Command) command, form);
		} catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static Playfield field()
	{
		return (Playfield) get(screen, "playfield");
	}

	static int lives()
	{
		return (Integer) get(field(), "lives");
	}

	/** Plays as a person would: Jerry goes to the lane of the object that comes down next. */
	static void catchNext()
	{
		Projectile next = null;
		for ( Projectile p : (Projectile[]) get(field(), "enemies") )
			if (p.getRemaining() != -1 && (next == null || p.getRemaining() < next.getRemaining()))
				next = p;
		// One press per call; callers loop until Jerry stands in the lane.
		if (next != null && field().player.posX != LANES[next.state])
		{
			int x = field().player.posX;
			press(x < LANES[next.state] ? RIGHT : LEFT);
		} else
			sleep(20);
	}

	static void waitFor(String what, BooleanSupplier condition, int seconds)
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what + " (screen " + GameScreen.screenState + ")",
					System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static Object get(Object target, String name)
	{
		try
		{
			// A Class target reads a static field.
			return declaredField(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value)
	{
		try
		{
			declaredField(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Field declaredField(Object target, String name)
	{
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		Field f = null;
		// Walks up the superclasses until one declares the name; a name none declares ends in a
		// NullPointerException past Object.
		for ( ; f == null; c = c.getSuperclass() )
			for ( Field each : c.getDeclaredFields() )
				if (each.getName().equals(name))
					f = each;
		f.setAccessible(true);
		return f;
	}

	static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}
