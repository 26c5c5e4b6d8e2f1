/*
 * Race tests run in any order against one game; each starts with race or toMainMenu, which leave
 * any running race first. race puts the game in quick-race mode, clears earlier results, sets the
 * stage, fires on the stage screen and steps until the level exists. Tests then drive keys, step
 * frames and read the level, player and score statics. meet places an entity in the player's path
 * to test pickups and freezers in a single frame.
 */
package Game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalvirel.mad.MadGame;

/** Quick races: the race itself, its pause dialog, the rankings, and the rules the race rests on. */
public class RaceTest {

	@BeforeClass
	public static void start () throws Exception {
		Phone.start ();
	}

	/** Starts a quick race on a stage from the stage screen, as the play menu does. */
	static Level race (int stage) throws Exception {
		// A menu must be on show for setScreen to work.
		toMainMenu ();
		MenuScreen.gameMode = 0;
		// Cleared results make each racer's overall time equal to this stage's time, as job06
		// checks.
		TDF.game.menu.clearResults ();
		GameCanvas.currentStage = stage;
		TDF.game.menu.setScreen (24);
		Phone.tap (Phone.FIRE);
		Phone.untilState (1, 200);
		return GameCanvas.level;
	}

	/** Leaves a race for the main menu, as the pause dialog does. */
	static void toMainMenu () {
		// The menu is null only while a race runs.
		if (TDF.game.menu == null) {
			// nextState 0 with a short delay makes the canvas switch back to the menu within the
			// five frames stepped.
			GameCanvas.nextState = 0;
			GameCanvas.delay = 5;
			Phone.untilState (0, 5);
		}
	}

	@Test
	public void job05QuickRacePicksAStageShowsItAndStartsIt () throws Exception {
		toMainMenu ();
		TDF.game.menu.setScreen (5);
		Phone.tap (Phone.FIRE);
		Phone.tap (Phone.FIRE);
		assertEquals (24, Phone.screenId ());
		int stage = GameCanvas.currentStage;
		// The stage is picked by the game, so only its range is checked.
		assertTrue (stage >= 0 && stage < 21);
		Phone.tap (Phone.FIRE);
		Phone.untilState (1, 200);
		assertNotNull (GameCanvas.level);
		// Level.levels holds three entries per stage, the first being the track. Its first two
		// bytes give the tile count big-endian, and every tile takes two bytes in track, so a
		// count of 100 means a track array of 200.
		byte[] track = GameCanvas.loadBytes (Level.levels [stage * 3]);
		assertEquals (((track [0] & 255) << 8) | (track [1] & 255), GameCanvas.level.track.length / 2);
	}

	@Test
	public void job06RiddenWellTheRaceEndsNearTheFrontOnTheRankings () throws Exception {
		Level level = race (0);
		// Twenty frames let the spawns ahead appear; bit 0 of flags marks an entity as active.
		Phone.frames (20);
		int active = 0;
		for (int i = 22; i < 30; ++i)
			active += level.entities [i].flags & 1;
		assertTrue ("pickups and freezers ahead are spawned", active > 0);
		assertEquals (1, level.trap.flags & 1);

		// the HUD's energy bar is drawn in its colour, and pedalling spends energy
		assertEquals (0xF0D020, Phone.pixel (21, 220 - 40 + 20));
		Phone.press (Phone.RIGHT);
		// Thirty updates pedalling take energy below its full 50 << 16 and speed above the flat
		// pace that Racer.update works out.
		Phone.frames (30);
		Phone.release (Phone.RIGHT);
		assertTrue (level.player.energy < (50 << 16));
		assertTrue (level.player.speed > (6 << 16) + GameCanvas.speedStats [level.player.id] * 655);

		Phone.ride (true);
		assertEquals (0, GameCanvas.nextState);
		// Rank is a 0-based index, so below 5 means a top-five finish.
		assertTrue ("rank " + (Level.playerRank + 1), Level.playerRank < 5);
		Phone.untilState (0, 5);
		assertEquals (26, Phone.screenId ());
		for (int i = 0; i < 21; ++i) {
			assertTrue (GameCanvas.stageTimes [i] > 0);
			assertEquals (GameCanvas.stageTimes [i], GameCanvas.overallTimes [i]);
		}
		// the checkpoints and the finish pay points by rank
		assertTrue (GameCanvas.sprintPoints [level.player.id] >= 4 * 26);
	}

	@Test
	public void job06RiddenWithNoKeyTheRaceEndsNearTheBack () throws Exception {
		race (13);
		Phone.ride (false);
		// An index of 15 or more means sixteenth place or worse.
		assertTrue ("rank " + (Level.playerRank + 1), Level.playerRank >= 15);
	}

