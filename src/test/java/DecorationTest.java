import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 18: the fiftieth customer served in all unlocks the picture on the shop's wall.
public class DecorationTest {
	static final int WALL = 0xa07050, SKY = 0x5080c0; // the placeholders' colours

	@Test
	public void job18_theFiftiethCustomerUnlocksTheWallPicture() throws Exception {
		Phone.toMainMenu(0);
		CoffeeShop.totalServed = 49; // served in earlier games
		Phone.newGame("Story", "New story");
		// Before the unlock, this point of the wall shows the sky placeholder.
		assertEquals(SKY, Phone.pixel(120, 170));
		assertTrue(Phone.serve(0).paid);
		// Leave through the in-game menu. LEFT then FIRE says yes to quitting.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose("Main menu");
		Phone.press(Phone.LEFT, Phone.FIRE);
		assertEquals(5, BaristaCanvas.state);
		// The fiftieth customer sets the first flag but not the third.
		assertTrue(CoffeeShop.achievedFlags[0]);
		assertFalse(CoffeeShop.achievedFlags[2]);
		Phone.press(Phone.FIRE); // the new decoration's message
		Phone.newGame("Story", "New story");
		assertEquals(WALL, Phone.pixel(120, 170));
	}
}
