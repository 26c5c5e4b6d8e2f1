package Game;

import java.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.jalvirel.mad.MadGame;
import com.jalvirel.mad.SoundPlayer;

/**
 * Test helper: starts Game.TDF in MicroEmulator's headless runner (the MIDlet on the system class
 * loader, so its statics are the test's), presses keys through the emulator's display and steps
 * frames the way the frame timer does.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static Image shot;
	static Graphics screen;

	/** Starts the game with no record store yet. */
	static void start () throws Exception {
		// Deletes every file in each suite folder under ~/.microemulator, so a test class starts
		// with no record store from an earlier run.
		File[] suites = new File (System.getProperty ("user.home"), ".microemulator").listFiles ();
		for (int i = 0; suites != null && i < suites.length; ++i) {
			File[] stores = suites [i].listFiles ();
			for (int j = 0; stores != null && j < stores.length; ++j)
				stores [j].delete ();
		}
		run ();
	}

	/**
	 * Starts the MIDlet with its record stores in files, as the emulator's window keeps them (its
	 * memory stores close a store opened twice at the first close, which loadRecord does); once
	 * the frame timer has built the first screen it is held, and frames () steps the game instead.
	 */
	static void run () throws Exception {
		Headless.main (new String[] { "--rms", "file", "--usesystemclassloader", "Game.TDF",
				"--propertiesjad", "target/midlet/MANIFEST.MF" });
		// Waits up to 10 seconds for the MIDlet to build its menu.
		long end = System.currentTimeMillis () + 10000;
		while (TDF.game == null || TDF.game.menu == null)
			if (System.currentTimeMillis () > end)
				throw new AssertionError ("the MIDlet did not start");
			else
				Thread.sleep (20);
		// With the frame timer held, only frames () updates and paints, so the tests decide when
		// game time moves.
		MadGame.canvas.pause ();
		Thread.sleep (100);
		// Frames paint into this off-screen image, the size of the game screen, and pixel () reads
		// it.
		shot = Image.createImage (GameCanvas.screenWidth, GameCanvas.screenHeight);
		screen = shot.getGraphics ();
	}

	/** Timer ticks: update, then paint. */
	static void frames (int n) {
		// TDF.game becomes null once the MIDlet exits, which ends the loop.
		for (int i = 0; i < n && TDF.game != null; ++i) {
			GameCanvas game = TDF.game;
			game.onUpdate ();
			game.onPaint (screen);
		}
	}

	static void press (int key) throws Exception {
		MIDletBridge.getMIDletAccess ().getDisplayAccess ().keyPressed (key);
		// Gives the emulator time to deliver the key to the canvas before the next frame.
		Thread.sleep (30);
	}

	static void release (int key) throws Exception {
		MIDletBridge.getMIDletAccess ().getDisplayAccess ().keyReleased (key);
		Thread.sleep (30);
	}

	/** A press and release with a frame after each, as a person taps a key. */
	static void tap (int key) throws Exception {
		press (key);
		frames (1);
		release (key);
		frames (1);
	}

	static void taps (int key, int n) throws Exception {
		for (int i = 0; i < n; ++i)
			tap (key);
	}

	/** The MenuScreen.setScreen id on show. */
	static int screenId () throws Exception {
		// The field is static, so no instance is passed.
		return ((Integer) field (MenuScreen.class, null, "currentScreen")).intValue ();
	}

	static Object field (Class c, Object o, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField (name);
		f.setAccessible (true);
		return f.get (o);
	}

	static int playerState (int slot) throws Exception {
		return ((Player[]) field (SoundPlayer.class, null, "players")) [slot].getState ();
	}

	/** Frames until the game state is reached (0 menu, 1 race), at most n. */
	static void untilState (int state, int n) {
		// State 1 means a level exists and the menu is gone.
		for (int i = 0; i < n && !(state == 0 ? TDF.game.menu != null : GameCanvas.level != null && TDF.game.menu == null); ++i)
			frames (1);
	}

	/**
	 * Rides the race on to its end. Riding well pedals while there is energy, eases off to win
	 * it back and hops before rough ground; otherwise no key is pressed.
	 */
	static void ride (boolean well) throws Exception {
		boolean easing = false;
		int held = 0;
		// The race-time bound ends the loop if the race never finishes.
		while (GameCanvas.nextState == 1 && GameCanvas.level.raceTime < 300000) {
			Level level = GameCanvas.level;
			if (well) {
				Racer p = level.player;
				// Easing starts below 8 and stops above 40 energy units, so the key does not flip
				// every frame.
				if (p.energy < (8 << 16))
					easing = true;
				else if (p.energy > (40 << 16))
					easing = false;
				int key = easing ? LEFT : RIGHT;
				if (key != held) {
					if (held != 0)
						release (held);
					press (held = key);
				}
			}
			// Looks 40 pixels ahead of the player for rough ground.
			int tile = level.tileAt ((level.player.x >> 16) + 40);
			boolean hop = well && level.player.hop == 0 && (level.track [(tile << 1) + 1] & 1) != 0;
			if (hop)
				press (FIRE);
			frames (1);
			if (hop)
				release (FIRE);
		}
		if (held != 0)
			release (held);
	}

	/** The colour of a pixel of the last painted frame. */
	static int pixel (int x, int y) {
		int[] rgb = new int [1];
		shot.getRGB (rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so colours compare as rrggbb.
		return rgb [0] & 0xFFFFFF;
	}
}
