/*
 * Menu tests run in name order against one game started once, so each test builds on the screen,
 * language and sound state the earlier ones leave. Each test jumps straight to a screen with
 * setScreen, taps keys through Phone, and checks the screen id or fields read by reflection. The
 * lower-case list test sorts after every job test and so runs last.
 */
package Game;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jalvirel.mad.MadResource;

/** The start, the menus and the screens behind them, in one run of the game. */
@FixMethodOrder (MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void start () throws Exception {
		// Clears every stored record store before the MIDlet starts, so the game opens on its
		// first-run screens.
		Phone.start ();
	}

	@Test
	public void job01SplashesPassOnTheirOwnOrWithFireToTheLanguageScreen () throws Exception {
		assertEquals (0, Phone.screenId ());
		// Waiting past the first splash and stepping two frames moves on with no key pressed; the
		// second splash is then passed with fire.
		Thread.sleep (1600);
		Phone.frames (2);
		assertEquals (1, Phone.screenId ());
		Phone.tap (Phone.FIRE);
		assertEquals (2, Phone.screenId ());
		Phone.tap (Phone.FIRE);
		// Fire on the second splash leads to screen 12, the language grid.
		assertEquals (12, Phone.screenId ());
	}

	@Test
	public void job02LanguageGridSetsTheTexts () throws Exception {
		TDF.game.menu.setScreen (12);
		// One step right and fire picks the second cell, whose texts read "Jouer" and "Retour",
		// and move on to the sound dialog, screen 13.
		Phone.tap (Phone.RIGHT);
		Phone.tap (Phone.FIRE);
		assertEquals (13, Phone.screenId ());
		assertEquals ("Jouer", GameCanvas.getText (0));
		assertEquals ("Retour", GameCanvas.getText (18));

		TDF.game.menu.setScreen (12);
		Phone.tap (Phone.LEFT);		// wraps round to the last cell
		Phone.tap (Phone.FIRE);
		assertEquals ("Jogar", GameCanvas.getText (0));
		// a text in English alone reads the same in every language
		assertEquals ("Quick race", GameCanvas.getText (30));
		// Puts back the first language, so later checks read "Play".
		MadResource.setLanguage (0);
		assertEquals ("Play", GameCanvas.getText (0));
	}

	@Test
	public void job03SoundDialogSwitchesTheMusicAndClick () throws Exception {
		TDF.game.menu.setScreen (13);
		// The left soft key switches sound on: bit 0 of soundFlags set, both players started, then
		// the main menu.
		Phone.tap (Phone.SOFT_LEFT);
		assertEquals (1, GameCanvas.soundFlags & 1);
		assertEquals (5, Phone.screenId ());
		assertEquals (Player.STARTED, Phone.playerState (0));
		assertEquals (Player.STARTED, Phone.playerState (1));

		// from Options the dialog returns to Options, and off stops the music and the click
		TDF.game.menu.setScreen (7);
		// Fire on the first Options item opens the same dialog; the right soft key then clears bit
		// 0 and returns to Options.
		Phone.tap (Phone.FIRE);
		assertEquals (13, Phone.screenId ());
		Phone.tap (Phone.SOFT_RIGHT);
		assertEquals (0, GameCanvas.soundFlags & 1);
		assertEquals (7, Phone.screenId ());
		assertTrue (Phone.playerState (0) != Player.STARTED);
		// A cursor move must not start the click player in slot 1 once sound is off.
		Phone.tap (Phone.DOWN);
		assertTrue (Phone.playerState (1) != Player.STARTED);
	}

	@Test
	public void job04MainMenuSelectsWithFireOrLeftSoftKeyAndGoesBack () throws Exception {
		TDF.game.menu.setScreen (5);
		// The third main-menu item opens screen 15; the right soft key goes back, and the left
		// soft key selects like fire.
		Phone.taps (Phone.DOWN, 2);
		Phone.tap (Phone.FIRE);
		assertEquals (15, Phone.screenId ());
		Phone.tap (Phone.SOFT_RIGHT);
		assertEquals (5, Phone.screenId ());
		Phone.tap (Phone.DOWN);
		Phone.tap (Phone.SOFT_LEFT);
		assertEquals (7, Phone.screenId ());
	}

	@Test
	public void listsSkipGreyedItemsAndStayOnTheLastOpenOne () throws Exception {
		// With two challenges open, three downs stop on index 1, the last open item.
		MenuScreen.levelCount = 2;
		TDF.game.menu.setScreen (22);
		Phone.taps (Phone.DOWN, 3);
		assertEquals (1, TDF.game.menu.cursor);
		Phone.tap (Phone.UP);
		assertEquals (0, TDF.game.menu.cursor);

		// with no challenge open, the play menu greys the third item
		MenuScreen.levelCount = 0;
		TDF.game.menu.setScreen (6);
		Phone.taps (Phone.DOWN, 2);
		assertEquals (1, TDF.game.menu.cursor);
		// Puts back 5, the count a fresh run starts with.
		MenuScreen.levelCount = 5;
	}

	@Test
	public void job12HighScoreListsShowTheirValuesSorted () throws Exception {
		// Zero slots are empty and are not listed; the rest come out largest first, 83400 showing
		// as " 1:23:4".
		GameCanvas.highTimes = new int [] { 0, 61500, 0, 83400, 0 };
		GameCanvas.highMountainPoints = new int [] { 5, 40, 0, 12, 0 };
		TDF.game.menu.setScreen (15);
		Phone.tap (Phone.FIRE);
		assertEquals (16, Phone.screenId ());
		// items is private, so it is read by reflection.
		String[] items = (String[]) Phone.field (MenuScreen.class, TDF.game.menu, "items");
		assertEquals (" 1:23:4", items [0]);
		assertEquals (" 1:01:5", items [1]);
		// Fire returns to screen 15, and the second item opens the mountain-points list.
		Phone.tap (Phone.FIRE);
		assertEquals (15, Phone.screenId ());
		Phone.tap (Phone.DOWN);
		Phone.tap (Phone.FIRE);
		items = (String[]) Phone.field (MenuScreen.class, TDF.game.menu, "items");
		assertEquals ("40", items [0]);
		assertEquals ("12", items [1]);
		assertEquals ("5", items [2]);
	}

	@Test
	public void job13AboutShowsTheSuiteVersionAndHelpScrollsBack () throws Exception {
		TDF.game.menu.setScreen (7);
		Phone.tap (Phone.DOWN);
		Phone.tap (Phone.FIRE);
		assertEquals (14, Phone.screenId ());
		String text = "";
		// The about text is spread over lines, so they are joined before the search.
		for (int i = 0; i < TDF.game.menu.lines.length; ++i)
			text += TDF.game.menu.lines [i] + "\n";
		assertTrue (text, text.indexOf ("(v1.0.0)") >= 0);
		Phone.tap (Phone.SOFT_LEFT);
		assertEquals (7, Phone.screenId ());

		// help scrolls its text up, one pixel each 10 ms, and returns to the main menu
		TDF.game.menu.setScreen (8);
		int start = TDF.game.menu.scrollPixels;
		// Each sleep of 11 ms lets a frame pass at least one 10 ms scroll step; 2000 frames bounds
		// the wait for help to finish.
		for (int i = 0; i < 2000 && Phone.screenId () == 8; ++i) {
			Thread.sleep (11);
			Phone.frames (1);
		}
		assertEquals (5, Phone.screenId ());
		assertTrue (TDF.game.menu.scrollPixels <= start);
	}
}
