/*
 * Drives the game loop on top of MadGame. onUpdate either advances a curtain transition or, when
 * none is running, applies a pending state change and ticks the menu or the level. onPaint draws
 * the screen named by nextState, then the pause dialog and the curtain. changeState tears down the
 * old screen and builds the new one, and sets switching while it works so that painting skips
 * half-built objects. Key presses fold into the keyState bitmask through keyToAction. Shared
 * statics (racer tables, random, font, level) live here, and profile and session data persist in
 * the "TDF" record store.
 */
package Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.jalvirel.mad.ImageUtil;
import com.jalvirel.mad.MadGame;
import com.jalvirel.mad.MadResource;
import com.jalvirel.mad.SoundPlayer;

public final class GameCanvas extends MadGame {

	// ============================================================

	public static final int STATE_MENU			= 0;
	public static final int STATE_GAME			= 1;
	public static final int STATE_QUIT			= 3;

	public static final byte STATE_NONE			= -1;

	/**
	 * Text id for the dialog's first option; it also sizes the dialog box.
	 */
	public static final int MENU_CONTINUE		= 89;

	/**
	 * Single-bit actions OR-ed into keyState. Diagonal keys combine two bits, e.g. KEY_NUM1 gives
	 * 0x4 + 0x1 = 0x5.
	 */
	public static final byte ACTION_NONE		= 0x0;
	public static final byte ACTION_LEFT		= 0x1;
	public static final byte ACTION_RIGHT		= 0x2;
	public static final byte ACTION_UP			= 0x4;
	public static final byte ACTION_DOWN		= 0x8;
	public static final byte ACTION_JUMP		= 0x10;
	public static final byte ACTION_SOFT_LEFT	= 0x1 << 5;
	public static final byte ACTION_SOFT_RIGHT	= 0x40;

	public static final int TRANSITION_ZOOM		= 0;
	public static final int TRANSITION_READY	= 1;

	/**
	 * Record 1 holds the profile. saveRecord and loadRecord treat any other id as session data.
	 */
	public static final int RECORD_LEVEL		= 1;

	// ============================================================

	public static TDF tdf;

	/**
	 * Five-entry high-score tables, stored in the RECORD_LEVEL record.
	 */
	public static int[]
		highTimes, highMountainPoints, highSprintPoints;

	public static Font font = null;
	public static int fontHeight;
	public static boolean shown = false, 	// reflects current Canvas state
			switching = false;		// lock changeState and drawing routines

	/**
	 * keyState holds the bits of keys still down. lastKey is the action of the latest press and is
	 * reset to -1 after every update.
	 */
	static byte keyState, lastKey;

	/**
	 * State that is currently built. Starting at -1 makes the first update run changeState and
	 * build state 0, the menu.
	 */
	private static int prevState = -1;
	public static int nextState = 0;

	/**
	 * -1 means no transition. While it is TRANSITION_READY, the curtain covers the screen and the
	 * state swap waits for the curtain to finish.
	 */
	public static int transition = -1;
	private static int pendingState = STATE_NONE;
	public static byte delay = 0;
	/**
	 * When timed is set, the curtain may stay fully open until deadline unless a key is held.
	 */
	private static boolean timed = false;
	private static long deadline = 0;

	/**
	 * Half-extents of the curtain window in 16.16; the clip width is viewW >> 15, i.e. twice the
	 * pixel half-width.
	 */
	private static int viewW, viewH;
	private static int growW, growH;

	public MenuScreen menu;
	private Image logo;

	public static int screenWidth, screenHeight;
	private boolean inDialog;					// pause dialog shown
	private int dialogChoice;

	// ================================

	public static Level level;			// only 1 level exists at a time
	public static String playerName = "Player";
	public static int currentStage;
	public static int playerRacer;

	public static Random random;

	// ================================

