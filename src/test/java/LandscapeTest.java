import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 16: a screen wider than tall shows the rotate warning instead of the game.
public class LandscapeTest {
	@Test
	public void job16_aLandscapeScreenShowsTheRotateWarningAndTakesNoKeys() throws Exception {
		Phone.start(400, 240);
		// A corner of the warning is white.
		assertEquals(0xffffff, Phone.pixel(2, 2));
		// The key is ignored, and the language list (state 4) stays.
		Phone.press(Phone.FIRE);
		assertEquals(4, BaristaCanvas.state);
	}
}