	@Test
	public void job07PauseResumesOrReturnsToTheMainMenu () throws Exception {
		Level level = race (1);
		// The left soft key opens the pause dialog; race time must not move while it is open.
		Phone.tap (Phone.SOFT_LEFT);
		int time = level.raceTime;
		Phone.frames (10);
		assertEquals (time, level.raceTime);
		Phone.tap (Phone.FIRE);
		Phone.frames (10);
		assertTrue (level.raceTime > time);

		// hiding the app opens the dialog too
		Display display = Display.getDisplay (MadGame.midlet);
		// Showing another displayable and then the canvas again hides and reshows the app, which
		// opens the dialog.
		display.setCurrent (new Form ("call"));
		Thread.sleep (200);
		display.setCurrent (MadGame.canvas);
		Thread.sleep (200);
		// Holds the frame timer again, as Phone.run does, so that only frames steps the game.
		MadGame.canvas.pause ();
		time = level.raceTime;
		Phone.frames (10);
		assertEquals (time, level.raceTime);
		// The dialog's second item leaves for the main menu.
		Phone.tap (Phone.DOWN);
		Phone.tap (Phone.FIRE);
		Phone.untilState (0, 5);
		assertEquals (5, Phone.screenId ());
	}

	@Test
	public void job08RankingsShowAndHighlightThePlayerAndScroll () throws Exception {
		race (2);
		// Riding with no key keeps the player low in the table, so the highlight is checked on a
		// scrolled list.
		Phone.ride (false);
		Phone.untilState (0, 5);
		assertEquals (26, Phone.screenId ());
		Phone.frames (1);
		assertTrue ("the player's row is highlighted", highlighted ());
		int[] order = (int[]) Phone.field (MenuScreen.class, TDF.game.menu, "displayOrder");
		for (int i = 1; i < 21; ++i)
			assertTrue (GameCanvas.stageTimes [order [i - 1]] <= GameCanvas.stageTimes [order [i]]);
		// UP lowers the scroll offset by exactly one row.
		int offset = ((Integer) Phone.field (MenuScreen.class, TDF.game.menu, "scrollOffset")).intValue ();
		Phone.tap (Phone.UP);
		assertEquals (offset - 1, ((Integer) Phone.field (MenuScreen.class, TDF.game.menu, "scrollOffset")).intValue ());
		// Fire steps through pages 27 to 29; the last is ordered by mountain points, highest
		// first, and fire there returns to the main menu.
		for (int page = 27; page <= 29; ++page) {
			Phone.tap (Phone.FIRE);
			assertEquals (page, Phone.screenId ());
		}
		order = (int[]) Phone.field (MenuScreen.class, TDF.game.menu, "displayOrder");
		for (int i = 1; i < 21; ++i)
			assertTrue (GameCanvas.mountainPoints [order [i - 1]] >= GameCanvas.mountainPoints [order [i]]);
		Phone.tap (Phone.FIRE);
		assertEquals (5, Phone.screenId ());
	}

	/** Puts the entity where the player rides in the next frame, and steps that frame. */
	static void meet (Entity e, int kind) {
		Racer player = GameCanvas.level.player;
		e.x = player.x + player.speed;
		e.y = player.y;
		e.kind = kind;
		// Bit 0 set makes the entity active.
		e.flags = 1;
		Phone.frames (1);
	}

