/*
 * Full-screen canvas that owns MIDI playback and key mapping. loadMusic builds five prefetched
 * players from "0.mid" to "4.mid" and keeps their bytes in midiData, so later reloads skip the
 * resource read. playMusic, stopMusic and resumeMusic share currentPlayer and
 * GameScreen.pendingTrack. The visibility callbacks clear keys and set GameScreen's suspend, busy
 * and pause flags, and keyToAction turns key codes into bit flags.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MainCanvas extends GameCanvas
{

	public static boolean sfxEnabled = true;
	public static boolean musicEnabled = true;
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final String[] keyNames = new String[] { "4", "6"};
	private static Player[] midiPlayers;
	public static byte[][] midiData = null;
	private static Player currentPlayer;

	public MainCanvas()
	{
		super(false);
		setFullScreenMode(true);
	}

	public static void loadMusic()
	{
		// Players from an earlier load are closed before the array is replaced.
		if (midiPlayers != null)
			for ( int i = 0; i < midiPlayers.length; i++ )
				if (midiPlayers[i] != null)
					midiPlayers[i].close();
		try
		{
			Player player;
			midiPlayers = new Player[5];
			if (midiData == null)
				midiData = new byte[5][];
			// An exception ends the loop, so the failing entry and every later one stay null.
			for ( int i = 0; i < midiPlayers.length; i++ )
			{
				if (midiData[i] == null)
					midiData[i] = GameScreen.readResource(i + ".mid");
				ByteArrayInputStream mis = new ByteArrayInputStream(midiData[i]);
				player = Manager.createPlayer(mis, "audio/midi");
				midiPlayers[i] = player;
				player.realize();
				player.prefetch();
			}
		} catch (Exception e)
		{
		}
		final VolumeControl volume;
		// Only the first player's volume is set.
		if (midiPlayers[0] != null && (volume = (VolumeControl) midiPlayers[0].getControl("VolumeControl")) != null)
		{
			volume.setLevel(100);
		}
	}

	/**
	 * Returns true when no restart is needed. Otherwise it reloads every player, restarts the
	 * pending track looped, and reports whether playback actually started.
	 */
	public final boolean resumeMusic()
	{
		if (musicEnabled && GameScreen.pendingTrack != -1 && !isPlaying())
		{
			loadMusic();
			playMusic(GameScreen.pendingTrack, true);
			return isPlaying();
		}
		return true;
	}

	private static boolean isPlaying()
	{
		if (currentPlayer != null)
		{
			if (currentPlayer.getState() == Player.STARTED)
				return true;
			else
				return false;
		} else
			return false;
	}

	public static boolean playMusic(final int track, final boolean loop)
	{
		// Only a looping track is remembered for resumeMusic, and a one-shot play clears it.
		// Returns true without playing while music is off or the game is suspended.
		GameScreen.pendingTrack = loop ? track : -1;
		if (musicEnabled && !GameScreen.suspended)
		{
			try
			{
				stopMusic();
				Thread.sleep(30);
				currentPlayer = midiPlayers[track];
				// A loop count of -1 repeats the track indefinitely.
				currentPlayer.setLoopCount(loop ? -1 : 1);
				currentPlayer.start();
				return true;
			} catch (Exception e)
			{
				return false;
			}
		} else
			return true;
	}

	public static void stopMusic()
	{
		try
		{
			if (currentPlayer != null)
			{
				currentPlayer.stop();
				currentPlayer.deallocate();
				currentPlayer = null;
			}
		} catch (Exception e)
		{}
	}

	@Override
	public void paint(Graphics g)
	{
	}

	public final void hideNotify()
	{
		GameScreen.clearKeys();

		GameScreen.suspended = true;
		GameScreen.busy = true;
		GameScreen.requestPause = true;
		// Music stops only when this canvas is the one on display.
		if (GameScreen.display.getCurrent() == this)
			stopMusic();
	}

	public final void showNotify()
	{
		GameScreen.clearKeys();

		GameScreen.waitingForInit = true;
		GameScreen.suspended = false;
	}

	// Maps a key code to the game's key bit flag
	public final int keyToAction(int keyCode)
	{
		// The explicit codes are tested before getGameAction, so they win over any device mapping
		// of the same key. Code -11 maps to 0, meaning no flag, and digits 1, 3, 7 and 9 get their
		// own bits from 512 to 4096.
		if (keyCode == -11)
			return 0;
		if (keyCode == '5')
			return 64;
		if (keyCode == -6)
			return 128;
		if (keyCode == -7)
			return 256;
		if (keyCode == '2')
			return 2;
		if (keyCode == '8')
			return 4;
		if (keyCode == '4')
			return 8;
		if (keyCode == '6')
			return 16;
		if (keyCode == '1')
			return 512;
		if (keyCode == '3')
			return 1024;
		if (keyCode == '7')
			return 2048;
		if (keyCode == '9')
			return 4096;
		switch ( getGameAction(keyCode) )
		{

		case UP:
			return 2;
		case DOWN:
			return 4;
		case LEFT:
			return 8;
		case RIGHT:
			return 16;
		case FIRE:
			return 64;
		// Any unmapped key yields 32.
		default:
			return 32;
		}

	}

}
