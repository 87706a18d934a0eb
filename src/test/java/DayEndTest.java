/*
 * Plays whole days through Phone with no customer ever served, letting game time run until the
 * shop reaches phase 5, and then reads the menus that follow by their joined texts. All three
 * tests share one first run in English, and each starts again from the main menu through
 * Phone.home, so a test must not depend on the day another one left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 13 and 14: the end of a day in story and career, and the end of the game.
public class DayEndTest {
	@BeforeClass
	public static void toMainMenu() throws Exception {
		Phone.toMainMenu(0);
	}

	@Before
	public void fromTheMainMenu() {
		Phone.home();
	}

	// Plays with no customer served until the day's menu comes
	static void toTheEndOfTheDay() throws Exception {
		// Each pass runs 1000 ms of game time, which Phone.frames does as twenty 50 ms steps, so
		// the bound of 1200 passes is the twenty minutes named and a day that never ends fails
		// instead of hanging.
		for (int s = 0; CoffeeShop.phase != 5; s++) {
			assertTrue("a day ends within 20 minutes", s < 1200);
			Phone.frames(1000);
		}
	}

	@Test
	public void job13_storyGivesEachDaysMessageAndEndsAfterDayEight() throws Exception {
		Phone.newGame("Story", "New story");
		toTheEndOfTheDay();
		assertEquals("Day 1 is over|Continue|Save and quit", Phone.menu());
		Phone.press(Phone.FIRE);
		// The title is compared by identity, so it must be the very string object from the loaded
		// table.
		assertSame(BaristaCanvas.localStrings[67], MenuItem.title);
		// Each round dismisses the day's message, plays the day out and takes Continue; it stops
		// once the day counter is 8, leaving day 8's message to the press below.
		while (CoffeeShop.day < 8) {
			Phone.press(Phone.FIRE);
			toTheEndOfTheDay();
			Phone.press(Phone.FIRE);
		}
		Phone.press(Phone.FIRE);
		toTheEndOfTheDay();
		assertEquals("Day 8 is over|Congratulations!|Story complete!|Continue", Phone.menu());
		Phone.press(Phone.FIRE);
		assertEquals(5, BaristaCanvas.state);
		assertSame(BaristaCanvas.mainMenuData, MenuItem.current);
	}

	@Test
	public void job13_careerShowsTheMoneyTheUpgradeShopAndTheNextDay() throws Exception {
		Phone.newGame("Career", "Easy");
		toTheEndOfTheDay();
		assertEquals("Day 1 is over|Money: $|Continue|Upgrades|Save and quit", Phone.menu());
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals("Upgrades ($0)|Sneakers|Delivery bike|Steam wand|Radio", Phone.menu());
		Phone.press(Phone.FIRE);
		assertSame(BaristaCanvas.localStrings[60], MenuItem.title);
		// LEFT then FIRE answers yes to a purchase with $0 in the box, which the next checks show
		// is refused and leaves the level at 0.
		Phone.press(Phone.LEFT, Phone.FIRE);
		assertEquals("Not enough money!", MenuItem.title);
		Phone.press(Phone.FIRE);
		assertFalse(MenuItem.active);
		assertSame(CoffeeShop.upgradeMenu, MenuItem.current);
		assertEquals(0, CoffeeShop.upgradeLevels[0]);

		CoffeeShop.moneyBox[0] = 850; // the takings of a few good days
		// Each round buys one more level of the first upgrade; 850 is spent exactly over three
		// levels, so the box reads 0 afterwards.
		for (int level = 1; level <= 3; level++) {
			Phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
			assertEquals(level, CoffeeShop.upgradeLevels[0]);
		}
		assertEquals(0, CoffeeShop.moneyBox[0]);
		Phone.press(Phone.FIRE);
		assertEquals("Top level reached!", MenuItem.title);
		Phone.press(Phone.FIRE, Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
		assertEquals(2, CoffeeShop.day);
		assertSame(BaristaCanvas.localStrings[77], MenuItem.title);
		assertEquals(90, CoffeeShop.moveSpeed);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void job14_fiveAngryCustomersEndTheGameThenTheDayCanBePlayedAgain() throws Exception {
		Phone.newGame("Career", "Hard");
		// At most ten days are played; a day ending at the game-over menu breaks out, and any
		// other takes Continue and dismisses the next day's message.
		for (int days = 0; days < 10; days++) {
			toTheEndOfTheDay();
			if (MenuItem.current == CoffeeShop.gameOverMenu) {
				break;
			}
			Phone.press(Phone.FIRE, Phone.FIRE);
		}
		// The day is read first because the expected menu text names it.
		int day = CoffeeShop.day;
		assertSame(CoffeeShop.gameOverMenu, MenuItem.current);
		assertEquals(5, CoffeeShop.dayLost);
		assertEquals("Game over|Five angry customers:|the shop has to close.|Earned today: $0|Play again: day "
		        + day + "|Main menu", Phone.menu());
		// FIRE takes Play again, which keeps the day number and clears the day's angry count.
		Phone.press(Phone.FIRE);
		assertEquals(day, CoffeeShop.day);
		assertEquals(0, CoffeeShop.dayLost);
		assertSame(CoffeeShop.upgradeMenu, MenuItem.current); // a career day starts at the upgrade shop
	}
}
