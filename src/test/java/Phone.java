import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// The tests' handset: starts the MIDlet Main in MicroEmulator, headless and in-process, as the host does,
// and plays it as a player would, through the canvas's own key and pointer handlers. The game's own loop
// is stopped; frames() runs the step that loop runs (BaristaCanvas.updateState) for the time asked.
public final class Phone {
	/**
	 * Key codes as keyPressed receives them. Digits, '*' and '#' are passed as their chars.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static Method updateState;

	public static void start(int width, int height) throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", String.valueOf(width),
			String.valueOf(height), "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "Main" });
		// Wait until the emulator has built the canvas and the game has set a state.
		while (Main.canvas == null || BaristaCanvas.state == -1) {
			Thread.sleep(10);
		}
		// Stop the game's loop so that only frames() moves time. The sleep lets the loop see the
		// flag.
		BaristaCanvas.stopped = true;
		Thread.sleep(200);
		// updateState is taken by reflection and made accessible so frames() can run it.
		updateState = BaristaCanvas.class.getDeclaredMethod("updateState", int.class);
		updateState.setAccessible(true);
		// A fixed seed makes particles, and the tests that follow, repeat run after run.
		ParticleSystem.random = new Random(1);
	}

	// A first run: the language at that place in the list, no music, the intro skipped, the main menu.
	public static void toMainMenu(int language) throws Exception {
		start(240, 400);
		for (int i = 0; i < language; i++) {
			press(DOWN);
		}
		// Pick the language, say no to music, let the intro start, skip it, then let the loading
		// finish.
		press(FIRE, RIGHT_SOFT);
		frames(100);
		press(FIRE);
		frames(100);
	}

	// From the main menu: Play, the kind of game and its level, yes to overwriting a saved game of that
	// kind, the first barista, day 1's message read.
	public static void newGame(String kind, String level) {
		choose("Play");
		choose(kind);
		choose(level);
		// A dialog here asks whether to overwrite the saved game. LEFT then FIRE says yes.
		if (MenuItem.active) {
			press(LEFT, FIRE);
		}
		// Take the first barista, then read day 1's message.
		press(FIRE, FIRE);
	}

	// Moves down the menu shown to the item that reads so, and takes it.
	public static void choose(String item) {
		// After at most nine steps down, FIRE takes whatever is selected, even when no item
		// matched.
		for (int i = 0; i < 9 && !selected().equals(item); i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	public static void press(int... keys) {
		for (int key : keys) {
			Main.canvas.keyPressed(key);
		}
	}

	// A touch where the player sees the screen: painted first, as the layout of menus comes from painting.
	public static void touch(int x, int y) {
		pixel(0, 0);
		Main.canvas.pointerPressed(x, y);
		Main.canvas.pointerReleased(x, y);
	}

	public static void frames(int ms) throws Exception {
		// Time runs in whole 50 ms steps: 75 or 100 ms both give two steps.
		BaristaCanvas.frameTime = 50;
		for (int t = 0; t < ms; t += 50) {
			// Steps hold the game's lock, as the game's own loop and painting would.
			synchronized (Main.lock) {
				updateState.invoke(null, BaristaCanvas.state);
			}
		}
	}

	// A walk: the key, then frames until the barista has done every queued walk.
	public static void walk(char key) throws Exception {
		press(key);
		// At most 200 rounds of 50 ms, which is 10 seconds of walking.
		for (int i = 0; i < 200 && (CoffeeShop.ringCount > 0 || CoffeeShop.homeX != CoffeeShop.targetX
		        || CoffeeShop.homeY != CoffeeShop.targetY || CoffeeShop.pauseTimer > 0); i++) {
			frames(50);
		}
	}

	// Walks to the register of that line and waits for its first customer to come to the counter.
	public static Customer takeOrder(int line) throws Exception {
		// Three seconds for customers to come in, then two at the register for the first to reach
		// the counter.
		frames(3000);
		walk((char) ('1' + line));
		frames(2000);
		return firstCustomer(line);
	}

	// Takes the order of the first customer at that register and brings the pastries it asks for.
	public static Customer serve(int line) throws Exception {
		Customer customer = takeOrder(line);
		for (int i = 0; i < customer.orders.length; i++) {
			walk(trayKey(customer.orders[i]));
		}
		walk((char) ('1' + line));
		return customer;
	}

	// Back to the main menu as the game goes there, its first item selected.
	public static void home() {
		// Action 14 is what the game uses to show the main menu.
		Main.canvas.handleAction(14, -1);
		MenuItem.current.selectIndex(0);
	}

	// The texts of the menu shown, its title first.
	public static String menu() {
		return menu(MenuItem.current);
	}

	public static String menu(MenuItem menu) {
		// data[0] is a menu's title and data[1] the Vector of its items.
		StringBuffer text = new StringBuffer(String.valueOf(menu.data[0]));
		Vector items = (Vector) menu.data[1];
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			// Items without a text show the localised string of their label, or else their second
			// field.
			text.append('|').append(item.data[0] instanceof String ? item.data[0]
			        : item.labelIndex > 0 ? BaristaCanvas.localStrings[item.labelIndex] : item.data[1]);
		}
		return text.toString();
	}

	public static String selected() {
		return String.valueOf(MenuItem.current.getSelected().data[0]);
	}

	public static Customer firstCustomer(int line) {
		return CoffeeShop.lines[line].isEmpty() ? null : (Customer) CoffeeShop.lines[line].firstElement();
	}

	// The key of the tray whose pastry serves an order item, as TraySlot matches them
	public static char trayKey(int order) {
		// Orders below 13 come from tray '4', 13 and 14 from '7', and the rest from '*'.
		return order < 13 ? '4' : order < 15 ? '7' : '*';
	}

	public static int pixel(int x, int y) {
		// The whole 240 by 400 screen is painted on each call, and the alpha byte is dropped.
		Image screen = Image.createImage(240, 400);
		Main.canvas.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
