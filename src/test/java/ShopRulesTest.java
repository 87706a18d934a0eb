/*
 * JUnit checks of the shop's rules that run in name order, a_ to f_, against static game state.
 * That state is set up once, when a Career game is started on Easy from the main menu. The early
 * tests play through Phone input, such as walks, key presses, touches and frames, and then read
 * static CoffeeShop fields. The later tests build a Customer directly and call update, pay and
 * advance on it. These tests share the customer list and the counters, so each one compares
 * against the value it read before acting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The rules a shift rests on: which item fits which order, brewing, the walk queue, a customer's patience,
// pay and leaving. A career day on Easy.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopRulesTest {
	@BeforeClass
	public static void toTheShop() throws Exception {
		Phone.toMainMenu(0);
		Phone.newGame("Career", "Easy");
	}

	@Test
	public void a_eachHeldItemFitsItsTwoOrders() {
		// Each row is {held item, one order it fits, the other order it fits}. For example, item 2
		// fits orders 2 and 3. For order 4, removeMatch returns 0 and held[1] stays 2.
		int[][] fits = { { 2, 2, 3 }, { 3, 4, 5 }, { 4, 6, 7 }, { 11, 11, 12 }, { 12, 13, 14 }, { 13, 15, 16 } };
		for (int[] fit : fits) {
			for (int order = 2; order <= 16; order++) {
				int[] held = { 0, fit[0] };
				boolean fitting = order == fit[1] || order == fit[2];
				assertEquals("item " + fit[0] + " for order " + order, fitting ? 1 : 0, TraySlot.removeMatch(held, order));
				// A match empties the slot to -1, while a miss leaves the item in place.
				assertEquals(fitting ? -1 : fit[0], held[1]);
			}
		}
	}

	@Test
	public void b_coffeeBrewsOnTheCustomersTrayAtTheMachineThenPastriesFillIt() throws Exception {
		Customer customer = Phone.takeOrder(1);
		assertEquals("[3, 14]", Arrays.toString(customer.orders));
		Phone.walk('2');
		// After walking to '2', pickupLeft is 990 plus the customer's queue index.
		assertEquals(990 + customer.queueEntry.index, CoffeeShop.pickupLeft);
		Phone.walk('6');
		TraySlot machine = CoffeeShop.slots[6];
		assertEquals(1, machine.phase);
		// Phase 1 still holds after frames(4500) and turns to 2 after 500 more, so brewing ends
		// between those two points.
		Phone.frames(4500);
		assertEquals(1, machine.phase);
		Phone.frames(500);
		assertEquals(2, machine.phase);
		for (int i = 0; i < customer.orders.length; i++) {
			// Brewing raises every order value above 7.
			assertTrue("brewed", customer.orders[i] > 7);
		}
		for (int i = 0; i < customer.orders.length; i++) {
			// Each item is fetched by its tray key and carried back to '6'. Payment is only
			// asserted after the last one.
			Phone.walk(Phone.trayKey(customer.orders[i]));
			Phone.walk('6');
		}
		assertTrue(customer.paid);
	}

	@Test
	public void c_theWalkQueueHoldsFiftyAndZeroTakesBackTheLast() throws Exception {
		for (int i = 0; i < 55; i++) {
			Phone.press('4');
		}
		// 55 presses leave 50, because the queue stops growing at 50.
		assertEquals(50, CoffeeShop.ringCount);
		Phone.press('0', '3');
		assertEquals(49, CoffeeShop.ringCount);
		Phone.touch(CoffeeShop.iconX[7] + CoffeeShop.iconDX[7], CoffeeShop.iconY[7] + CoffeeShop.iconDY[7]);
		assertEquals(50, CoffeeShop.ringCount);
		// The ring holds 50 entries, and the newest sits at (ringHead + count - 1) % 50. For
		// example, with ringHead 3 it is at 52 % 50 = 2.
		assertEquals(7, CoffeeShop.spawnRing[(CoffeeShop.ringHead + 49) % 50]);
		for (int i = 0; i < 50; i++) {
			Phone.press('0');
		}
		// Once the queue is emptied, '5' then '7' sets blocked, and a single '0' clears it while
		// the count stays 0.
		Phone.press('5', '7');
		assertTrue(CoffeeShop.blocked);
		Phone.press('0');
		assertFalse(CoffeeShop.blocked);
		assertEquals(0, CoffeeShop.ringCount);
	}

	@Test
	public void d_patienceRunsDownAfterFiveSecondsOfWaitingAndATreatTopsItUp() {
		Customer customer = new Customer(0);
		int patience = customer.patience;
		customer.update(5000);
		assertEquals(patience, customer.patience);
		// Patience is unchanged after 5000 and lower after 6000 in all, so the drain starts
		// between the two.
		customer.update(1000);
		assertTrue(customer.patience < patience);
		customer.patience = Customer.INITIAL_PATIENCE - 10;
		customer.advance();
		assertEquals(Customer.INITIAL_PATIENCE, customer.patience);
	}

	@Test
	public void e_aCustomerPaysOnceByPatienceThenLeaves() {
		Customer customer = new Customer(0);
		customer.patience = Customer.INITIAL_PATIENCE / 2;
		int money = CoffeeShop.moneyBox[0], served = CoffeeShop.totalServed;
		customer.pay();
		// A second pay adds nothing. With two items the box rises by 6 + 18 / 16 = 7, since the
		// division drops the fraction.
		customer.pay();
		int items = customer.orders.length;
		assertEquals(money + items * 3 + items * 9 / 16, CoffeeShop.moneyBox[0]);
		assertEquals(served + 1, CoffeeShop.totalServed);
		// The customer is still listed at 850 and gone by 950.
		customer.update(850);
		assertTrue(CoffeeShop.customerList.contains(customer.queueEntry));
		customer.update(100);
		assertFalse(CoffeeShop.customerList.contains(customer.queueEntry));
	}

	@Test
	public void f_aCustomerOutOfPatienceLeavesAngryWithAStrike() {
		Customer customer = new Customer(0);
		int strikes = CoffeeShop.dayLost;
		customer.patience = 1;
		// With patience 1, this update ends it and the state becomes 4. The strike and the removal
		// come only after the further 950.
		customer.update(5001);
		assertEquals(4, customer.state);
		customer.update(950);
		assertEquals(strikes + 1, CoffeeShop.dayLost);
		assertFalse(CoffeeShop.customerList.contains(customer.queueEntry));
	}
}
