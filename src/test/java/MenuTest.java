/*
 * Walks each branch of the main menu one test at a time, in name order so that the exit test f
 * runs after e. Each test starts from the main menu through Phone.home and backs out of what it
 * opened with RIGHT_SOFT. Music is checked through MusicCanvas's track, player and volume fields,
 * help scrolling through MenuItem.scrollPos, and the exit through Main.app being cleared and the
 * record store being written again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 5-9 and 17, from the main menu; the exit comes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void toMainMenu() throws Exception {
		Phone.toMainMenu(0);
	}

	@Before
	public void backToTheMainMenu() {
		Phone.home();
	}

	@Test
	public void a_job5_mainMenuByKeysAndTouch() {
		assertEquals("Main menu|Play|Options|Help|Statistics|Exit", Phone.menu());
		// UP from the first item wraps round to the last one.
		Phone.press(Phone.UP);
		assertEquals("Exit", Phone.selected());
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals("Main menu|Career|Endless|Story", Phone.menu());
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(BaristaCanvas.mainMenuData, MenuItem.current);
		// A line and a half below 106 falls on the Options row, as the assertion shows;
		// Phone.touch paints first so the rows have their places.
		Phone.touch(60, 106 + BaristaCanvas.lineHeight * 3 / 2);
		assertSame(BaristaCanvas.optionsMenu, MenuItem.current);
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void b_job6_musicVolumeGaugeStartsAndStopsTheMusic() throws Exception {
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals("Options|Music volume|Language", Phone.menu());
		// Three steps right and one left leave 20 bars, 10 a step; any level above zero turns
		// music on and plays /music.mid.
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
		assertEquals(20, BaristaCanvas.musicBars[0]);
		assertEquals(1, BaristaCanvas.musicOn[0]);
		assertEquals("/music.mid", MusicCanvas.currentTrack);
		// From 20, three steps left reach 10, 0 and then stay at 0, so the gauge stops at zero,
		// with music off and no player.
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
		assertEquals(0, BaristaCanvas.musicBars[0]);
		assertEquals(0, BaristaCanvas.musicOn[0]);
		assertNull(MusicCanvas.player);
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void c_job7_helpShowsThreeScrollingPagesTheThirdWithTheVersion() {
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals("Help|How to play|Controls|About", Phone.menu());
		// FIRE opens the first page as a text panel whose title is string 113.
		Phone.press(Phone.FIRE);
		assertTrue(MenuItem.active);
		assertSame(BaristaCanvas.localStrings[113], MenuItem.title);
		Phone.press(Phone.DOWN);
		assertEquals(1, MenuItem.scrollPos);
		// a finger drawn up a line and a half in four moves scrolls one line
		Main.canvas.pointerPressed(120, 300);
		// The drag is computed from the start point each time, so rounding happens once per point;
		// with a line height of 16 the finger goes to 294, 288, 282 and 276, 24 pixels in all.
		for (int i = 1; i <= 4; i++) {
			Main.canvas.pointerDragged(120, 300 - i * BaristaCanvas.lineHeight * 3 / 8);
		}
		assertEquals(2, MenuItem.scrollPos);
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		// The title holds backslash-n pairs as written, not line breaks.
		assertTrue(MenuItem.title.startsWith("Barista\\nVersion 1.0.0\\n"));
		Phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
		assertFalse(MenuItem.active);
	}

	@Test
	public void d_job8_statisticsShowTheSavedTotals() {
		// 3,900,000 ms is 65 minutes, shown as 1 h 5 min.
		CoffeeShop.totalServed = 12;
		CoffeeShop.playTimeMs = 3900000;
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals("Statistics|Play time: 1 h 5 min|Days played: 0|Money earned: $0|Customers served: 12"
		        + "|Customers lost: 0|Deliveries: 0|Pastries served: 0|Coffees served: 0", Phone.menu());
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void f_job9_exitAsksThenSavesAndEnds() throws Exception {
		// UP from Play reaches Exit, which asks string 107; FIRE on the first answer closes the
		// panel and the MIDlet keeps running.
		Phone.press(Phone.UP, Phone.FIRE);
		assertSame(BaristaCanvas.localStrings[107], MenuItem.title);
		Phone.press(Phone.FIRE);
		assertFalse(MenuItem.active);
		assertNotNull(Main.app);
		// The store is deleted so that opening it without create afterwards proves the exit wrote
		// it again.
		RecordStore.deleteRecordStore("BARISTA");
		Phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
		assertNull(Main.app);
		assertTrue(BaristaCanvas.stopped);
		RecordStore.openRecordStore("BARISTA", false).closeRecordStore();
	}

	@Test
	public void e_job17_musicLoopsThroughTheHostPlayerFadingToTheVolume() throws Exception {
		// Three steps right set 30 bars; two seconds of frames let the host player's volume fade
		// up to the same 30.
		Phone.press(Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals("javax.microedition.media.MidiAudioPlayer", MusicCanvas.player.getClass().getName());
		Phone.frames(2000);
		assertEquals(30, MusicCanvas.volume);
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT_SOFT);
	}
}
