/*
 * Tests of the line breaks from BaristaCanvas.wrapText, of the menu history, of stepping through a
 * list and of yes/no dialogs. The main menu is reached once, before all of them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules of wrapped text and of the menu tree and its dialog.
public class TextAndMenuTest {
	@BeforeClass
	public static void toMainMenu() throws Exception {
		Phone.toMainMenu(0);
	}

	/**
	 * wrapText returns start and end offsets in pairs, one pair per line. This helper cuts each
	 * pair out of the text, so the separators between lines are never part of any line.
	 */
	static String[] lines(int width, String text) {
		short[] breaks = BaristaCanvas.wrapText(width, text);
		String[] lines = new String[breaks.length / 2];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = text.substring(breaks[i * 2], breaks[i * 2 + 1]);
		}
		return lines;
	}

	@Test
	public void wrappedLinesBreakAtSpacesWithinTheWidth() {
		String[] lines = lines(100, "The quick brown fox jumps over the lazy dog");
		assertTrue(lines.length > 2);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], BaristaCanvas.stringWidth(lines[i]) <= 100);
			assertFalse(lines[i], lines[i].startsWith(" ") || lines[i].endsWith(" "));
			all.append(i > 0 ? " " : "").append(lines[i]);
		}
		// The lines join back to the original with single spaces, so each break drops exactly one
		// space.
		assertEquals("The quick brown fox jumps over the lazy dog", all.toString());
	}

	@Test
	public void backslashNAndBackslashCBreakTheLine() {
		// The Java literal holds a backslash followed by n or c. Each two-character marker starts
		// a new line and appears in neither line.
		String[] lines = lines(200, "Day 1\\nServe\\cquickly");
		assertEquals(3, lines.length);
		assertEquals("Day 1", lines[0]);
		assertEquals("Serve", lines[1]);
		assertEquals("quickly", lines[2]);
		// Twelve markers' worth of lines all come back, so the line count is not cut short at this
		// size.
		assertEquals(12, lines(200, "1\\n2\\n3\\n4\\n5\\n6\\n7\\n8\\n9\\n10\\n11\\n12").length);
	}

	@Test
	public void aWordWiderThanTheLineIsCut() {
		String[] lines = lines(40, "Espressomachine");
		assertTrue(lines.length > 1);
		// The word is split mid-word at width 40, and no characters are lost.
		assertEquals("Espressomachine", String.join("", lines));
	}

	@Test
	public void theHistoryGoesBackAStepAndFromNothingToTheRoot() {
		MenuItem root = MenuItem.createList(0, -1, 21, null, -1, -1, null);
		MenuItem first = MenuItem.createList(0, -1, 10, null, -1, -1, null);
		MenuItem second = MenuItem.createList(0, -1, 11, null, -1, -1, null);
		// The history is emptied first, so the two shows leave exactly two entries.
		MenuItem.clearStack();
		MenuItem.show(first);
		MenuItem.show(second);
		MenuItem.back(root);
		assertSame(first, MenuItem.current);
		MenuItem.back(root);
		assertSame(root, MenuItem.current);
		// Going back with nothing left falls through to the given root and leaves stackCount at
		// -1.
		assertEquals(-1, MenuItem.stackCount);
	}

	@Test
	public void upAndDownPassOverItemsThatCannotBeChosen() {
		MenuItem menu = MenuItem.createList(0, -1, 21, null, -1, -1, null);
		menu.addChild(MenuItem.createLabel(10, -1, -1, null), false, 0, 0, 20);
		menu.addChild(MenuItem.createLabel(40, -1, -1, null), true, 0, 0, 20);
		menu.addChild(MenuItem.createLabel(11, -1, -1, null), false, 0, 0, 20);
		// Each DOWN or UP lands on a child added with the boolean set to true. The test needs the
		// selection to skip children added with false.
		menu.onCommand(Phone.DOWN, Phone.DOWN);
		assertEquals("Options", menu.getSelected().data[0]);
		menu.onCommand(Phone.DOWN, Phone.DOWN);
		assertEquals("Play", menu.getSelected().data[0]);
		menu.onCommand(Phone.UP, Phone.UP);
		assertEquals("Options", menu.getSelected().data[0]);
	}

	@Test
	public void aDialogOffersItsOptionsAndAnswersItsListener() {
		final int[] answer = { -1, -1 };
		Listener listener = new Listener() {
			public void handleAction(int id, int value) {
			}

			public void handleAnswer(int id, int option) {
				answer[0] = id;
				answer[1] = option;
			}
		};
		// The dialog opens with option 1 selected. LEFT moves to 0, and FIRE reports id 42 and
		// option 0 to the listener.
		MenuItem.open("Buy it?", 0, 1, false, 42, listener);
		assertEquals(1, MenuItem.selectedOption);
		Phone.press(Phone.LEFT, Phone.FIRE);
		assertEquals(42, answer[0]);
		assertEquals(0, answer[1]);

		MenuItem under = MenuItem.current;
		// A dialog with one option and no listener. RIGHT cannot move past option 0, and FIRE
		// closes it and returns to the menu underneath.
		MenuItem.open("Not enough money!", 2, -1, false, -1, null);
		Phone.press(Phone.RIGHT);
		assertEquals(0, MenuItem.selectedOption);
		Phone.press(Phone.FIRE);
		assertFalse(MenuItem.active);
		assertSame(under, MenuItem.current);
	}
}
