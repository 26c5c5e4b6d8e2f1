package Game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tour, the challenges and saving and continuing them. */
public class TourTest {

	/**
	 * No method order is fixed, so each test sets the statics and screen it needs.
	 */
	@BeforeClass
	public static void start () throws Exception {
		Phone.start ();
	}

	/** From the stage screen: race, ride it, and confirm the four ranking pages. */
	static void rideStage (boolean well) throws Exception {
		assertEquals (24, Phone.screenId ());
		Phone.tap (Phone.FIRE);
		Phone.untilState (1, 200);
		Phone.ride (well);
		Phone.untilState (0, 5);
		// Four presses of fire pass the four ranking pages.
		Phone.taps (Phone.FIRE, 4);
	}

	@Test
	public void job09TourChoosesARacerAndRidesStageAfterStageToTheEnd () throws Exception {
		// With record 2 cleared there is no saved tour.
		GameCanvas.clearRecord (2);
		TDF.game.menu.setScreen (6);
		Phone.tap (Phone.DOWN);
		Phone.tap (Phone.FIRE);
		assertEquals (21, Phone.screenId ());
		assertEquals (1, MenuScreen.gameMode);
		Phone.tap (Phone.FIRE);
		assertEquals (23, Phone.screenId ());
		// Three presses to the right choose racer 3.
		Phone.taps (Phone.RIGHT, 3);
		// the preview animates, and the three stat bars are drawn
		int frame = ((Integer) Phone.field (MenuScreen.class, TDF.game.menu, "frame")).intValue ();
		// The preview animates by the clock, so the test sleeps before a frame.
		Thread.sleep (120);
		Phone.frames (1);
		assertTrue (((Integer) Phone.field (MenuScreen.class, TDF.game.menu, "frame")).intValue () > frame);
		int bars = 0;
		boolean above = false;
		// Counts runs of rows holding the bar colour, so touching rows make one bar.
		for (int y = 0; y < GameCanvas.screenHeight; ++y) {
			boolean bar = false;
			for (int x = 0; x < GameCanvas.screenWidth; ++x)
				bar |= Phone.pixel (x, y) == 0xFFDAAA;
			if (bar && !above)
				++bars;
			above = bar;
		}
		assertEquals (3, bars);
		Phone.tap (Phone.FIRE);
		assertEquals (3, GameCanvas.playerRacer);
		assertEquals (0, GameCanvas.currentStage);

		rideStage (true);
		// Screen 35 comes between tour stages, and the left soft key goes on to the next.
		assertEquals (35, Phone.screenId ());
		assertEquals (1, GameCanvas.currentStage);
		int overall = GameCanvas.overallTimes [3];
		Phone.tap (Phone.SOFT_LEFT);
		rideStage (true);
		assertEquals (35, Phone.screenId ());
		assertTrue (GameCanvas.overallTimes [3] > overall);

		// the last stage ends the tour with its verdict, and the results go to the high scores
		MenuScreen.levelCount = 0;
		GameCanvas.currentStage = 20;
		Phone.tap (Phone.SOFT_LEFT);
		rideStage (true);
		assertEquals (36, Phone.screenId ());
		assertEquals (1, MenuScreen.levelCount);
		int leader = 0;
		for (int i = 0; i < 21; ++i)
			if (GameCanvas.overallTimes [i] < GameCanvas.overallTimes [leader])
				leader = i;
		// Text 92 heads the verdict only when racer 3 leads the overall times.
		assertEquals (leader == 3, GameCanvas.getText (92).equals (TDF.game.menu.lines [0]));
		boolean kept = false;
		for (int i = 0; i < 5; ++i)
			kept |= GameCanvas.highTimes [i] == GameCanvas.overallTimes [3];
		assertTrue (kept);
		Phone.tap (Phone.FIRE);
		assertEquals (5, Phone.screenId ());
	}