	public int[] teamTextIds =	{ 101, 102, 103, 104, 105, 106, 107 };
	public int[] racerNameIds =	{ 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127,
			128 };
	public int[] teamTypes =	{ 1, 0, 0, 2, 3, 4, 5 };
	public static int[] staminaStats =	{ 40, 30, 32, 30, 75, 70, 80, 30, 80, 90, 50, 70, 35, 30, 40, 60, 70, 80, 40, 45, 50 };
	public static int[] speedStats =	{ 95, 79, 65, 50, 56, 70, 86, 50, 90, 70, 30, 53, 70, 80, 50, 30, 37, 35, 40, 60, 80 };
	public static int[] climbingStats =	{ 50, 80, 60, 40, 67, 27, 78, 60, 70, 90, 60, 40, 30, 42, 50, 70, 80, 50, 30, 48, 63 };
	public static int[] teamSheetIds =	{ 199, 200, 201, 202, 203, 204, 205 };

	// ================================

	public int[] pathPoints;

	// ================================ ** persistent

	public static int[] stageTimes = new int [21], overallTimes = new int [21], sprintPoints = new int [21], mountainPoints = new int [21];

	// ==================================================

	public static int soundFlags;
	/**
	 * Sounds loaded since the last stopSounds. It is capped at 2 to match initPlayers(2).
	 */
	private static byte soundCount = 0;

	// ===================================================

