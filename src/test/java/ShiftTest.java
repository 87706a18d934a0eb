/*
 * Plays one Easy career day with tests run in name order that share it: a opens the day, b and c
 * serve customers through registers and trays, d works the in-game menu, and e lets the day run on
 * until a waiting customer gives up. Digit keys walk the barista through Phone.walk, which runs
 * frames until every queued walk is done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 10-12: a career day on Easy, played by keys and touch.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShiftTest {
	@BeforeClass
	public static void toMainMenu() throws Exception {
		Phone.toMainMenu(0);
	}

	@Test
	public void a_job10_newCareerChoosesTheBaristaThenOpensDayOne() {
		// FIRE twice: Play, then Career, the first item.
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals("Career|Easy|Medium|Hard", Phone.menu());
		// Easy leads to state 9, where RIGHT picks the girl barista.
		Phone.press(Phone.FIRE);
		assertEquals(9, BaristaCanvas.state);
		Phone.press(Phone.RIGHT);
		assertTrue(CoffeeShop.girlBarista);
		Phone.press(Phone.FIRE);
		assertEquals(2, BaristaCanvas.state);
		assertEquals(1, CoffeeShop.day);
		assertEquals(1, CoffeeShop.mode);
		assertSame(BaristaCanvas.localStrings[76], MenuItem.title);
		Phone.press(Phone.FIRE);
		assertFalse(MenuItem.active);
	}

	@Test
	public void b_job11_aWrongItemIsBinnedAndAFullTrayPays() throws Exception {
		// The order is item 13, which Phone.trayKey finds on tray 7, so the pastry from tray 4 is
		// the wrong one.
		Customer customer = Phone.takeOrder(0);
		assertEquals("[13]", java.util.Arrays.toString(customer.orders));
		Phone.walk('4');
		Phone.walk('1');
		assertEquals(11, CoffeeShop.pickupLeft);
		// Walking to 8 bins what is carried, counted as one break.
		Phone.walk('8');
		assertEquals(0, CoffeeShop.pickupLeft);
		assertEquals(1, CoffeeShop.totalBreaks);
		Phone.walk('7');
		Phone.walk('1');
		assertTrue(customer.paid);
		// Pay is 3 plus patience times 9/8 over the starting patience in integer steps; if the
		// start were 800, full patience gives 3 + 7200/8/800 = 4, and 400 left gives 3 + 450/800 =
		// 3.
		assertEquals(3 + customer.patience * 9 / 8 / Customer.INITIAL_PATIENCE, CoffeeShop.moneyBox[0]);
		// A second of frames lets the paid customer leave the list.
		Phone.frames(1000);
		assertFalse(CoffeeShop.customerList.contains(customer.queueEntry));
	}

	@Test
	public void c_job11_theBackRoomRestocksATrayAndGivesATreat() throws Exception {
		Phone.walk('4');
		Phone.walk('8');
		assertTrue(CoffeeShop.slots[4].count < 10);
		// '5' enters the back room, phase 3; walking to 4 there and ten seconds of frames refill
		// the tray to 10 and lift the block.
		Phone.press('5');
		assertEquals(3, CoffeeShop.phase);
		Phone.walk('4');
		Phone.frames(10000);
		assertEquals(10, CoffeeShop.slots[4].count);
		assertFalse(CoffeeShop.blocked);

		Phone.press('5', '#');
		// Register 2 is visited twice, three seconds apart; the second visit raises that
		// customer's patience and leaves nothing carried.
		Phone.walk('2');
		Phone.frames(3000);
		Customer customer = Phone.firstCustomer(1);
		int patience = customer.patience;
		Phone.walk('2');
		assertTrue(customer.patience > patience);
		assertEquals(0, CoffeeShop.pickupLeft);
	}

	@Test
	public void d_job12_theInGameMenu() throws Exception {
		int time = CoffeeShop.dayTime;
		// RIGHT_SOFT opens the pause menu, and a second of frames leaves day time where it was.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("Paused|Music volume|Help|Main menu|Resume", Phone.menu());
		Phone.frames(1000);
		assertEquals(time, CoffeeShop.dayTime);
		// UP from the first item wraps to Resume, which closes the menu.
		Phone.press(Phone.UP, Phone.FIRE);
		assertNull(MenuItem.current);
		CoffeeShop.drawScene(Image.createImage(240, 400).getGraphics()); // the menu panel closing
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
		assertSame(BaristaCanvas.helpMenu, MenuItem.current);
		// The keys reach Main menu, which asks string 108 first; FIRE on the first answer keeps
		// the game going in state 2.
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
		assertSame(BaristaCanvas.localStrings[108], MenuItem.title);
		Phone.press(Phone.FIRE);
		assertEquals(2, BaristaCanvas.state);
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertNull(MenuItem.current);
	}

	@Test
	public void e_job11_anUnservedCustomerLeavesAngryWithAStrike() throws Exception {
		Customer customer = Phone.firstCustomer(1);
		Phone.frames(300000);
		assertFalse(CoffeeShop.customerList.contains(customer.queueEntry));
		assertEquals(4, customer.state);
		assertTrue(CoffeeShop.dayLost > 0);
		assertEquals(CoffeeShop.dayLost, CoffeeShop.totalLost);
	}
}