	@Test
	public void job10SavedTourAndChallengeContinueFromTheirLists () throws Exception {
		MenuScreen.gameMode = 1;
		GameCanvas.playerRacer = 7;
		GameCanvas.currentStage = 4;
		TDF.game.menu.setScreen (24);
		rideStage (true);
		assertEquals (35, Phone.screenId ());
		// The right soft key saves the tour and shows screen 33.
		Phone.tap (Phone.SOFT_RIGHT);
		assertEquals (33, Phone.screenId ());
		int points = GameCanvas.sprintPoints [7];

		// These are overwritten so that continuing must restore them from the record.
		GameCanvas.currentStage = 0;
		GameCanvas.playerRacer = 0;
		GameCanvas.sprintPoints [7] = 0;
		TDF.game.menu.setScreen (6);
		Phone.tap (Phone.DOWN);
		Phone.tap (Phone.FIRE);
		Phone.tap (Phone.DOWN);
		Phone.tap (Phone.FIRE);
		assertEquals (31, Phone.screenId ());
		Phone.tap (Phone.FIRE);
		assertEquals (24, Phone.screenId ());
		// Continuing resumes at the stage after the one saved.
		assertEquals (5, GameCanvas.currentStage);
		assertEquals (7, GameCanvas.playerRacer);
		assertEquals (points, GameCanvas.sprintPoints [7]);

		// a challenge is kept in record 3 and continues from the head of the challenge list
		MenuScreen.gameMode = 6;
		GameCanvas.currentStage = 2;
		TDF.game.menu.setScreen (24);
		rideStage (true);
		Phone.tap (Phone.SOFT_RIGHT);
		assertEquals (38, Phone.screenId ());
		MenuScreen.gameMode = 1;
		GameCanvas.currentStage = 0;
		TDF.game.menu.setScreen (22);
		Phone.tap (Phone.FIRE);
		assertEquals (37, Phone.screenId ());
		Phone.tap (Phone.FIRE);
		assertEquals (24, Phone.screenId ());
		assertEquals (6, MenuScreen.gameMode);
		assertEquals (3, GameCanvas.currentStage);
	}

	@Test
	public void job11ChallengeShowsItsDescriptionAndStartsOnItsStage () throws Exception {
		GameCanvas.clearRecord (3);
		MenuScreen.levelCount = 5;
		TDF.game.menu.setScreen (22);
		Phone.tap (Phone.DOWN);
		Phone.tap (Phone.FIRE);
		assertEquals (32, Phone.screenId ());
		assertEquals (3, MenuScreen.gameMode);
		// The description is wrapped to the screen width less 4 pixels.
		assertEquals (GameCanvas.wrapText (GameCanvas.getText (78), GameCanvas.screenWidth - 4) [0], TDF.game.menu.lines [0]);
		Phone.tap (Phone.FIRE);
		assertEquals (23, Phone.screenId ());
		GameCanvas.currentStage = 9;
		Phone.tap (Phone.FIRE);
		assertEquals (24, Phone.screenId ());
		// Challenge 3 starts on its own first stage, whatever stage was current.
		assertEquals (0, GameCanvas.currentStage);

		// a lost challenge ends on the lose message
		MenuScreen.gameMode = 4;
		// Racer 20, ridden with no key, loses the challenge.
		GameCanvas.playerRacer = 20;
		rideStage (false);
		assertEquals (40, Phone.screenId ());
	}

	@Test
	public void eachChallengeHasItsOwnRuleForTheNextStage () {
		GameCanvas.playerRacer = 2;
		for (int i = 0; i < 21; ++i) {
			// Adding i keeps every time different, and racer 2 is third fastest in both.
			GameCanvas.stageTimes [i] = 60000 + i;
			GameCanvas.overallTimes [i] = 800000 + i;
			GameCanvas.mountainPoints [i] = GameCanvas.sprintPoints [i] = 0;
		}

		// 2: the climbing and hilly stages (kinds 1 and 2) only, won leading the mountain points;
		// 3: the flat ones (kind 0), won leading the points
		assertEquals (0, advance (2, 3));
		assertEquals (10, GameCanvas.currentStage);
		assertEquals (2, advance (2, 18));
		GameCanvas.mountainPoints [2] = 50;
		assertEquals (1, advance (2, 18));
		assertEquals (0, advance (3, 2));
		assertEquals (4, GameCanvas.currentStage);
		assertEquals (2, advance (3, 20));
		GameCanvas.sprintPoints [2] = 50;
		assertEquals (1, advance (3, 20));

		// 4: only the best stage time rides on
		assertEquals (2, advance (4, 5));
		GameCanvas.stageTimes [2] = 50000;
		assertEquals (0, advance (4, 5));
		assertEquals (6, GameCanvas.currentStage);
		assertEquals (1, advance (4, 20));

		// 5: the whole tour, won leading the overall times
		assertEquals (0, advance (5, 19));
		assertEquals (2, advance (5, 20));
		GameCanvas.overallTimes [2] = 700000;
		assertEquals (1, advance (5, 20));

		// 6: ten stages while the overall time stays under 15 minutes
		assertEquals (0, advance (6, 8));
		// 800002 is under 15 minutes (900000), so the tenth stage wins.
		assertEquals (1, advance (6, 9));
		// 900000 is exactly 15 minutes, not under, so the challenge is lost.
		GameCanvas.overallTimes [2] = 900000;
		assertEquals (2, advance (6, 3));

		// the tour itself is won at its last stage
		assertEquals (0, advance (1, 19));
		assertEquals (1, advance (1, 20));
	}

	static int advance (int mode, int stage) {
		MenuScreen.gameMode = mode;
		GameCanvas.currentStage = stage;
		return MenuScreen.advanceStage ();
	}
}
