package Game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Exiting the game, and the record store kept from one run to the next. */
@FixMethodOrder (MethodSorters.NAME_ASCENDING)
public class RecordTest {

	// Tests run in name order, so job14 writes record 1 and job15 reads it back in a new run.
	@BeforeClass
	public static void start () throws Exception {
		Phone.start ();
	}

	@Test
	public void job14ExitAsksAndConfirmingEndsTheMidlet () throws Exception {
		RecordStore rs = RecordStore.openRecordStore ("TDF", false);
		// A fresh start makes three records.
		assertEquals (3, rs.getNumRecords ());
		assertFalse (GameCanvas.hasRecord (1));

		// what record 1 keeps: the opened challenges and the high scores
		MenuScreen.levelCount = 3;
		GameCanvas.insertScore (GameCanvas.highTimes, 123400);
		TDF.game.menu.setScreen (12);
		// Confirming the language screen writes record 1.
		Phone.tap (Phone.FIRE);
		assertTrue (GameCanvas.hasRecord (1));

		TDF.game.menu.setScreen (5);
		Phone.taps (Phone.DOWN, 5);
		Phone.tap (Phone.FIRE);
		assertEquals (9, Phone.screenId ());
		Phone.tap (Phone.SOFT_RIGHT);
		assertEquals (5, Phone.screenId ());
		TDF.game.menu.setScreen (9);
		Phone.tap (Phone.SOFT_LEFT);
		Phone.frames (1);
		assertNull (TDF.game);
	}

	@Test
	public void job15RecordOneIsKeptForTheNextRun () throws Exception {
		// a new run starts with the statics a fresh VM has
		GameCanvas.nextState = 0;
		MenuScreen.levelCount = 5;
		Phone.run ();
		assertEquals (3, MenuScreen.levelCount);
		assertEquals (123400, GameCanvas.highTimes [0]);
		assertEquals ("Player", GameCanvas.playerName);

		// an emptied record reads as none
		GameCanvas.clearRecord (1);
		assertFalse (GameCanvas.hasRecord (1));
		assertFalse (GameCanvas.loadRecord (1));
	}
}
