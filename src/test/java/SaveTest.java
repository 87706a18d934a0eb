/*
 * Saves games through the menus, then simulates a later start with restart, which overwrites the
 * settings and saved-game fields before initGame so every value checked afterwards must come from
 * the record stores. Tests run in name order: a leaves a saved career day, b an endless game, c
 * shows the two stores BARISTA and BARISTABACKUP taking turns with the one modified last read
 * back, and d round-trips writeSave and readSave through a byte array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 15 and the rules of saving: what survives a restart, the two record stores, the saved fields.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	@BeforeClass
	public static void toMainMenu() throws Exception {
		Phone.toMainMenu(0);
	}

	// What a later start of the MIDlet does with the record stores: startApp's initGame, then, at the intro's
	// end, the menus built from what was read.
	static void restart() {
		// Values the save does not hold are set first, so each must be put back by reading the
		// stores; the first run chose English with no music, hence 0 and 0 after restart.
		BaristaCanvas.defaultLanguage[0] = 4;
		BaristaCanvas.musicBars[0] = 90;
		CoffeeShop.hasSave = CoffeeShop.hasSecondSave = false;
		CoffeeShop.savedDay = CoffeeShop.savedMoney = CoffeeShop.bestCareerMoney = CoffeeShop.bestMoney = 0;
		BaristaCanvas.initGame();
		assertEquals(7, BaristaCanvas.state);
		// initGame stops at state 7 before any menu exists, so the main menu is built here and
		// shown as at the intro's end.
		CoffeeShop.buildMainMenu();
		Main.canvas.handleAction(14, -1);
	}

	@Test
	public void a_job15_aSavedCareerDaySurvivesARestartAndContinueRestoresIt() throws Exception {
		Phone.newGame("Career", "Easy");
		assertTrue(Phone.serve(0).paid);
		int money = CoffeeShop.moneyBox[0];
		// No other customer is served, so the money read right after the payment is still the
		// day's total when it is saved.
		while (CoffeeShop.phase != 5) {
			Phone.frames(1000);
		}
		Phone.choose("Save and quit");
		assertEquals(5, BaristaCanvas.state);

		restart();
		assertEquals(0, BaristaCanvas.defaultLanguage[0]);
		assertEquals(0, BaristaCanvas.musicBars[0]);
		Phone.choose("Play");
		Phone.choose("Career");
		// Continue names day 2, the next to play, and the best result shows that one day's takings
		// with day 1.
		assertEquals("Career|Continue: day 2|Easy|Medium|Hard|Best result:|$" + money + " (day 1)", Phone.menu());
		// Choosing Easy over a saved career first asks string 109; FIRE on the first answer closes
		// the question without starting, so Continue is still there.
		Phone.choose("Easy");
		assertSame(BaristaCanvas.localStrings[109], MenuItem.title);
		Phone.press(Phone.FIRE);
		assertFalse(MenuItem.active);
		Phone.choose("Continue: day 2");
		assertEquals(2, BaristaCanvas.state);
		assertEquals(2, CoffeeShop.day);
		assertEquals(money, CoffeeShop.moneyBox[0]);
		assertSame(CoffeeShop.upgradeMenu, MenuItem.current);
	}

	@Test
	public void b_job15_anEndlessGameSavedAndQuitContinues() throws Exception {
		Phone.home();
		Phone.newGame("Endless", "Medium");
		Phone.frames(2000);
		// Ticks are read before saving, so the check after Continue shows the game resumed rather
		// than restarted.
		int elapsed = CoffeeShop.elapsedTicks;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose("Save and quit");
		assertEquals(5, BaristaCanvas.state);

		restart();
		Phone.choose("Play");
		Phone.choose("Endless");
		// The second line sums the saved game: level 2 and $0 earned.
		assertEquals("Endless|Continue|Medium (level 2, $0)|Easy|Medium|Hard", Phone.menu());
		Phone.choose("Continue");
		assertEquals(2, BaristaCanvas.state);
		assertEquals(3, CoffeeShop.mode);
		assertEquals(2, CoffeeShop.levelIndex);
		assertEquals(elapsed, CoffeeShop.elapsedTicks);
	}

	@Test
	public void c_savesAlternateBetweenTwoStoresAndTheNewerIsRead() throws Exception {
		CoffeeShop.bestMoney = 1;
		BaristaCanvas.saveRecords();
		// The sleep gives the second save a later modification time than the first.
		Thread.sleep(10);
		CoffeeShop.bestMoney = 2;
		BaristaCanvas.saveRecords();
		RecordStore first = RecordStore.openRecordStore("BARISTA", false);
		RecordStore second = RecordStore.openRecordStore("BARISTABACKUP", false);
		// Different times show the two saves went to different stores.
		assertNotEquals(first.getLastModified(), second.getLastModified());
		first.closeRecordStore();
		second.closeRecordStore();
		// restart reads 2 from the store written last; the next save goes to the other store, and
		// 3 is read from it.
		restart();
		assertEquals(2, CoffeeShop.bestMoney);
		Thread.sleep(10);
		CoffeeShop.bestMoney = 3;
		BaristaCanvas.saveRecords();
		restart();
		assertEquals(3, CoffeeShop.bestMoney);

		// A first run that said yes to music has saved once, to the first store only
		RecordStore.deleteRecordStore("BARISTABACKUP");
		// With the backup deleted and the flag cleared, the save writes BARISTA alone, and restart
		// must read it without its pair.
		BaristaCanvas.altRecordStore = false;
		CoffeeShop.bestMoney = 4;
		BaristaCanvas.saveRecords();
		restart();
		assertEquals(4, CoffeeShop.bestMoney);
	}

	@Test
	public void d_everySavedFieldIsReadBackInItsPlace() throws Throwable {
		// Each field gets a value unlike the cleared one below, covering arrays, a long, a null
		// row and booleans, so a field read from the wrong place fails.
		CoffeeShop.achievedFlags[5] = true;
		CoffeeShop.stockB[2] = 7;
		CoffeeShop.totalTips = 41;
		CoffeeShop.playTimeMs = 123456789L;
		CoffeeShop.savedUpgrades2 = new int[] { 1, 2, 3, 0 };
		CoffeeShop.savedQueues = new int[][] { { 4 }, null };
		CoffeeShop.savedUpgrades3 = new int[] { 3, 3, 2, 1 };
		CoffeeShop.savedGirl3 = true;
		CoffeeShop.savedFlags = new boolean[] { false, true };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// writeSave goes to memory, not a record store, so only the format is tested here.
		CoffeeShop.writeSave(new DataOutputStream(bytes));

		// Clearing every field means the values after readSave can only come from the bytes.
		CoffeeShop.achievedFlags[5] = false;
		CoffeeShop.stockB[2] = CoffeeShop.totalTips = 0;
		CoffeeShop.playTimeMs = 0;
		CoffeeShop.savedUpgrades2 = CoffeeShop.savedUpgrades3 = null;
		CoffeeShop.savedQueues = null;
		CoffeeShop.savedGirl3 = false;
		CoffeeShop.savedFlags = null;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		CoffeeShop.readSave(in);

		// No bytes left over shows readSave takes exactly what writeSave wrote, in the same order.
		assertEquals(0, in.available());
		assertTrue(CoffeeShop.achievedFlags[5]);
		assertEquals(7, CoffeeShop.stockB[2]);
		assertEquals(41, CoffeeShop.totalTips);
		assertEquals(123456789L, CoffeeShop.playTimeMs);
		assertArrayEquals(new int[] { 1, 2, 3, 0 }, CoffeeShop.savedUpgrades2);
		assertArrayEquals(new int[] { 4 }, CoffeeShop.savedQueues[0]);
		// A null row comes back null, not as an empty array.
		assertEquals(null, CoffeeShop.savedQueues[1]);
		assertArrayEquals(new int[] { 3, 3, 2, 1 }, CoffeeShop.savedUpgrades3);
		assertTrue(CoffeeShop.savedGirl3);
		assertTrue(CoffeeShop.savedFlags[1]);
	}
}