    public GameCanvas(TDF midlet) {

    	super (midlet, 175, 55);

		pathPoints = new int [] { 67, 12, 67, 16, 61, 12, 59, 3, 46, 2, 27, 7, 22, 14, 18, 15, 7, 17, 20, 50, 18, 58, 27, 62, 31, 59, 45,
									56, 53, 49, 61, 45, 60, 40, 64, 36, 52, 32, 48, 28, 36,	 13 };


    	canvas.setFullScreenMode (true);

		MadResource.setSourceMode (0);

		// On first run, creates three empty records so that setRecord on ids 1 to 3 has records to
		// replace. Any failure is ignored.
		try {
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore ("TDF", true)).getNumRecords () == 0) {
				rs.addRecord (null, 0, 0);	// profile
				rs.addRecord (null, 0, 0);	// session
				rs.addRecord (null, 0, 0);
			}
			rs.closeRecordStore ();
		} catch (Exception e) { }

    	tdf = midlet;

		screenWidth = canvas.getWidth ();
		screenHeight = canvas.getHeight ();

    	level = null;
    	menu = null;

		viewH = viewW = -1;

    	highTimes = new int [5];
    	highMountainPoints = new int [5];
    	highSprintPoints = new int [5];

    	random = new Random (now ());	// seed

		font = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight ();

		// Runs last because it writes into the highTimes arrays allocated above.
		loadRecord (RECORD_LEVEL);
    }

    	static final long now () /* ms */ { return java.lang.System.currentTimeMillis (); }

	/**
	 * The window restarts at zero and its half-width grows 8 pixels per update, with height scaled
	 * by the aspect ratio. On 176x208, growH is (208*8 << 16)/176, about 9.45 pixels. A timed
	 * curtain waits up to 5 seconds.
	 */
	public static final void startTransition (int nxtState, boolean timed) {

		pendingState = nxtState;
		transition = TRANSITION_READY;

		GameCanvas.timed = timed;
		if (timed)
			deadline = now () + 5000;

		// new transition
		GameCanvas.viewW = GameCanvas.viewH = 0;
		growW = (8 << 16);
		growH = ((screenHeight * 8) << 16) / screenWidth;
	}

	public static final void stopSounds	() {

		SoundPlayer.releaseAll ();
		SoundPlayer.initPlayers (2);
		soundCount = 0;
	}
	
    /**
     * Loads at most two resources between stopSounds calls; later calls do nothing.
     */
    static final void playSound (int id) {

		if (soundCount >= 2 /*channels (player buffer alloc (max=2))*/) return;

		SoundPlayer.loadSound (MadResource.getRawData (id));
		++ soundCount;
	}

    static final void playSoundIfEnabled (int id) {

		// Plays only when bit 0 of soundFlags is set and id is below 2.
		if ((soundFlags & 1) == 0 || id >= 2) return;

		SoundPlayer.playLoadedSound (id);
	}

	/**
	 * Stops each loaded slot from 0 to soundCount-1. Unlike stopSounds, it leaves soundCount
	 * unchanged.
	 */
	static final void silenceSounds () {

		for (int i = 0; i < soundCount; ++i)
			SoundPlayer.stopSound (i);
	}

	public final void changeState () {	// handle state transition

		switching = true;

		// Resetting the count here lets the new state's playSound calls fill both channels.
		stopSounds ();	// cancel everything

		// Tears down what the outgoing state built. Level must be disposed before its reference is
		// dropped.
		switch (prevState) {	// state BEFORE change

			case STATE_MENU:
				menu = null; break;
			case STATE_GAME:
				logo = null;
				level.dispose ();
				level = null; break;
		}

		prevState = nextState;	// set state

		switch (prevState) {	// state AFTER change

			case STATE_MENU: {

				playSound (172);
				playSound (174);

				menu = new MenuScreen ();
				menu.start ();

			} break;
			case STATE_GAME: {

				// load must run before reset. Any failure becomes a RuntimeException, so the game
				// never runs with a partly built level.
				try {
					level = new Level ();
					level.load (currentStage);
					level.reset ();
					logo = loadImage (225);

					playSound (173); playSoundIfEnabled (0);

					inDialog = false;

				} catch (Exception re) { throw new RuntimeException ("Unable to load: " + re); }

			} break;
		}

		// Clears keys held across the switch so they do not act in the new screen.
		keyState = 0;
		lastKey = -1;

		switching = false;
	}

    public final void onUpdate () {

		if (transition != -1) {

			boolean canEnd = true;

			GameCanvas.viewW += GameCanvas.growW;
			GameCanvas.viewH += GameCanvas.growH;

			// The window is fully open once its half-width passes half the screen plus 8 pixels.
			// On a 176-wide screen that is 96 pixels; it is then clamped back to exactly 88.
			if (GameCanvas.viewW > ((screenWidth << 15) + (8 << 16))) {

				canEnd = true;
				if (timed && (now () < deadline) && keyState == 0) canEnd = false;

				if (canEnd) {

					timed = false;
					// Only nextState changes here. changeState runs on the next update, once
					// transition is -1.
					if (transition == TRANSITION_READY)
						nextState = pendingState;

					transition = -1;	// disable
				}

				GameCanvas.viewW = (screenWidth << 15);
				GameCanvas.viewH = (screenHeight << 15);
			}

		} else {

			if (nextState != prevState)
				changeState ();	// important

			switch (prevState) {

				case STATE_MENU: menu.update (); break;
				case STATE_QUIT: tdf.quit (); break;
				// game
				case STATE_GAME: {

					// Up and down wrap the choice between 0 and 1. Jump or left soft confirms, and
					// choice 1 returns to the menu.
					if (inDialog) {

						if (keyState == ACTION_UP) {
							keyState = 0;
							-- dialogChoice;
							if (dialogChoice < 0)
								dialogChoice = 1;
						}
						else if (keyState == ACTION_DOWN) {
							keyState = 0;
							++ dialogChoice;
							if (dialogChoice >= 2)
								dialogChoice = 0;
						}
						else if ((keyState &ACTION_JUMP) != 0 || (keyState &ACTION_SOFT_LEFT) != 0) {
							// Clears both confirm bits so a single press is consumed once.
							keyState &= ~(ACTION_JUMP + ACTION_SOFT_LEFT); // 0x10 + 0x20
							inDialog = false;
							if (dialogChoice != 0) {
								nextState = STATE_MENU;
								delay = 5; // transition to menu
							}
						}

						// Once the dialog closes, clearing all keys keeps the confirming press out
						// of the level's update.
						if (!inDialog) {
							keyState = 0;
							lastKey = -1;
						}

					} else {

						if ((keyState &ACTION_SOFT_LEFT) != 0) {
							keyState &= ~ACTION_SOFT_LEFT;
							openDialog ();
						}
						level.update ();
					}

				}
			}
		}

		lastKey = -1;
    }

    public final void onPaint (Graphics g) {

        if (switching) return;

    	g.setFont (font);

    	if (transition == TRANSITION_ZOOM) {
			// Clips to a centred rectangle of viewW >> 15 by viewH >> 15 pixels.
			g.setClip (( screenWidth >> 1) - (viewW >> 16),
					(screenHeight >> 1) - (viewH >> 16),
					viewW >> 15, viewH >> 15);
		} else
			g.setClip (0, 0, screenWidth, screenHeight);	// full screen unless zooming

		// Keyed on nextState, which can run one update ahead of prevState, so each branch checks
		// its object for null.
		switch (nextState) {
			// draw screen (game or menu) which is incoming

			case STATE_MENU: { if (menu != null) menu.paint (g); } break;
			// game
			case STATE_GAME: {

				if (level == null) break;

				level.draw (g);

				g.drawImage (logo, 1, level.groundY - 7, Graphics.TOP | Graphics.LEFT);

				if (inDialog) {

					// The first option plus both arrow markers, measured only to size the box.
					String s = (getText (MENU_CONTINUE) + "-><-");

					int lineH = font.getHeight () + 4 /* padding */;

					int w = font.stringWidth (s); w += 16; // margins

					int _x, _y;

					int h = (lineH * 2) + 8;

					_x = (screenWidth - w) >> 1;
					_y = (screenHeight - h) >> 1;

					// draw box
					g.setColor (0x000000);
					// A black frame, then a white frame one pixel up and to the left, then the
					// fill.
					g.drawRect (_x, _y, w + 1, h + 1);
					g.setColor (0xFFFFFF);
					g.drawRect (_x - 1 , _y - 1, w + 1, h + 1);				// padding = 1
					g.setColor (0x73aa);
					g.fillRect (_x, _y, w, h);

					// draw options
					_y += lineH;

					// Each option is drawn twice, black offset by one pixel as a shadow and then
					// white. With BOTTOM anchoring, _y is each line's baseline.
					for (int i = 0; i < 2; ++i) {

						switch (i) {

							case 0: s = getText (MENU_CONTINUE); break;
							case 1: s = getText (4); break;
						}

						if (i == dialogChoice)
							s = ("->" + s + "<-");

						g.setColor (0x000000);
						drawText (g, s,	(screenWidth >> 1) + 1, _y + 1, Graphics.BOTTOM | Graphics.HCENTER);
						g.setColor (0xFFFFFF); drawText (g, s, (screenWidth >> 1), _y, Graphics.BOTTOM | Graphics.HCENTER);

						_y += lineH;
					}
				}
			}
		}

		// The curtain is a black fill clipped to the growing window. Its message is text 3 when
		// timed, else text 37.
		if (transition == TRANSITION_READY) {

			g.setClip ((screenWidth >> 1) - (viewW >> 16), (screenHeight >> 1) - (viewH >> 16), viewW >> 15, viewH >> 15);

			g.setColor (0x000000);
			g.fillRect (0, 0, screenWidth, screenHeight);
			g.setColor (0xFFFFFF);

			if (timed)
				drawText (g, getText (3), screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
			else drawText (g, getText (37), screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
		}
    }

    public final void onStart () { canvas.startTimer (66, 1); }
    public final void onPause () { canvas.stopTimer (); }
    public final void onClose () { canvas.stopTimer (); }

	/**
	 * Numeric keys are checked before getGameAction, so digits keep their own mapping. Soft keys
	 * -6 and -7 map directly. Unknown keys, or an exception from getGameAction, yield 0.
	 */
	final byte keyToAction (int keyCode) {

		try {

			switch (keyCode) {

				case Canvas.KEY_NUM1: return ACTION_UP + ACTION_LEFT;
				case Canvas.KEY_NUM3: return ACTION_UP + ACTION_RIGHT;

				case Canvas.KEY_NUM7: return ACTION_DOWN + ACTION_LEFT;
				case Canvas.KEY_NUM9: return ACTION_DOWN + ACTION_RIGHT;
				// keyboard - joystick

				case Canvas.KEY_NUM2: return ACTION_UP;
				case Canvas.KEY_NUM6: return ACTION_RIGHT;
				case Canvas.KEY_NUM8: return ACTION_DOWN;
				case Canvas.KEY_NUM4: return ACTION_LEFT;

				case Canvas.KEY_NUM5: return ACTION_JUMP;

				case -6: return ACTION_SOFT_LEFT;		// left soft key
				case -7: return ACTION_SOFT_RIGHT;		// right soft key
			}

			switch (canvas.getGameAction (keyCode)) {

				case Canvas.UP: return ACTION_UP;
				case Canvas.RIGHT: return ACTION_RIGHT;
				case Canvas.DOWN: return ACTION_DOWN;
				case Canvas.LEFT: return ACTION_LEFT;
				case Canvas.FIRE: return ACTION_JUMP;
			}

		} catch (Exception e) { }

		return 0;
	}

    // ================================================

    public final void onKeyPressed (int keyCode) {
    	// Presses accumulate in keyState until released or cleared by a state change or the
    	// dialog.
    	lastKey = keyToAction (keyCode);
    	keyState |= lastKey;
    }

    /**
     * Release clears every bit the key maps to, so a diagonal clears both directions.
     */
    public final void onKeyReleased (int keyCode) { keyState &= ~keyToAction (keyCode); }

   	/**
   	 * Repeated show events are ignored. A fresh show drops keys left over from before.
   	 */
   	public final void onShow () {
    	if (shown)
    		return;

		// clear all events
    	keyState = 0; lastKey = -1;
    	shown = true;
    }

	/**
	 * Sounds are silenced on every call, but the dialog opens only during a game and only when it
	 * is not already open. Opening resets the choice to continue.
	 */
	public final void openDialog () {

		// Opening the dialog stops the active slots.
		silenceSounds ();
		if (!inDialog && prevState == STATE_GAME) {
			inDialog = true;
			dialogChoice = 0;
		}
	}

    /**
     * Hiding pauses a running game through the dialog, and only once per shown period.
     */
    public final void onHide () {

    	if (!shown)
    		return;

		openDialog ();

		shown = false;
    }

    public final void onSizeChanged (int w, int h) {

		screenWidth = w;
		screenHeight = h;
	}

	// ============================================================
	//  general utilities
	// ============================================================

	public static final int[] sortIndices (int[] v, boolean descending) {
		// build index array
		int[] is = new int [v.length];
		// Returns indices that order v, found by insertion sort; v itself is not modified. For
		// descending, the XOR flips the test so equal values also swap, e.g. v={3,5} descending
		// gives {1,0}.
		for (int i = 0; i < is.length; ++i) is [i] = i;

		// sort (insertion O(N^2))
		for (int i = 1, j; i < is.length; ++i)
			for (j = i; j > 0 && (descending ^ (v [is [j]] < v [is [j - 1]])); --j) {
				int tmp = is[j]; is [j] = is [j - 1]; is [j - 1] = tmp; }

		return is;
	}

	/**
	 * Wraps greedily by pixel width using font. If w fits "ab cd" but not "ab cde", then "ab cde"
	 * splits into "ab" and "cde".
	 */
	public static final String[] wrapText (String text, int w) {

		int r = 0, numLines;

		String rs = "";

		int l, lastSpace, pos, startIndex;
		char[] ch = new char [l = text.length ()];
		text.getChars (0, l, ch, 0);

		// First pass builds rs with '\n' at every break and counts those breaks in numLines.
		for (startIndex = (pos = r = 0), lastSpace = -1, numLines = 0; pos < l; ) {

			r += font.charWidth ((ch [pos++]));

			if (ch [pos - 1] == '\n') {

				rs += text.substring (startIndex, pos - 1) + '\n';

				startIndex = pos;

				lastSpace = -1; r = 0;	// reset
				++ numLines;
			}
			else if (ch [pos - 1] == ' ')
				lastSpace = pos - 1;

			// wrap text
			if (r > w) {

				// With no space on the line, it breaks before the overflowing character; the
				// pre-decrement makes that character start the next line.
				if (lastSpace == -1) {

					rs += (text.substring (startIndex, --pos) + '\n');

				} else {

					// Breaks at the last space, and restarting after it drops the space.
					rs += (text.substring (startIndex, lastSpace) + '\n');
					pos = lastSpace + 1;		// leave out space
				}

				startIndex = pos;

				lastSpace = -1;
				r = 0;
				++numLines;
			}
		}

		rs = (rs + text.substring (startIndex));

		// Second pass splits rs at its '\n' characters. Their count equals numLines, so the array
		// holds numLines + 1 lines.
		String[] rv = new String [numLines + 1];
		startIndex = pos = 0;
		for (l = (ch = (rs.toCharArray ())).length, numLines = 0; pos < l; ) {

			if (ch [pos] == '\n') {

				rv [numLines++] = rs.substring (startIndex, pos);
				startIndex = pos + 1;
			}

			++ pos;
		}

		rv [(numLines)] = rs.substring (startIndex);

		return rv;
	}

	/**
	 * Lines are fontHeight apart from _y. Lines wholly above or below the screen are skipped.
	 */
	public static final void drawLines (Graphics g, String[] lines, int _x, int _y, int anchor) {

		if (lines == null) return;

		for (int i = 0; i < lines.length; ++i) {

			int cy;
			if ((cy = _y + (fontHeight * i)) < -fontHeight || cy > screenHeight)
				continue; // don't waste time

			g.drawString (lines [i], _x, cy, anchor);
		}
	}

	/**
	 * Uses the same vertical off-screen test as drawLines, for a single string.
	 */
	public static final void drawText (Graphics g, String s, int x, int y, int anchor) {

		if (y < -fontHeight || y > screenHeight)
			return;

		g.drawString (s, x, y, anchor);
	}

	/**
	 * True only for a non-empty record. A missing store or id gives false.
	 */
	public static final synchronized boolean hasRecord (int record) {

		boolean c = false;

		try {
			RecordStore rs;
            c = (rs = RecordStore.openRecordStore ("TDF", false)).getRecordSize (record) != 0;
            rs.closeRecordStore ();
		} catch (Exception e) { }

		return c;
	}

	/**
	 * The profile layout is UTF name, levelCount, then five triples of high time, mountain and
	 * sprint. Session data is gameMode, currentStage, playerRacer, then 21 triples of overall
	 * time, sprint and mountain. The constructor must have created the record first. Failures are
	 * ignored.
	 */
	public static final synchronized void saveRecord (int record) {

		try {

			RecordStore rs = RecordStore.openRecordStore ("TDF", false);	// R/W

			ByteArrayOutputStream os = new ByteArrayOutputStream ();
			DataOutputStream dos = new DataOutputStream (os);

			if (record == RECORD_LEVEL) {

				dos.writeUTF (playerName);
				dos.writeInt (MenuScreen.levelCount);

				for (int i = 0; i < 5; ++i) {

					dos.writeInt (highTimes [i]);
					dos.writeInt (highMountainPoints [i]);
					dos.writeInt (highSprintPoints [i]);
				}

			} else {

				dos.writeInt (MenuScreen.gameMode);

				dos.writeInt (currentStage);
				dos.writeInt (playerRacer);

				for (int i = 0; i < 21; ++i) {

					dos.writeInt (overallTimes [i]);
					dos.writeInt (sprintPoints [i]);
					dos.writeInt (mountainPoints [i]);
				}
			}

			dos.flush ();

			byte[] data = os.toByteArray ();

			rs.setRecord (record, data, 0, data.length);

			rs.closeRecordStore ();

		} catch (Exception re) {  }
	}

	/**
	 * Reads exactly the layouts saveRecord writes, in the same order. An empty record returns
	 * false. A failure midway returns false and leaves the fields already read changed.
	 */
	public static final synchronized boolean loadRecord (int record) {

		boolean c = false;

		try {

			RecordStore rs = RecordStore.openRecordStore ("TDF", false);

			if (hasRecord (record)) {

				byte[] data = rs.getRecord (record);
				DataInputStream is = new DataInputStream (new ByteArrayInputStream (data));

				if (record == RECORD_LEVEL) {

					playerName = is.readUTF ();
					MenuScreen.levelCount = is.readInt ();

					for (int i = 0; i < 5; ++i) {

						highTimes [i] = is.readInt ();
						highMountainPoints [i] = is.readInt ();
						highSprintPoints [i] = is.readInt ();
					}

				} else {

					MenuScreen.gameMode = is.readInt ();

					currentStage = is.readInt ();
					playerRacer = is.readInt ();

					for (int i = 0; i < 21; ++i) {

						overallTimes [i] = is.readInt ();
						sprintPoints [i] = is.readInt ();
						mountainPoints [i] = is.readInt ();
					}
				}

				c = true;
			}

			rs.closeRecordStore ();

		} catch (Exception re) {  }

		return c;
	}

	/**
	 * Writes zero bytes, so hasRecord returns false afterwards.
	 */
	public static final synchronized void clearRecord (int record) {

		try {

			RecordStore rs = RecordStore.openRecordStore ("TDF", false);	// R/W

			ByteArrayOutputStream os = new ByteArrayOutputStream ();
			DataOutputStream dos = new DataOutputStream (os);
			dos.flush ();

			byte[] data = os.toByteArray ();

			rs.setRecord (record, data, 0, data.length);

			rs.closeRecordStore ();

		} catch (Exception re) {  }
	}

	/**
	 * Replaces the first smallest entry only if val is larger. For v={5,2,7,2,9} and val 4, index
	 * 1 becomes 4.
	 */
	public static final void insertScore (int[] v, int val) {

		int index = 0, min = v [0];
		for (int i = 0; i < v.length; ++i)
			if (v [i] < min) {
				min = (v [i]);
				index = i;
			}

		if (val > v [index])
			v [index] = val;
	}

	/**
	 * Exchange sort, in place, largest first.
	 */
	public static final void sortDescending (int[] v) {
		for (int i = 0; i < v.length; ++i)
			for (int j = (i + 1); j < v.length; ++j)
				if (v [i] < v [j]) { int tmp = v [i]; v [i] = v [j]; v [j] = tmp; }
	}

	static final Image loadImage (int id) {

		return MadResource.getImage (id);
	}

	static final byte[] loadBytes (int id) {

		return MadResource.getRawData (id);
	}

	static final String getText (int id) {

		return MadResource.getString (id);
	}

	// draws frame pf of an image strip split into f equal-width frames
	static final void drawFrame (Graphics g, Image source, int f, int pf, int t, int x, int y, int anchor) {

		int stripWidth = source.getWidth ();
		// For a strip 64 wide with f=4 and pf=2, the region starts at x 32 and is 16 wide.
		ImageUtil.drawRegion (g, source, (stripWidth * pf / f), 0, (stripWidth / f), source.getHeight (), t, x, y, anchor);
	}
}