	@Test
	public void pickupsActByKindAndFreezersCostEnergyAndMayFreeze () throws Exception {
		Level level = race (4);
		Phone.frames (20);
		Racer player = level.player;
		Entity pickup = level.pickups [0];
		// The energy a keyless frame adds on top of what a pickup or freezer gives.
		int idle = 1 << 13;		// what a frame with no key gives back

		player.energy = 40 << 16;
		// Kind 0 is used up on contact, sets speed to 50 << 16 and adds one unit of energy.
		meet (pickup, 0);
		assertEquals (0, pickup.flags & 1);
		assertEquals (50 << 16, player.speed);
		assertEquals ((41 << 16) + idle, player.energy);

		// Kind 1 starts a 30-update boost of 8 << 16 that adds to the ride, so the next step
		// covers more than speed alone.
		meet (pickup, 1);
		assertEquals (8 << 16, player.boost);
		assertEquals (30, Level.counter);
		int x = player.x;
		Phone.frames (1);
		assertEquals (29, Level.counter);
		assertTrue (player.x - x > player.speed);
		// The boost's streaks leave the private head of the particle list set.
		assertNotNull ("the boost leaves streaks", Phone.field (level.particles.getClass (), level.particles, "head"));

		player.energy = (50 << 16) - 5;
		// Energy starts five below full and must end capped at exactly 50 << 16.
		for (int i = 0; i < 4; ++i)
			meet (pickup, 2);
		assertEquals (3, level.collected);
		assertEquals (50 << 16, player.energy);

		Entity freezer = level.freezers [0];
		player.energy = 40 << 16;
		// This freezer costs one unit of energy and gives 1 << 16 of boost, but does not freeze.
		meet (freezer, 0);
		assertEquals (1 << 16, player.boost);
		assertEquals ((39 << 16) + idle, player.energy);
		assertEquals (0, player.flags & 0x10000);
		// Cleared so the freezer does not meet the player again.
		freezer.flags = 0;

		// frozen, the player cannot pedal until the freeze wears off after 20 updates
		player.flags |= 0x10000;
		player.speed = 6 << 16;
		Phone.press (Phone.RIGHT);
		Phone.frames (10);
		assertTrue (player.speed < (6 << 16));
		Phone.frames (10);
		assertEquals (0, player.flags & 0x10000);
		Phone.frames (10);
		Phone.release (Phone.RIGHT);
		assertTrue (player.speed > (7 << 16));

		// with no energy left, pedalling cannot go above 3 pixels an update
		player.energy = 0;
		Phone.press (Phone.RIGHT);
		Phone.frames (20);
		Phone.release (Phone.RIGHT);
		assertTrue (player.speed <= (3 << 16) + (1 << 12));
	}

	@Test
	public void roughGroundSlowsUnlessHoppedAndClimbsSlow () throws Exception {
		Level level = race (0);
		Phone.frames (20);
		Racer player = level.player;
		int hazard = 0;
		// Bit 0 of a tile's second byte marks rough ground.
		while ((level.track [(hazard << 1) + 1] & 1) == 0)
			++hazard;
		// Tiles are 32 pixels wide, as tileAt (x >> 16) reads them.
		player.x = (hazard * 32) << 16;
		player.speed = 7 << 16;
		Phone.frames (3);
		int slowed = player.speed;
		player.x = (hazard * 32) << 16;
		player.speed = 7 << 16;
		// A tap steps two frames, so both runs cover three updates. The fresh press sets hop to 8,
		// and while hop counts down the hazard slowdown is skipped.
		Phone.tap (Phone.FIRE);
		Phone.frames (1);
		assertTrue (player.hop > 0);
		assertTrue (player.speed - slowed >= (1 << 16));

		level = race (11);
		Phone.frames (20);
		player = level.player;
		int climb = 1;
		// Searching starts at tile 1 for the first uphill tile.
		while (level.slopeAt (climb) != 1)
			++climb;
		player.x = (climb * 32) << 16;
		int pace = (6 << 16) + GameCanvas.speedStats [player.id] * 655;
		player.speed = pace;
		Phone.frames (2);
		// Two uphill updates pull speed more than a pixel below pace, since climbing lowers the
		// target by 3 << 16 less the climbing stat times 1311.
		assertTrue (player.speed < pace - (1 << 16));
	}

	@Test
	public void trapArmsWaitsThenClearsTheGhostAndFollows () throws Exception {
		Level level = race (3);
		// it steps up to the player and arms there
		for (int i = 0; i < 300 && level.trap.state == 0; ++i)
			Phone.frames (1);
		assertEquals (1, level.trap.state);
		assertTrue (level.trap.x >= level.player.x - (1 << 16));
		// The armed wait is timed on the clock, so the test sleeps past it rather than stepping
		// frames.
		Thread.sleep (1600);
		Phone.frames (1);
		assertEquals (2, level.trap.state);
		// Activates the ghost so the trap has one to clear.
		level.ghost.flags = 1;
		for (int i = 0; i < 100 && level.trap.state == 2; ++i)
			Phone.frames (1);
		assertEquals (0, level.trap.state);
		assertEquals (0, level.ghost.flags & 1);
		assertEquals (0, level.player.flags & 0x10000);
		int x = level.trap.x;
		Phone.frames (1);
		// Once back in state 0, the trap follows 8 pixels each update.
		assertEquals (x + (8 << 16), level.trap.x);
	}

	static boolean highlighted () {
		// Looks for the highlight colour down the centre column of the last painted frame.
		for (int y = 0; y < GameCanvas.screenHeight; ++y)
			if (Phone.pixel (GameCanvas.screenWidth / 2, y) == 0x208FCF)
				return true;
		return false;
	}
}
