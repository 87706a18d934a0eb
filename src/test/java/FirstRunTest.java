/*
 * Drives one MIDlet start from the language list to the main menu, with the tests run in name
 * order because each test's key presses continue from the screen the last one left. What the first
 * run saved is read straight from the BARISTA record store, and the last test puts back first-run
 * fields and calls initGame to see what a later start takes from the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 1-4 in the order a first run takes them, then a later run.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstRunTest {
	@BeforeClass
	public static void startTheMidlet() throws Exception {
		Phone.start(240, 400);
	}

	@Test
	public void a_job1_firstRunShowsTheSixLanguages() {
		assertEquals(4, BaristaCanvas.state);
		// substring(9) drops the first nine characters, the list's title and its separator,
		// leaving the six names.
		assertEquals("English|Deutsch|Espa\u00f1ol|Fran\u00e7ais|Italiano|Portugu\u00eas", Phone.menu(BaristaCanvas.langScene).substring(9));
		// Shows the loaded font gives real widths; a font that measured nothing would fail here.
		assertTrue(BaristaCanvas.stringWidth("Deutsch") > 30);
	}

	@Test
	public void b_job2_theChosenLanguageGivesEveryText() {
		// DOWN then FIRE picks the second language, German, the second string table.
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(1, BaristaCanvas.state);
		assertEquals("M\u00f6chtest du Musik?", BaristaCanvas.localStrings[106]);
		assertEquals("Ja", BaristaCanvas.localStrings[0]);
	}

	@Test
	public void c_job3_theMusicAnswerIsSavedWithTheLanguage() throws Exception {
		// RIGHT_SOFT answers no to the music question, which is why the volume read back below is
		// 0.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(7, BaristaCanvas.state);
		RecordStore store = RecordStore.openRecordStore("BARISTA", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// The record starts with two booleans and then ints; the first boolean and the second int
		// are skipped unchecked, and the first int, 1, is the index of German in the list.
		saved.readBoolean();
		assertTrue(saved.readBoolean()); // a language was chosen
		assertEquals(1, saved.readInt());
		saved.readInt();
		assertEquals(0, saved.readInt()); // music volume
	}

	@Test
	public void d_job4_theIntroSkipsToTheLoadingThenTheMainMenu() throws Exception {
		// A hundred ms of frames leaves state 7 for state 8, where FIRE skips the intro.
		Phone.frames(100);
		assertEquals(8, BaristaCanvas.state);
		Phone.press(Phone.FIRE);
		Phone.frames(50);
		assertEquals(289, BaristaCanvas.loadProgress);
		assertNotNull(CoffeeShop.imgMarks[6]);
		assertEquals(5, BaristaCanvas.state);
		assertEquals("Hauptmen\u00fc|Spielen|Optionen|Hilfe|Statistik|Beenden", Phone.menu());
		assertFalse(BaristaCanvas.isFirstRun);
	}

	@Test
	public void e_job2_optionsLanguageChangesItAndRebuildsTheMenus() {
		// DOWN, FIRE opens Options, then DOWN moves to its second item.
		Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN);
		assertEquals("Sprache", Phone.selected());
		// UP, FIRE picks the first language, English, and every menu is rebuilt in it.
		Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
		assertEquals("Main menu|Play|Options|Help|Statistics|Exit", Phone.menu());
		assertEquals(0, BaristaCanvas.defaultLanguage[0]);
	}

	@Test
	public void f_job1_aLaterRunSkipsTheQuestionsAndKeepsTheLanguage() throws Exception {
		// The sleep gives this save a later time than the one before, as the store modified last
		// is the one read back.
		Thread.sleep(10);
		BaristaCanvas.saveRecords();
		// The fields are set back to a first run's, with French as the language, so state 7 and an
		// English string can only come from initGame reading the saved choice.
		BaristaCanvas.langChosen = false;
		BaristaCanvas.isFirstRun = true;
		BaristaCanvas.defaultLanguage[0] = 3;
		BaristaCanvas.initGame();
		assertEquals(7, BaristaCanvas.state);
		assertEquals("Main menu", BaristaCanvas.localStrings[21]);
	}
}
