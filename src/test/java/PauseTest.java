/*
 * Starts a story day, runs two seconds, hides the canvas and checks that day time stands still and
 * the pause overlay covers the scene until a key resumes, then that pauseApp pauses again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 16: pausing, and a screen wider than tall.
public class PauseTest {
	@Test
	public void job16_hidingTheMidletPausesTheShiftAndAKeyResumesIt() throws Exception {
		Phone.toMainMenu(0);
		Phone.newGame("Story", "New story");
		Phone.frames(2000);
		int time = CoffeeShop.dayTime;
		int sky = Phone.pixel(100, 100);
		Main.canvas.hideNotify();
		assertTrue(BaristaCanvas.paused);
		Phone.frames(2000);
		assertEquals(time, CoffeeShop.dayTime);
		assertEquals(0, Phone.pixel(100, 100)); // the paused overlay's hatching
		// The key only resumes: no walk is queued by it.
		Phone.press('4');
		assertFalse(BaristaCanvas.paused);
		assertEquals(0, CoffeeShop.ringCount);
		assertEquals(sky, Phone.pixel(100, 100));
		Main.app.pauseApp();
		assertTrue(BaristaCanvas.paused);
	}
}
