/*
 * Runs the game screen as one static state machine. A background loop aims for one tick about
 * every 50 ms: it advances the current state, then repaints. Key and pointer callbacks send input
 * to the overlay menu, the language list, the intro or CoffeeShop, chosen by the same state
 * number. initGame loads two bitmap fonts, restores saved settings from the record store and loads
 * the language strings. It then shows the language list or goes on to the music prompt or the
 * intro. After the intro, the intro images are released, the game images and menus are built, and
 * control passes to the main menu. Updates and actions share static fields with MenuItem and
 * CoffeeShop and synchronize on Main.lock. Text is drawn either with a platform Font or with
 * per-glyph images, chosen through lookup tables that setFont copies into the cur* fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Game canvas: intro, menus, input dispatch, save data and the bitmap font renderer.
public final class BaristaCanvas extends MusicCanvas implements Runnable, Listener {
	/**
	 * Logical drawing size. setState resets it to 240x400 in state 2; in other states it takes the
	 * clamped screen size once that is known.
	 */
	public static int viewWidth = 240;
	public static int viewHeight = 400;
	/**
	 * Screen size clamped to at most 240x400. It stays 0 until updateSize runs, which drawGame
	 * triggers on the first paint.
	 */
	public static int trueWidth = 0;
	public static int trueHeight = 0;
	public static long lastTime;
	public static long previousTime;
	/**
	 * Milliseconds between the starts of two loop iterations. It includes the previous sleep, so
	 * it is the real frame period that every animation advances by.
	 */
	public static long frameTime;
	/**
	 * Argument of the last action 17. Its low byte selects which save to check, and the whole
	 * value is passed on to action 7 when the barista screen is confirmed.
	 */
	public static int pendingAction = 0;
	/**
	 * -1 until setState is first called; updateState, drawState, keyPressed and the pointer
	 * handlers all switch on this value.
	 */
	public static int state = -1;

	public static MenuItem mainMenuData = null;
	public static MenuItem optionsMenu = null;
	public static MenuItem helpMenu = null;
	public static MenuItem baristaMenu = null;

	public static boolean paused = false;
	public static boolean stopped = false;
	public static String[] localStrings;
	/**
	 * flushFrames compares these two: drawState copies transitionState into lastTransition only
	 * while painting state 7.
	 */
	public static int transitionState;
	public static int lastTransition;
	/**
	 * Counts images read through readImage, capped at 289; drawProgressBar scales it against that
	 * cap.
	 */
	public static int loadProgress = 0;
	public static boolean isShopVersion = false;
	/**
	 * Starting at Long.MIN_VALUE makes the first advanceLoad call repaint at once, because
	 * MIN_VALUE + 300 is below any current time.
	 */
	static long lastRepaintTime = Long.MIN_VALUE;
	// Display names of the languages
	public static final String[] languageNames = new String[] { "English", "Deutsch", "Espa\u00f1ol", "Fran\u00e7ais", "Italiano", "Portugu\u00eas" };
	// ISO language codes for languages
	public static final String[] languageCodes = new String[] { "en", "de", "es", "fr", "it", "pt" };
	public static byte[] languageIds = new byte[6];
	/**
	 * Filled by buildLangMenu. A count above 1 makes initGame show the language list and adds a
	 * language entry to the options menu.
	 */
	public static byte languageCount = 0;

	public static MenuItem langScene;
	public static boolean needsRepaint = true;
	public boolean showBackground = true;
	/**
	 * Last pointer y, used by pointerDragged to measure movement between drag events.
	 */
	public static int pointerY = 0;
	/**
	 * Vertical drag distance not yet turned into a scroll step; kept between -lineHeight and
	 * lineHeight while a menu is open.
	 */
	public static int dragAccum = 0;
	public static boolean pointerDragged = false;
	public static MenuItem gameMenuA = null;
	public static MenuItem gameMenuB = null;

	// images
	public static Image imgBackground;
	public static Image imgIntroText;
	/**
	 * Slots 0 and 1 are released after the intro; slot 2 is only used for its width, to space the
	 * two pose images.
	 */
	public static Image[] imgGuy = new Image[3];
	public static Image imgBoyHead;
	public static Image imgGirlHead;
	public static Image imgBoyPose;
	public static Image imgGirlPose;
	public static Image[] imgParticles = new Image[5];

	public static ParticleSystem particles;
	/**
	 * Set by the skip key in state 8; the next tick jumps the intro to its last stage.
	 */
	public static boolean introSkipped = false;
	public static int introState;
	public static int stateTime;

	/**
	 * Length in ms of each intro stage, indexed by introState. Stages 0 to 9 add up to 12500 ms,
	 * so an unskipped intro ends about 12.5 s after it starts.
	 */
	public static int[] stateLength = new int[] { 1000,1500,1000,1500,1000,1500,1000,1000,2000,1000,1000 };

	/**
	 * Game time collected during one tick; tickTime feeds it to CoffeeShop in steps and resets it
	 * to 0.
	 */
	public static int accumulatedTime = 0;

	/**
	 * Selects the store the next saveRecords writes: true writes BARISTABACKUP, false writes
	 * BARISTA. Each save flips it.
	 */
	public static boolean altRecordStore = false;

	public static int[] defaultLanguage = new int[] { 0 };
	public static boolean isFirstRun = true;
	/**
	 * The settings are one-element arrays so they can be handed to menu items by reference, as
	 * musicBars is handed to the music gauge.
	 */
	public static int[] settingA = new int[] { 1 };
	public static int[] musicBars = new int[] { 50 };
	public static int[] musicOn = new int[] { 0 };
	public static int[] bars = new int[] { 50 };
	public static int[] changedBars = new int[] { 0 };
	public static boolean langChosen = false;

	/**
	 * Shared input for openStream, readBytes, readImage and loadFont; only one resource can be
	 * open at a time.
	 */
	public static DataInputStream dataStream;
	/**
	 * Scratch buffer reused by readImage and grown when a larger image arrives; closeStream drops
	 * it.
	 */
	private static byte[] readBuffer = null;

	/**
	 * Only resets the run flags; assets and records are loaded later by the static initGame.
	 */
	public BaristaCanvas() {
		loadProgress = 0;
		state = -1;
		paused = false;
		stopped = false;
	}

	public static void initGame() {
		try {
			// getAppProperty returns null when the property is absent; the trim then throws, the
			// catch swallows it and isShopVersion stays false.
			isShopVersion = ((MIDlet) Main.app).getAppProperty("CoffeeShop").trim().toLowerCase().equals("true");
		} catch (Exception e) {
		}
		// Font slot 0 is the main font and slot 1 the HUD font; loadFont reads whatever openStream
		// opened, so every load sits between openStream and closeStream.
		allocFonts(2);
		openStream("/font_main.fnt");
		loadFont(0);
		closeStream();

		openStream("/font_hud.fnt");
		loadFont(1);
		closeStream();

		// Selecting a font here sets lineHeight, which the language list and every text layout
		// depend on.
		setFont(0);

		// Must run before selectLanguage, because it can set defaultLanguage from the DefaultLang
		// property or the save, and it sets langChosen.
		loadRecords();
		selectLanguage(defaultLanguage[0]);
		buildLangMenu();
		resetSession();
		// Ask for the language unless one was already chosen
		if (languageCount > 1 && !langChosen) {
			setState(4);
			return;
		}
		enterStartMenu();
	}

	private static void enterStartMenu() {
		// On the first run, the music prompt (state 1) comes first. Otherwise music starts when
		// the saved volume is above zero, and the intro loader (state 7) follows.
		if (isFirstRun) {
			setState(1); // to music selection after lang selection
			return;
		}
		if (!isFirstRun) {
			if (musicBars[0] != 0) {
				musicOn[0] = 1;
			}
			playMusic();
		}
		setState(7); // to intro loading after music selection
	}

	/**
	 * Called once per image loaded. It repaints at most every 300 ms, so the bar moves without
	 * slowing loading; the last step (289) always repaints so the bar ends full.
	 */
	private static void advanceLoad() {
		loadProgress++;
		if (loadProgress > 289)
			loadProgress = 289;
		long now = System.currentTimeMillis();
		if (loadProgress == 289 || lastRepaintTime + 300 < now) {
			needsRepaint = true;
			((Canvas) Main.canvas).repaint();
			((Canvas) Main.canvas).serviceRepaints();
			lastRepaintTime = now;
		}
	}

	private static void buildLangMenu() {
		langScene = MenuItem.createList(0, 12, 12, null, -1, -1, null);
		languageCount = 0;
		// Each label carries 16, the action id handleAction uses to choose a language, and the
		// language index, which selectLanguage receives as its selection.
		languageIds[languageCount++] = 0;
		langScene.addChild(MenuItem.createTextLabel(languageNames[0], 16, 0, Main.canvas), false, 0, 0,
		                   Graphics.HCENTER | Graphics.TOP);
		languageIds[languageCount++] = 1;
		langScene.addChild(MenuItem.createTextLabel(languageNames[1], 16, 1, Main.canvas), false, 0, 0,
		                   Graphics.HCENTER | Graphics.TOP);
		languageIds[languageCount++] = 2;
		langScene.addChild(MenuItem.createTextLabel(languageNames[2], 16, 2, Main.canvas), false, 0, 0,
		                   Graphics.HCENTER | Graphics.TOP);
		languageIds[languageCount++] = 3;
		langScene.addChild(MenuItem.createTextLabel(languageNames[3], 16, 3, Main.canvas), false, 0, 0,
		                   Graphics.HCENTER | Graphics.TOP);
		languageIds[languageCount++] = 4;
		langScene.addChild(MenuItem.createTextLabel(languageNames[4], 16, 4, Main.canvas), false, 0, 0,
		                   Graphics.HCENTER | Graphics.TOP);
		languageIds[languageCount++] = 5;
		langScene.addChild(MenuItem.createTextLabel(languageNames[5], 16, 5, Main.canvas), false, 0, 0,
		                   Graphics.HCENTER | Graphics.TOP);

		// Resetting lastTime keeps the loading time out of the next frameTime. A 6000 ms gap would
		// give 6000 % 60000 = 6000, which is above 5000, and run would pause the game.
		lastTime = System.currentTimeMillis();
	}

	private static void loadStrings(String filename) {
		readStrings(filename);
	}

	/**
	 * Expects a big-endian short count followed by that many modified-UTF-8 strings. A missing
	 * resource leaves localStrings null; a truncated file leaves null entries after the last
	 * string read.
	 */
	private static void readStrings(String filename) {
		InputStream streamIn = null;
		DataInputStream inputStream = null;
		localStrings = (String[]) null;
		String stringCollector;

		try {
			streamIn = ((Object) Main.app).getClass().getResourceAsStream(filename);
			if (streamIn == null) {
				throw new IOException();
			} else {
				inputStream = new DataInputStream(streamIn);
				localStrings = new String[inputStream.readShort()];

				int line = 0;
				while (line < localStrings.length) {
					stringCollector = inputStream.readUTF();
					localStrings[line++] = stringCollector;
				}
			}
		} catch (IOException e) {
		} finally {
			// Each close has its own try, so a failure closing the raw stream still lets the
			// DataInputStream be closed.
			int i = 0;
			while (i < 2) {
				try {
					switch (i++) {
					case 0:
						if (streamIn != null) {
							streamIn.close();
							streamIn = null;
						}
						break;
					case 1:
						if (inputStream != null) {
							inputStream.close();
							inputStream = null;
						}
					}
				} catch (IOException ignored) {
				}
			}

		}
	}

	/**
	 * An index outside 0..5 falls back to 0. The file name is built from the index, for example
	 * selection 2 loads "/l203.dat".
	 */
	private static void selectLanguage(int selection) {
		System.out.println("AZA select lang?? " + selection);
		try {
			if (selection < 0 || selection >= 6) {
				selection = 0;
			}
			loadStrings("/l20" + (selection + 1) + ".dat");
			// Stored back so that saveRecords keeps the language for the next launch.
			defaultLanguage[0] = selection; // remember last state
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			String version = ((MIDlet) Main.app).getAppProperty("MIDlet-Version").trim();
			// The strings were just reloaded, so the version text and string 117 are appended to
			// string 115 only once per load. With no strings or no version property, the exception
			// is swallowed.
			localStrings[115] += version + localStrings[117];
		} catch (Exception e) {
		}

		lastTime = System.currentTimeMillis();
	}

	public final void startThread() {
		Thread th;
		(th = new Thread(this)).start();
		needsRepaint = true;
	}

	/**
	 * State 2 uses a fixed 240x400 layout, which drawGame and the pointer handlers shift to fit
	 * the screen; the other states lay out to the true size.
	 */
	public static void setState(int newState) {
		if (newState == 2) {
			viewHeight = 400;
			viewWidth = 240;
		} else {
			if (trueHeight != 0)
				viewHeight = trueHeight;
			if (trueWidth != 0)
				viewWidth = trueWidth;
		}
		state = newState;
		needsRepaint = true;
	}

	/**
	 * Runs until stopped is set. Every Throwable from a tick is swallowed, so one failing frame
	 * does not end the loop.
	 */
	public final void run() {
		lastTime = System.currentTimeMillis();
		do {
			try {
				previousTime = lastTime;
				lastTime = System.currentTimeMillis();
				frameTime = lastTime - previousTime;
				// A long gap between ticks, such as after the app was suspended, pauses the game.
				// For example, 7000 ms gives 7000 % 60000 = 7000, above 5000, so it pauses; 61000
				// ms gives 1000, so it does not.
				if (frameTime % 60000 > 5000 && !paused) {
					pause();
					repaint();
				}
				// Sleeps for what is left of a 50 ms frame, for example 20 ms when the last frame
				// took 30 ms; a frame of 50 ms or more only yields.
				long maxSleep = 50 - frameTime;
				if (maxSleep <= 0)
					Thread.yield();
				else
					sleepMillis(maxSleep);
				// State 8 ticks without holding Main.lock. Its update calls flushFrames, which
				// sleeps until a paint has run, and handleAction, which takes the lock itself.
				if (state == 8) {
					if (!paused)
						updateState(state);
				} else {
					synchronized (Main.lock) {
						if (!paused)
							updateState(state);
					}
				}
				// Keeps repainting every tick while an overlay menu shows its bar.
				if (MenuItem.active && (MenuItem.showBar))
					needsRepaint = true;
				// While paused, nothing updates, but the overlay is redrawn each tick and the loop
				// slows by an extra 100 ms.
				if (paused) {
					needsRepaint = true;
					sleepMillis(100);
				}
				if (needsRepaint) {
					needsRepaint = false;
					repaint();
				}
				serviceRepaints();
			} catch (Throwable e) {
			}
		} while (!stopped);
	}

	/**
	 * Advances the given state by frameTime. Music is updated after the switch, so it keeps
	 * running in every state while musicOn is set.
	 */
	private static void updateState(int tickerId) {
		switch (tickerId) {
		case 2:
			tickTime(frameTime);
			needsRepaint = true;
			break;

		case 4:
			langScene.animate(frameTime);
			needsRepaint = true;
			break;

		case 5:
			MenuItem.current.animate(frameTime);
			needsRepaint = true;
			break;

		case 7:
			// Loads every intro image on the loop thread. lastTime is then reset so this load does
			// not count as one long frame.
			loadIntroAssets();
			if (musicOn[0] != 0)
				if (musicBars[0] > 0)
					playMusic();
			lastTime = System.currentTimeMillis();
			setState(8);
			break;

		case 8:
			// Moves to the next stage once the current one has lasted its stateLength; introState
			// stops increasing at 10.
			int stage = stateLength[introState];
			stateTime = (int) (stateTime + frameTime);
			if (stateTime >= stage) {
				stateTime = 0;
				if (introState < 10)
					introState++;
			}
			if (introSkipped && introState < 10) {
				stateTime = 0;
				introState = 10;
			}
			// Ends the intro. introState 11 makes drawState show the progress bar, the intro
			// images are released, the game images load, and action 14 opens the main menu in
			// state 5.
			if (introState == 10) {
				flushFrames();
				introState = 11;
				releaseIntro();
				startPlay();
				lastTime = System.currentTimeMillis();
				Main.canvas.handleAction(14, -1);
			}
			// Runs after the block above, so the particles still update on the tick that ends the
			// intro; releaseIntro drops only their image array, not the particle system.
			particles.update((int) frameTime);
			needsRepaint = true;
			break;

		case 9:
			needsRepaint = true;
			break;
		}
		if (musicOn[0] != 0) {
			MusicCanvas.update(frameTime);
		}
	}

	/**
	 * Clearing these references lets System.gc reclaim them before the game images load.
	 * imgGuy[2], the pose images and the particles stay referenced.
	 */
	private static void releaseIntro() {
		imgBackground = null;
		imgGuy[0] = null;
		imgGuy[1] = null;
		imgIntroText = null;
		imgBoyHead = null;
		imgGirlHead = null;
		imgParticles = null;
		System.gc();
		// The first completed intro clears the first-run flag and saves it, so later launches skip
		// the music prompt.
		if (isFirstRun) {
			isFirstRun = false;
			saveRecords();
		}
	}

	/**
	 * Clamps to the 240x400 layout limit. For example, a 360x640 screen gives 240x400, and
	 * drawGame centers that area on the screen.
	 */
	private void updateSize() {
		trueWidth = getWidth();
		trueHeight = getHeight();
		System.out.println("true width: " + trueWidth);
		System.out.println("true height: " + trueHeight);
		if (trueWidth > 240)
			trueWidth = 240;
		if (trueHeight > 400)
			trueHeight = 400;

		if (state != 2) {
			viewWidth = trueWidth;
			viewHeight = trueHeight;
		}
	}

	/**
	 * Width up to 9/8 of the height counts as portrait. For example, 240x220 passes (limit 247),
	 * while 320x240 fails (limit 270).
	 */
	private boolean isPortrait() {
		if (getWidth() > getHeight() * 9 / 8)
			return false;
		return true;
	}

	/**
	 * Draws a fixed 220x176 picture centered on the screen: a wide and a tall device outline, a
	 * red cross over the wide one, and a two-line request in the platform font.
	 */
	private void drawLandscapeWarning(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		g.translate((w - 220) / 2, (h - 176) / 2);
		g.setColor(0x5a5a5a);
		g.drawRoundRect(27, 43, 78, 40, 1, 1);
		g.drawRoundRect(137, 26, 40, 78, 1, 1);
		g.setColor(0xc7c7c7);
		g.drawRoundRect(32, 48, 39, 30, 1, 1);
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 3; j++)
				g.drawRoundRect(75 + i * 7, 48 + j * 11, 5, 8, 1, 1);
		g.drawRoundRect(142, 31, 30, 39, 1, 1);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++)
				g.drawRoundRect(142 + i * 11, 74 + j * 7, 8, 5, 1, 1);
		g.setColor(0xdd0000);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) {
				g.drawLine(32 + i, 27 + j, 32 + i + 68, 27 + j + 68);
				g.drawLine(32 + i + 68, 27 + j, 32 + i, 27 + j + 68);
			}
		g.setColor(0x000000);
		Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		g.setFont(fnt);
		g.drawString("PLEASE SWITCH TO", 110, 125, Graphics.HCENTER | Graphics.TOP);
		g.drawString("PORTRAIT MODE", 110, 125 + fnt.getHeight(), Graphics.HCENTER | Graphics.TOP);
	}

	public final void paint(Graphics g) {
		enterFullScreen();
		if (showBackground) {
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		// In landscape only the warning is drawn, and the key and pointer handlers return early
		// for the same test.
		if (!isPortrait()) {
			drawLandscapeWarning(g);
			return;
		}
		drawGame(g);
	}

	private void drawGame(Graphics g) {
		if (trueWidth == 0) {
			updateSize();
		}
		int w = getWidth(), h = getHeight();

		if (state == 2) {
			// The translation is reset to zero first. In state 2 it is then offset by (trueWidth -
			// 240, trueHeight - 400), which is zero or negative, so the layout's bottom-right
			// corner meets the screen's. With trueHeight 320, layout rows 80 to 400 are visible.
			// pointerPressed undoes the same offset.
			g.translate(-g.getTranslateX() + (trueWidth - 240), -g.getTranslateY() + (trueHeight - 400));
		} else {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
		}
		// Centers the clamped area on a larger screen; for example, a 480-wide screen with
		// trueWidth 240 shifts x by 120.
		if (w != trueWidth || h != trueHeight)
			g.translate((w - trueWidth) / 2, (h - trueHeight) / 2);

		drawState(g, state);

		if (paused) {
			g.setColor(0x000000);
			for (int i = 0; i < trueWidth; i += 2)
				g.drawLine(i, 0, i + 1000, 1000);
			for (int i = 0; i < viewHeight; i += 2)
				g.drawLine(0, i, 1000, i + 1000);
			drawText(g, localStrings[8], viewWidth / 2, (viewHeight - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
			drawText(g, localStrings[124], viewWidth / 2, (viewHeight - lineHeight) / 2 + lineHeight,
			         Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Draws one state. Any open overlay menu is painted last, on top of every state.
	 */
	private static void drawState(Graphics g, int which) {
		switch (which) {
		case 1:
			g.setColor(0x000000);
			g.fillRect(0, 0, viewWidth, viewHeight);

			// Music prompt: a question in the middle and two soft-key labels along the bottom,
			// matching the left and right keys keyPressed accepts in state 1.
			drawText(g, localStrings[106], viewWidth / 2, viewHeight / 2 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
			drawText(g, localStrings[0], lineHeight / 2, viewHeight - lineHeight * 3 / 2, Graphics.TOP | Graphics.LEFT);
			drawText(g, localStrings[1], viewWidth - lineHeight / 2, viewHeight - lineHeight * 3 / 2,
			         Graphics.TOP | Graphics.RIGHT);
			break;

		case 2:
			try {
				// Skips redrawing the scene while an open overlay menu is marked dirty.
				if (!MenuItem.active || !MenuItem.dirty) {
					CoffeeShop.drawScene(g);
				}
			} catch (Exception e) {
			}
			break;

		case 4:
			g.setColor(0x000000);
			g.fillRect(0, 0, viewWidth, viewHeight);
			langScene.setBounds(0, lineHeight, viewWidth, viewHeight - lineHeight * 2);
			langScene.draw(g);
			break;

		case 5:
			g.setClip(0,0,viewWidth, viewHeight);
			g.setColor(0x00ffffff);
			g.fillRect(0,0,viewWidth,viewHeight);

			// Tiles the panel images across the whole width, then draws the menu panel as a square
			// of the smaller view side, centered vertically.
			int k = CoffeeShop.imgPanelMid.getWidth();
			for (int i = 0; i < viewWidth; i += k) {
				g.drawImage(CoffeeShop.imgPanelMid, i, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(CoffeeShop.imgPanelBottom, i, viewHeight - CoffeeShop.imgPanelBottom.getHeight(), Graphics.TOP | Graphics.LEFT);
			}

			int size = viewHeight < viewWidth ? viewHeight : viewWidth;
			CoffeeShop.drawMenuPanel(g, MenuItem.current, 0, viewHeight / 2 - size / 2, viewWidth, size);
			break;
		case 7:
			if (transitionState == 0) {
				g.setColor(0x000000);
				// The fill reaches 100 px past each edge to cover the translated screen border.
				// lastTransition is recorded after it so that flushFrames can see this paint
				// happened.
				g.fillRect(-100, -100, viewWidth + 200, viewHeight + 200);
			}
			lastTransition = transitionState;
			break;

		case 8:
			if (introState == 11) {
				drawProgressBar(g);
			} else {
				drawIntro(g);
			}
			break;
		case 9:
			drawState(g, 5);
			break;
		}
		if (MenuItem.active) {
			MenuItem.paint(g);
		}
	}

	private static void drawIntro(Graphics g) {

		// Clips the intro to a horizontal band 9/8 of a head image tall, centered vertically;
		// every later clip is built from this band.
		int ch = imgBoyHead.getHeight() * 9 / 8;

		int cw = viewWidth;
		int cy2 = ch;
		int cx2 = 0;
		int cy = (viewHeight - ch) / 2;
		g.setClip(cx2, cy, cw, cy2);

		int w = imgBackground.getWidth();
		int h = imgBackground.getHeight();

		// Draw background
		final long lastTime1 = lastTime;

		// Background tiles scroll with time: one tile height every 3000 ms vertically and one tile
		// width every 2475 ms horizontally. The mask keeps the value non-negative before the
		// modulo.
		int y1 = cy - (int) ((lastTime1 * h / 3000) & 0xFFFFFFF) % h;
		while (y1 < cy + cy2) {
			int x1 = cx2 - (int) ((lastTime1 * w / 2475) & 0xFFFFFFF) % w;
			while (x1 < cx2 + cw) {
				g.drawImage(imgBackground, x1, y1, Graphics.TOP | Graphics.LEFT);
				x1 += w;
			}
			y1 += h;
		}

		final int pw1 = imgBoyHead.getWidth() * 2 / 3;

		// Distance a head travels during its stage, from pw1 outside one edge to pw1 outside the
		// other.
		final int startX = cw + pw1 * 2;
		Image img = null, cupImg = null, attackerImg = null;
		int mv = 100;
		int dx = 0;
		switch (introState) {
		case 1:
			cupImg = imgBoyHead;
			img = null;
			attackerImg = imgGuy[0];
			// The head moves linearly. With cw 240 and pw1 40, startX is 320, so 750 ms into the
			// 1500 ms stage dx = -40 + 160 = 120, the center.
			dx = -pw1 + stateTime * startX / stateLength[introState];
			mv = 1;
			break;
		case 2:
			img = imgGuy[0];
			break;
		case 3:
			cupImg = imgGirlHead;
			img = imgGuy[0];
			attackerImg = null;
			dx = cw + pw1 - stateTime * startX / stateLength[introState];
			mv = -1;
			break;
		case 4:
			img = null;
			break;
		case 5:
			cupImg = imgBoyHead;
			img = null;
			attackerImg = null;
			dx = -pw1 + stateTime * startX / stateLength[introState];
			mv = 1;
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			img = null;
			break;
		}

		if (img != null) {
			if (cupImg != null) {
				// The clip follows the head, so only the part of the image on one side of the
				// moving head shows; the head wipes the image in or out as it passes.
				g.setClip(cx2 + dx - cw + cw * mv, cy, cw * 2, cy2);
			}
			g.drawImage(img, cx2 + cw / 2, cy + cy2 / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

		if (attackerImg != null) {
			g.setClip(cx2 + dx - cw - cw * mv, cy, cw * 2, cy2);
			g.drawImage(attackerImg, cx2 + cw / 2, cy + cy2 / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

		g.setClip(cx2, cy, cw, cy2);

		// The head bobs vertically with a sine table lookup driven by the low 8 bits of stateTime.
		if (cupImg != null)
			g.drawImage(cupImg, dx, cy + cy2 + (ParticleSystem.sinTable[stateTime & 255] + 256) * ch / 4096,
			            Graphics.BOTTOM | Graphics.HCENTER);

		if (introState >= 7) {
			int offset1 = imgBoyPose.getHeight() + 40;
			// During stage 7 the two pose images rise, driven by pt20 going from 200*64/1000 = 12
			// up to 64; in later stages pt20 stays at 64, so they stay in their end position.
			int pt20 = (stateTime + 200) * 64 / stateLength[introState];
			if (introState != 7)
				pt20 = 64;
			if (pt20 > 64)
				pt20 = 64;

			int offset2 = (offset1 - ParticleSystem.sinTable[(pt20 + 256) & 255] * offset1 / 256);
			g.drawImage(imgBoyPose, viewWidth / 2 - imgGuy[2].getWidth(),
			            cy + cy2 + offset2, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(imgGirlPose, viewWidth / 2 + imgGuy[2].getWidth(),
			            cy + cy2 + offset2, Graphics.BOTTOM | Graphics.HCENTER);
		}


		if (introState >= 8) {
			int logoWidth = imgIntroText.getWidth();
			final int totalTime1 = stateLength[introState];
			// The intro text is revealed left to right over stage 8 by widening its clip; later
			// stages show it whole.
			int openingLiveText = stateTime * logoWidth / totalTime1;

			if (introState != 8) {
				openingLiveText = logoWidth;
			}
			int a1 = viewWidth / 2 - logoWidth / 2;

			g.setClip(cx2, cy, cw, cy2 * 2);
			g.setColor(0x000000);
			g.fillRect(cx2, cy + cy2, viewWidth, cy2);
			g.setClip(a1, cy, openingLiveText, cy2 * 2);
			g.drawImage(imgIntroText, viewWidth / 2, cy + cy2, Graphics.HCENTER | Graphics.VCENTER);
			g.setClip(cx2, cy, cw, cy2 * 2);
			if (introState == 8) {
				// New sparks appear at the moving reveal edge, 1 + frameTime/30 per frame, for
				// example 2 at a 50 ms frame.
				particles.spawn(1 + (int) frameTime / 30, a1 + openingLiveText, cy + cy2, 2000, 50000, 0, 0, 5000, 5000,
				                600, 200, 0, 6, 0);
			}

			if (!introSkipped)
				particles.render(g);
			g.setClip(cx2, cy, cw, cy2);
		}
	}

	/**
	 * Runs every action under Main.lock, so actions never interleave with a locked tick. confirm
	 * is the action's argument, and its meaning depends on the id.
	 */
	public final void handleAction(int id, int confirm) {
		synchronized (Main.lock) {
			switch (id) {
			case 2:
				MenuItem.open(localStrings[107], 0, 1, false, 100, Main.canvas);
				break;
			case 7:
				MenuItem.current = null;
				// The low byte of confirm goes to startLevel as its first argument and the
				// remaining bits as its second.
				CoffeeShop.startLevel(confirm & 0xff, confirm >> 8);
				break;
			case 8:
				MenuItem.open(localStrings[113 + confirm], 2, -1, false, -1, Main.canvas);
				System.out.println("ACTION_HELP: " + confirm);
				break;
			case 10:
				// Keeps playback in step with the volume gauge: it starts when the volume leaves
				// zero and stops when it returns to zero.
				if (musicBars[0] != 0 && musicOn[0] == 0) {
					musicOn[0] = 1;
					playMusic();
				} else if (musicBars[0] == 0 && musicOn[0] != 0) {
					musicOn[0] = 0;
					stopMusic();
				}
				break;
			case 13:
				MenuItem.back(mainMenuData);
				break;
			case 14:
				// Returns to the main menu in state 5 with an empty menu stack and lets CoffeeShop
				// end its phase and check achievements.
				MenuItem.current = null;
				MenuItem.clearStack();
				MenuItem.show(mainMenuData);
				CoffeeShop.endPhase();
				CoffeeShop.checkAchievements();
				setState(5);
				break;
			case 15:
				MenuItem.open(localStrings[108], 0, 1, false, 101, Main.canvas);
				break;
			case 16:
				selectLanguage(confirm);
				MenuItem.clearStack();
				// The first choice continues the start-up flow. A later choice, from the options
				// menu, rebuilds the menus so their labels use the new strings, then returns to
				// the main menu.
				if (langChosen) {
					buildMenus();
					Main.canvas.handleAction(14, -1);
				} else {
					enterStartMenu();
				}
				langChosen = true;
				break;
			case 17:
				pendingAction = confirm;
				int kind = pendingAction & 0xff;
				// The low byte selects the save to check. If that save already exists, question
				// 102 asks for confirmation; otherwise the answer is applied at once.
				if ((kind == 3 && CoffeeShop.hasSecondSave) || (kind == 1 && CoffeeShop.hasSave)
				        || (kind == 0 && CoffeeShop.hasThirdSave)) {
					MenuItem.open(localStrings[109], 0, 1, false, 102, Main.canvas);
				} else {
					handleAnswer(102, 0);
				}
				break;
			case 18:
				try {
					((MIDlet) Main.app).platformRequest("http://www.gamestudio.example/general.html");
					exitApp();
				} catch (Throwable e) {
				}
				break;
			}
		}
	}

	/**
	 * Translates keyboard character codes into the keypad codes and negative action codes the
	 * handlers compare against. For example, 'd', 'D', 'f', 'F' and '4' all become -3, and a space
	 * becomes 48. Unlisted codes pass through unchanged.
	 */
	private static int mapKey(int code) {
		switch (code) {
		case 32:
			return 48;
		case 33:
		case 47:
		case 81:
		case 87:
		case 113:
		case 119:
			return SoftKeys.softKeyLeft;
		case 50:
		case 84:
		case 89:
		case 90:
		case 116:
		case 121:
		case 122:
			return -1;
		case 52:
		case 68:
		case 70:
		case 100:
		case 102:
			return -3;
		case 53:
		case 71:
		case 72:
		case 103:
		case 104:
			return -5;
		case 54:
		case 74:
		case 75:
		case 106:
		case 107:
			return -4;
		case 56:
		case 66:
		case 86:
		case 98:
		case 118:
			return -2;
		case 58:
		case 63:
		case 79:
		case 80:
		case 111:
		case 112:
			return SoftKeys.softKeyRight;
		case 69:
		case 82:
		case 101:
		case 114:
			return 49;
		case 73:
		case 85:
		case 105:
		case 117:
			return 51;
		}
		return code;
	}

	protected final void keyPressed(int code) {
		if (!isPortrait()) {
			return;
		}
		// While paused, any key only resumes; it is not also handled as input.
		if (paused) {
			resumeGame();
			return;
		}
		int key = mapKey(code);
		if (MenuItem.active) {
			MenuItem.handleKey(key);
			return;
		}
		switch (state) {
		case 1:
			// Right declines music and saves at once. Left enables music without saving;
			// releaseIntro saves later on a first run. Both then load the intro.
			if (key == SoftKeys.softKeyRight || key == -4) {
				bars[0] = 0;
				musicOn[0] = changedBars[0] = musicBars[0] = 0;

				saveRecords();
				setState(7);
			} else if (key == SoftKeys.softKeyLeft || key == -3) {
				musicOn[0] = 1;
				if (pointerDragged)
					changedBars[0] = 1;
				else
					bars[0] = 0;
				setState(7);
			}
			break;

		case 2:
			// CoffeeShop gets both the raw code and the mapped one.
			CoffeeShop.handleKey(code, key);
			break;

		case 4:
			langScene.onCommand(code, key);
			break;

		case 5:
			MenuItem.current.onCommand(code, key);
			break;

		case 8:
			if (key == -5)
				introSkipped = true;
			break;

		case 9:
			// In state 9, left/right toggles CoffeeShop.girlBarista, confirm starts the level with
			// the stored pendingAction, and the right soft key goes back to the main menu.
			if (key == -3 || key == -4)
				CoffeeShop.girlBarista = !CoffeeShop.girlBarista;
			else if (key == SoftKeys.softKeyLeft || key == -5)
				handleAction(7, pendingAction);
			else if (key == SoftKeys.softKeyRight)
				handleAction(14, -1);
			break;
		}
		needsRepaint = true;
	}

	protected final void keyReleased(int code) {
		if (MenuItem.active) {
			return;
		}
	}

	public final void sizeChanged(int width, int height) {
		showBackground = true;
		updateSize();
	}

	public final void hideNotify() {
		onHide();
	}

	private static void onHide() {
		pause();
	}

	/**
	 * Showing the canvas again does not resume; the game stays paused until a key press or pointer
	 * release.
	 */
	public final void showNotify() {
		showBackground = true;
		needsRepaint = true;
	}

	/**
	 * Resetting lastTime keeps the paused time out of the next frameTime; otherwise a pause over 5
	 * s would make run pause again right away.
	 */
	private static void resumeGame() {
		synchronized (Main.lock) {
			if (paused) {
				if (musicOn[0] != 0)
					if (musicBars[0] > 0)
						playMusic();
				lastTime = System.currentTimeMillis();
				needsRepaint = true;
				paused = false;
			}
		}
	}

	public static void pause() {
		synchronized (Main.lock) {
			if (!paused) {
				paused = true;
				if (musicOn[0] != 0)
					stopMusic();
			}
		}
	}

	public final void pointerPressed(int x, int y) {
		if (!isPortrait()) {
			return;
		}
		if (paused)
			return;
		// Converts screen coordinates to layout coordinates in the same steps drawGame uses for
		// drawing, including the state 2 shift.
		pointerY = y;

		int k = getWidth(), s = getHeight();

		if (k != trueWidth || s != trueHeight) {
			x -= (k - trueWidth) / 2;
			y -= (s - trueHeight) / 2;
		}
		if (state == 2)
			y -= (trueHeight - 400);
		if (MenuItem.active) {
			MenuItem.handlePointer(x, y, false);
		} else {
			// The cases fall through on purpose. State 9 picks the girl when the tap is right of
			// center (for example x = 150 of 240), then runs the state 2 handling. State 2 falls
			// into case 4, whose state check keeps it from touching the language list.
			switch (state) {
			case 9:
				if (y < viewHeight - 26)
					CoffeeShop.girlBarista = x > viewWidth / 2;

			case 2:
				if (MenuItem.current != null)
					MenuItem.current.onPointer(x, y);

				CoffeeShop.handlePointer(x, y);

			case 4:
				if (state == 4)
					langScene.onPointer(x, y);
				break;

			case 5:
				MenuItem.current.onPointer(x, y);
				break;
			}
		}
	}

	public final void pointerReleased(int x, int y) {
		if (!isPortrait()) {
			return;
		}
		if (paused) {
			resumeGame();
			return;
		}
		pointerY = y;
		int w = getWidth(), h = getHeight();
		if (w != trueWidth || h != trueHeight) {
			x -= (w - trueWidth) / 2;
			y -= (h - trueHeight) / 2;
		}

		// s is compared with the unshifted trueHeight. In state 2 it is raised by a fifth of a
		// line so that the soft-key strip starts a little lower there.
		int s = y;

		if (state == 2) {
			s -= lineHeight / 5;
			y -= trueHeight - 400;
		}
		if (MenuItem.active) {
			MenuItem.handlePointer(x, y, true);
			return;
		} else if (s > trueHeight - (lineHeight * 3 / 2)) {
			if (x < lineHeight * 4)
				keyPressed(SoftKeys.softKeyLeft);
			else if (x > trueWidth - lineHeight * 3)
				keyPressed(SoftKeys.softKeyRight);
		} else {
			if (state == 4)
				langScene.onAction(x, y);
			else if (state == 5)
				MenuItem.current.onAction(x, y);
			else if (state == 2)
				if (MenuItem.current != null) {

					MenuItem.current.onAction(x, y);
				}
		}
		needsRepaint = true;
	}

	/**
	 * With a menu open, vertical dragging scrolls. Each full lineHeight of movement sends one key
	 * press, -1 dragging down and -2 dragging up. With lineHeight 16, a 20 px drag down sends one
	 * press and keeps 4 px.
	 */
	public final void pointerDragged(int x, int y) {
		if (paused)
			return;
		if (!isPortrait()) {
			return;
		}
		if (MenuItem.active) {
			if (pointerY < y) {
				dragAccum += y - pointerY;
				if (dragAccum > lineHeight) {
					dragAccum -= lineHeight;
					keyPressed(-1);
				}
			}
			if (pointerY > y) {
				dragAccum -= pointerY - y;
				if (dragAccum < -lineHeight) {
					dragAccum += lineHeight;
					keyPressed(-2);
				}
			}
			pointerY = y;
		} else {
			// Without a menu, leftover scroll distance is discarded, and the drag acts as repeated
			// presses, except in state 2 when no menu is current.
			if (dragAccum > lineHeight || dragAccum < -lineHeight) {
				dragAccum = 0;
			}
			if (MenuItem.current != null || state != 2)
				pointerPressed(x, y);
		}

	}

	/**
	 * Clears the menu and music flags before the first state is chosen.
	 */
	private static void resetSession() {
		MenuItem.current = null;
		musicOn[0] = 0;

		changedBars[0] = 0;
		MenuItem.active = false;
	}

	// Repaints and waits until paint() has seen the current transition state
	private static void flushFrames() {
		int oldTransition = transitionState;
		((Canvas) Main.canvas).repaint();
		((Canvas) Main.canvas).serviceRepaints();
		// Returns only after a paint of state 7 has copied transitionState into lastTransition,
		// checking every 20 ms.
		do {
			sleepMillis(20);
		} while (oldTransition != lastTransition);
	}

	private static void loadIntroAssets() {
		// Ensures a black frame is on screen before the slow image loads start.
		transitionState = 0;
		flushFrames();

		// loadImage returns null for any file that fails to load; drawIntro reads several of these
		// images without a null check.
		imgGuy[2] = loadImage("/intro_cup.png");
		imgBackground = loadImage("/intro_bg.png");
		imgGuy[0] = loadImage("/intro_gf.png");
		imgGuy[1] = loadImage("/intro_mi.png");

		imgIntroText = loadImage(isShopVersion ? "/intro_shop.png" : "/intro_text.png");
		imgBoyHead = loadImage("/intro_boy.png");
		imgGirlHead = loadImage("/intro_girl.png");
		imgBoyPose = loadImage("/intro_boy_pose.png");
		imgGirlPose = loadImage("/intro_girl_pose.png");

		imgParticles[0] = loadImage("/a_spark_1.png");
		imgParticles[1] = loadImage("/a_spark_2.png");
		imgParticles[2] = loadImage("/a_spark_3.png");
		imgParticles[3] = loadImage("/a_spark_4.png");
		imgParticles[4] = loadImage("/a_spark_5.png");

		particles = new ParticleSystem(16, 13, 0, 40);
		particles.images = imgParticles;
	}

	/**
	 * The bar restarts from empty, and readImage advances it as images arrive.
	 */
	private static void startPlay() {
		loadProgress = 0;
		CoffeeShop.loadImages();

		buildMenus();
		flushFrames();
	}

	/**
	 * Called again after a language change, because the menu labels come from localStrings.
	 */
	private static void buildMenus() {
		baristaMenu = MenuItem.createList(0, -1, 9, null, -1, -1, null);

		optionsMenu = MenuItem.createList(0, -1, 11, null, -1, -1, null);

		helpMenu = MenuItem.createList(0, -1, 13, null, -1, -1, null);

		gameMenuA = MenuItem.createList(0, -1, 8, null, 9, -1, null);
		gameMenuB = MenuItem.createList(0, -1, 8, null, 9, -1, null);
		// The three help labels carry action 8 with index 0 to 2; handleAction opens string 113
		// plus that index.
		helpMenu.addChild(MenuItem.createLabel(110, 8, 0, Main.canvas), false, 0, 0,
		                  Graphics.LEFT | Graphics.TOP);
		helpMenu.addChild(MenuItem.createLabel(111, 8, 1, Main.canvas), false, 0, 0,
		                  Graphics.LEFT | Graphics.TOP);
		helpMenu.addChild(MenuItem.createLabel(112, 8, 2, Main.canvas), false, 0, 0,
		                  Graphics.LEFT | Graphics.TOP);
		addMusicGauge(optionsMenu);
		addMusicGauge(gameMenuA);
		addMusicGauge(gameMenuB);
		gameMenuA.addChild(MenuItem.createLinkItem(13, helpMenu, -1, -1, null), false, 0, 0,
		                   Graphics.LEFT | Graphics.TOP);
		gameMenuB.addChild(MenuItem.createLinkItem(13, helpMenu, -1, -1, null), false, 0, 0,
		                   Graphics.LEFT | Graphics.TOP);

		gameMenuA.addChild(MenuItem.createLabel(21, 15, -1, Main.canvas), false, 0, 0,
		                   Graphics.LEFT | Graphics.TOP);
		// gameMenuB's labels report to Main.state, while gameMenuA's first label reports to this
		// canvas.
		gameMenuB.addChild(MenuItem.createLabel(37, 3, -1, Main.state), false, 0, 0,
		                   Graphics.LEFT | Graphics.TOP);
		gameMenuA.addChild(MenuItem.createLabel(7, 5, -1, Main.state), false, 0, lineHeight / 2,
		                   Graphics.LEFT | Graphics.TOP);
		gameMenuB.addChild(MenuItem.createLabel(7, 5, -1, Main.state), false, 0, lineHeight / 2,
		                   Graphics.LEFT | Graphics.TOP);

		// The language entry links back to the same langScene used at start-up.
		if (languageCount > 1) {
			optionsMenu.addChild(MenuItem.createLinkItem(12, langScene, -1, -1, null), false, 0, 0,
			                     Graphics.LEFT | Graphics.TOP);
		}
		CoffeeShop.buildMainMenu();
	}

	private static final void addMusicGauge(MenuItem menu) {
		// The gauge works on the shared musicBars array and carries action 10, which starts or
		// stops playback to match it.
		menu.addChild(MenuItem.createGauge(17, musicBars, 10, -1, Main.canvas), false, 0, 0,
		              Graphics.LEFT | Graphics.TOP);
	}

	private static void playMusic() {
		// Does nothing while music is switched off, so callers can call it without checking.
		if (musicOn[0] != 0) {
			MusicCanvas.queueTrack("/music.mid");
			MusicCanvas.resume();
			MusicCanvas.update(501);
		}
	}

	private static void drawProgressBar(Graphics g) {
		int pbWidth = 150;
		final int pbHeight = 10;
		int pbX = (viewWidth - pbWidth) / 2, pbY = viewHeight - 10 * 2;
		g.setClip(0, 0, viewWidth, viewHeight);
		g.setColor(0xc24005);
		g.fillRect(pbX, pbY, pbWidth, pbHeight);
		// The fill moves in 25 steps. For example, loadProgress 150 gives 150*25/289 = 12 steps
		// and 12*150/25 = 72 px.
		int fill = loadProgress * 25 / 289 * pbWidth / 25;

		g.setColor(0xffc526);
		g.fillRect(pbX, pbY, fill, pbHeight);
		g.setColor(0xffe596);
		// A 2 px lighter strip along the top and a 2 px darker strip along the bottom give the
		// fill a bevel.
		g.fillRect(pbX, pbY, fill, 2);
		g.setColor(0xdfa516);
		g.fillRect(pbX, pbY + pbHeight - 2, fill, 2);
	}

	/**
	 * Each tick is capped at 200 ms and split into steps of at most 80 ms. Above 160 ms it runs
	 * three 53 ms steps; above 80 ms, two halves, so 120 ms becomes two 60 ms steps; otherwise one
	 * step. Game time does not advance while an overlay menu is open.
	 */
	private static void tickTime(long time) {
		if (time > 200L)
			time = 200L;
		try {
			accumulatedTime = (int) (accumulatedTime + time);
			if (!MenuItem.active) {
				if (accumulatedTime > 160) {
					accumulatedTime = 160;
					CoffeeShop.update(53);
					CoffeeShop.update(53);
					CoffeeShop.update(53);
				} else if (accumulatedTime > 80) {
					CoffeeShop.update(accumulatedTime / 2);
					CoffeeShop.update(accumulatedTime / 2);
				} else {
					CoffeeShop.update(accumulatedTime);
				}
			}
			accumulatedTime = 0;
			if (MenuItem.current != null)
				MenuItem.current.animate(time);
			needsRepaint = true;
		} catch (Exception e) {
		}
	}

	private static void exitApp() {
		try {
			Main.app.destroyApp(true);
			((MIDlet) Main.app).notifyDestroyed();
		} catch (Exception e) {
		}
	}

	/**
	 * Closes the question first. Only answer 0 acts: 100 exits, 101 goes to the main menu, and 102
	 * opens the barista choice in state 9.
	 */
	public final void handleAnswer(int question, int answer) {
		System.out.println("Answer q: " + question + ", selection: " + answer);

		MenuItem.active = false;
		MenuItem.title = null;
		if (question == 100 && answer == 0) {
			exitApp();
		} else if (question == 101 && answer == 0) {
			handleAction(14, -1);
		} else if (question == 102 && answer == 0) {
			MenuItem.current = baristaMenu;
			setState(9);
		}
	}

	// Saves alternate between two record stores; loading picks the newer one
	public static void saveRecords() {
		RecordStore records = null;
		int i;
		String rs;
		// Writes to the store that was not written last time and flips the flag, so a failed write
		// leaves the other store's save intact.
		if (altRecordStore) {
			i = 0;
			rs = "BARISTABACKUP";
		} else {
			i = 1;
			rs = "BARISTA";
		}
		altRecordStore = i != 0;
		try {
			// Deleting first leaves exactly one record in the store and gives it a fresh
			// modification time, which loadRecords compares.
			RecordStore.deleteRecordStore(rs);
		} catch (Throwable e) {
		}
		try {
			records = RecordStore.openRecordStore(rs, true);
		} catch (Throwable e) {
		}
		if (records != null) {
			try {
				ByteArrayOutputStream bais = new ByteArrayOutputStream();
				DataOutputStream dos;
				(dos = new DataOutputStream(bais)).writeBoolean(isFirstRun);
				// The field order here must match the reads in loadRecords.
				dos.writeBoolean(langChosen);
				dos.writeInt(defaultLanguage[0]);
				dos.writeInt(settingA[0]);
				dos.writeInt(musicBars[0]);
				dos.writeInt(bars[0]);
				CoffeeShop.writeSave(dos);

				byte[] b = bais.toByteArray();
				records.addRecord(b, 0, b.length);
			} catch (Throwable e) {
			}
			try {
				records.closeRecordStore();
			} catch (Throwable e) {
			}
		}
	}

	private static void loadRecords() {
		try {
			// A matching DefaultLang property fixes the language and marks it as chosen, so the
			// language list is skipped; a saved choice read below overrides it.
			String lang = ((MIDlet) Main.app).getAppProperty("DefaultLang").trim().toLowerCase();
			for (int i = 0; i < languageCodes.length; i++) {
				if (lang.equals(languageCodes[i])) {
					defaultLanguage[0] = i;
					langChosen = true;
				}
			}
		} catch (Throwable e) {
		}

		RecordStore records = null;
		long timestamp = 0;
		try {
			records = RecordStore.openRecordStore("BARISTA", false);
			timestamp = records.getLastModified();
			records.closeRecordStore();

			// Loads the newer store and points altRecordStore at the other one, so the next save
			// overwrites the older copy.
			if ((records = RecordStore.openRecordStore("BARISTABACKUP", false)).getLastModified() < timestamp) {
				records.closeRecordStore();
				records = RecordStore.openRecordStore("BARISTA", false);
				altRecordStore = true;
			} else {
				altRecordStore = false;
			}
		} catch (Throwable e) {
			// No backup yet: the one store there is holds the save
			try {
				// If both opens fail, records stays null and the read below throws inside its
				// catch, so all defaults stay as they are.
				records = RecordStore.openRecordStore("BARISTA", false);
				altRecordStore = true;
			} catch (Throwable e2) {
			}
		}
		try {
			RecordEnumeration enumeration;
			// Reads only the first record the enumeration returns; saveRecords writes exactly one.
			byte[] data = records.getRecord((enumeration = records.enumerateRecords(null, null, false))
			                                .nextRecordId());
			if (null != data) {
				DataInputStream dis;
				isFirstRun = (dis = new DataInputStream(new ByteArrayInputStream(data))).readBoolean();
				langChosen = dis.readBoolean();
				defaultLanguage[0] = dis.readInt();
				settingA[0] = dis.readInt();
				musicBars[0] = dis.readInt();
				bars[0] = dis.readInt();
				CoffeeShop.readSave(dis);
			}
			records.closeRecordStore();
		} catch (Throwable e) {
		}
	}

	public static void openStream(String filename) {
		dataStream = new DataInputStream(((Object) Main.app).getClass().getResourceAsStream(filename));
	}

	/**
	 * readFully either fills all total bytes or throws.
	 */
	private static byte[] readBytes(int total) throws IOException {
		byte[] data = new byte[total];
		dataStream.readFully(data);
		return data;
	}

	public static void closeStream() {
		try {
			dataStream.close();
			dataStream = null;

			readBuffer = null;
			System.gc();
		} catch (Throwable e) {
		}
	}

	public static void readImages(Image[] images) {
		readImagesCount(images, images.length);
	}

	public static void readImagesCount(Image[] images, int total) {
		for (int i = 0; i < total; i++) {
			images[i] = readImage();
		}
	}

	/**
	 * Each image is stored as a 4-byte length followed by that many encoded bytes. On failure it
	 * returns null but still advances the loading progress.
	 */
	public static Image readImage() {
		Image img = null;
		try {
			int length = dataStream.readInt();
			if (readBuffer == null || readBuffer.length < length) {
				readBuffer = null;
				readBuffer = new byte[length];
			}
			dataStream.readFully(readBuffer, 0, length);
			img = Image.createImage(readBuffer, 0, length);
		} catch (Throwable e) {
		}
		advanceLoad();
		return img;
	}

	private static void sleepMillis(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception ignore) {
		}
	}

	private static Image loadImage(String resourcePath) {
		Image img = null;
		try {
			img = Image.createImage(resourcePath);
		} catch (Throwable e) {
		}
		return img;
	}

	// Splits text into lines of at most limit pixels; returns start/end index pairs.
	// "\c" and "\n" force a line break, '\0' ends the text.
	public static final short[] wrapText(int limit, String text) {
		if (text == null)
			return null;
		int lineStart = 0;
		int lastSpacePosition = 0;
		int currentWidth = 0;
		// Characters skipped after each break: 1 after a space, 2 after a "\c" or "\n" pair, 0
		// when a word wider than the limit is cut.
		int lastForcedWrapPosition = 1;
		int lastWrapPosition = 0;
		int lineIndex = 0;
		int breakPositionsMaxSize = text.length() * 2;
		short[] tempBreakPositions = new short[breakPositionsMaxSize + 2];

		while (lastWrapPosition < text.length()) {
			while (lastWrapPosition < text.length()) {
				char nextChar = text.charAt(lastWrapPosition);
				if (nextChar == '\0')
					break;
				int charWidth = BaristaCanvas.charAdvance(nextChar);
				if (nextChar == ' ') {
					lastSpacePosition = lastWrapPosition;
				} else if (nextChar == '\\') {
					lastWrapPosition++;
					// For any other escape, the backslash's width is counted and the character
					// after it is stepped over without measuring.
					char afterBackslash = text.charAt(lastWrapPosition);
					if (afterBackslash == 'c' || afterBackslash == 'n') {
						lastForcedWrapPosition = 2;
						lastWrapPosition--;
						break;
					}
				}
				if (currentWidth + charWidth <= limit) {
					currentWidth += charWidth;
					lastWrapPosition++;
					continue;
				}
				if (lastSpacePosition > lineStart) {
					lastWrapPosition = lastSpacePosition;
				} else {
					lastForcedWrapPosition = 0;
				}
				break;
			}
			// Stores the line as a start index and an exclusive end index.
			tempBreakPositions[lineIndex * 2] = (short) lineStart;
			tempBreakPositions[lineIndex * 2 + 1] = (short) lastWrapPosition;
			lineIndex++;
			// A '\0' ends the text: the line before it is kept and wrapping stops.
			if (lastWrapPosition < text.length() && text.charAt(lastWrapPosition) == '\0') {
				break;
			}
			lastWrapPosition += lastForcedWrapPosition;
			lineStart = lastWrapPosition;
			lastSpacePosition = lastWrapPosition;
			lastForcedWrapPosition = 1;
			currentWidth = 0;
		}
		short[] resultPositions = new short[lineIndex * 2];
		System.arraycopy(tempBreakPositions, 0, resultPositions, 0, lineIndex * 2);
		return resultPositions;
	}

	// Draws lines produced by wrapText, skipping lines outside the clip.
	public static int drawWrapped(Graphics g, String text, short[] breakPositions, int lineIndex, int x, int y, int width,
	                              boolean centered) {
		// Draws one lineHeight per line, starting at lineIndex, and skips lines that fall wholly
		// outside the clip. The return value counts every line from lineIndex on, drawn or not.
		byte lineHeight = BaristaCanvas.lineHeight;
		int clipTop = g.getClipY();
		int clipBottom = clipTop + g.getClipHeight();
		int maxLines = breakPositions.length / 2;
		int linesToDraw = breakPositions.length / 2 - lineIndex;
		if (linesToDraw > maxLines) {
			linesToDraw = maxLines;
		}
		if (centered) {
			int centerX = x + (width >>> 1);
			for (int i = lineIndex; i < linesToDraw + lineIndex; i++) {
				int currentY = y + 0 + (i - lineIndex) * lineHeight;
				if (currentY + lineHeight > clipTop && currentY < clipBottom) {
					// Half the line's width, measured over its start and end indices, centers it
					// in width.
					int textWidth = measureText(text, breakPositions[i * 2], breakPositions[i * 2 + 1]) >>> 1;
					drawTextAt(g, text, breakPositions[i * 2], breakPositions[i * 2 + 1], centerX - textWidth, currentY,
					           Graphics.LEFT | Graphics.TOP);
				}
			}
		} else {
			for (int i = lineIndex; i < linesToDraw + lineIndex; i++) {
				int currentY = y + 0 + (i - lineIndex) * lineHeight;
				if (currentY + lineHeight > clipTop && currentY < clipBottom) {
					drawTextAt(g, text, breakPositions[i * 2], breakPositions[i * 2 + 1], x, currentY, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		return linesToDraw;
	}

	/**
	 * Fills the rectangle with scrolling imgBarB tiles, then draws the border with imgTable: 4
	 * along the top and bottom, 5 along the sides, 0 to 3 as corners. Each part is clipped to the
	 * caller's clip intersected with its own band, and the caller's clip is restored at the end.
	 */
	public static void drawFrame(Graphics g, int rx, int ry, int rw, int rh) {
		int maxX = viewWidth;
		int maxY = viewHeight;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int frameSize = CoffeeShop.imgTable[0].getHeight();
		int frameRepeat = CoffeeShop.imgTable[4].getHeight();
		g.clipRect(rx, ry, rw, rh);
		int w = CoffeeShop.imgBarB.getWidth();
		// Same scrolling rule as the intro background, but the tile width serves as the step on
		// both axes.
		int y1 = ry - (int) ((lastTime * w / 3000) & 0xFFFFFFF) % w;
		while (y1 < ry + rh) {
			int x1 = rx - (int) ((lastTime * w / 2475) & 0xFFFFFFF) % w;
			while (x1 < rx + rw) {
				g.drawImage(CoffeeShop.imgBarB, x1, y1, Graphics.TOP | Graphics.LEFT);
				x1 += w;
			}
			y1 += w;
		}
		int hLength = rw - frameSize;
		int hStart = rx + frameSize / 2;
		int vLength = rh - frameSize;
		int vStart = ry + frameSize / 2;
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.clipRect(hStart, 0, hLength, maxY);
		for (int i = hStart; i < hStart + hLength; i += frameRepeat) {
			g.drawImage(CoffeeShop.imgTable[4], i, vStart - frameSize, Graphics.TOP | Graphics.LEFT);
			g.drawImage(CoffeeShop.imgTable[4], i, vStart + vLength + frameSize, Graphics.BOTTOM | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.clipRect(0, vStart, maxX, vLength);
		for (int i = vStart; i < vStart + vLength; i += frameRepeat) {
			g.drawImage(CoffeeShop.imgTable[5], hStart - frameSize, i, Graphics.TOP | Graphics.LEFT);
			g.drawImage(CoffeeShop.imgTable[5], hStart + hLength + frameSize, i, Graphics.TOP | Graphics.RIGHT);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.clipRect(0, 0, maxX, maxY);
		g.drawImage(CoffeeShop.imgTable[0], hStart + hLength, vStart - frameSize, Graphics.TOP | Graphics.LEFT);
		g.drawImage(CoffeeShop.imgTable[1], hStart + hLength, vStart + vLength, Graphics.TOP | Graphics.LEFT);
		g.drawImage(CoffeeShop.imgTable[2], hStart - frameSize, vStart + vLength, Graphics.TOP | Graphics.LEFT);
		g.drawImage(CoffeeShop.imgTable[3], hStart - frameSize, vStart - frameSize, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * A bgColor of -1 skips the fill. The method ends with the clip set to the whole view.
	 */
	private static void drawBox(Graphics g, int x, int y, int width, int height, int bgColor, int innerColor, int centerColor,
	                            int borderColor) {
		g.setClip(x, y, width, height);
		if (bgColor != -1) {
			g.setColor(bgColor);
			g.fillRect(x, y, width - 1, height - 1);
		}
		g.setColor(borderColor);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(innerColor);
		g.setClip(x, y, width, height);
		g.drawRect(x, y, width + 1, height + 1);
		g.setColor(centerColor);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);
		g.setClip(0, 0, viewWidth, viewHeight);
	}

	public static void drawBoxAt(Graphics g, int x, int y, int width, int height, int bgColor, int innerColor, int centerColor,
	                             int borderColor) {
		drawBox(g, x, y, width, height, bgColor, innerColor, centerColor, borderColor);
	}

	/* Fonts */
	private static final byte[][] digitMap = { { 48, 43 }, { 49 }, { 50 }, { 51 }, { 52 }, { 53 }, { 54 }, { 55 }, { 56 }, { 57 } };

	static {
		String[] languageSymbols = { "/l201.dat", "/l202.dat", "/l203.dat", "/l204.dat", "/l205.dat", "/l206.dat" };
		byte[] langSymbols = { 97, 98, 99, -27, -28, -10 };
		String[] charsetType = { "ISO8859-1", "ISO8859_1", "ISO-8859-1", "ISO_8859_1", "8859_1", "8859-1" };
		byte[][][] langMaps = { digitMap, digitMap };
		byte[][][] alphabet = {
			{ { 43, 48, 47, 92, 38, 61, 64, 36, -93, 37 },
			  { 32, 46, 44, 63, 33, 49, 45, 95, 58, 59, 40, 41 },
			  { 'a', 'b', 'c', '2', -27, -28 },
			  { 'd', 'e', 'f', '3', -23 },
			  { 'g', 'h', 'i', '4' },
			  { 'j', 'k', 'l', '5' },
			  { 'm', 'n', 'o', '6', -10 },
			  { 'p', 'q', 'r', 's', '7' },
			  { 't', 'u', 'v', '8', -4 },
			  { 'w', 'x', 'y', 'z', '9' } },
			{ { 43, 48, 47, 92, 38, 61, 64, 36, -93, 37 },
			  { 32, 46, 44, 63, 33, 49, 45, 95, 58, 59, 40, 41 },
			  { 'A', 'B', 'C', '2', -59, -60 },
			  { 'D', 'E', 'F', '3', -55 },
			  { 'G', 'H', 'I', '4' },
			  { 'J', 'K', 'L', '5' },
			  { 'M', 'N', 'O', '6', -42 },
			  { 'P', 'Q', 'R', 'S', '7' },
			  { 'T', 'U', 'V', '8', -36 },
			  { 'W', 'X', 'Y', 'Z', '9' } } };
	}

	private static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * A value of 0 or more selects platform-Font mode for that font and is used as its draw color;
	 * loadFont sets -1, which selects the bitmap glyphs.
	 */
	private static int[] fontLineHeights;
	private static Font[] fonts;
	public static Image[][] frames;
	private static byte[][] langCharMaps;
	private static byte[][] widths;
	private static byte[][] GlyphOffsets;
	private static byte[] spacings;
	private static byte[] heights;
	private static byte[] top;
	private static byte[] lefts;
	private static byte[] widthsRaw;
	private static byte[][] fractions;
	public static int currentFontId = -1;
	/**
	 * Copies of the selected font's tables, set by setFont so drawing needs no font index.
	 */
	private static Image[] curFrames;
	private static byte[] curLangCharMap;
	private static byte[] curWidths;
	private static byte[] curGlyphOffsets;
	public static byte lineHeight;
	public static byte baseline;
	private static byte Spacing;
	private static byte lefts2;
	/**
	 * First character code covered by curFractions; loadFont sets it to 0 once it has widened the
	 * table to 256 entries.
	 */
	private static int shortFill;
	private static byte[] curFractions;
	private static int fontColor;
	private static Font font2;
	public static boolean inc;
	public static int lineGap;

	/**
	 * Must run before loadFont, which fills these arrays by font index.
	 */
	private static void allocFonts(int count) {
		frames = new Image[count][];
		fontLineHeights = new int[count];
		fonts = new Font[count];
		widths = new byte[count][];
		langCharMaps = new byte[count][];
		GlyphOffsets = new byte[count][];
		spacings = new byte[count];
		heights = new byte[count];
		top = new byte[count];
		lefts = new byte[count];
		widthsRaw = new byte[count];
		fractions = new byte[count][];
	}

	/**
	 * Reads, in order: an ignored int, a 256-byte character-to-glyph map, the glyph count, the
	 * line height, the baseline, a default width, the letter spacing, per-glyph y offsets, the
	 * accent gap, the start of the accent table with the table itself unless the start is 255, two
	 * arrays skipped when the flag is set, and then one image per glyph.
	 */
	private static void loadFont(int fontId) {

		fontLineHeights[fontId] = -1;

		DataInputStream dataInputStream = dataStream;
		try {
			dataInputStream.readInt();

			langCharMaps[fontId] = readBytes(256);
			int glyphLen = dataInputStream.readUnsignedByte();
			spacings[fontId] = dataInputStream.readByte();
			heights[fontId] = dataInputStream.readByte();
			int len = dataInputStream.readUnsignedByte();
			top[fontId] = dataInputStream.readByte();
			GlyphOffsets[fontId] = readBytes(glyphLen);
			lefts[fontId] = dataInputStream.readByte();

			int lstart = dataInputStream.readUnsignedByte();
			widthsRaw[fontId] = (byte) lstart;

			if (lstart < 255) {
				fractions[fontId] = readBytes(256 - lstart);
			}

			boolean i18nFlag = dataInputStream.readBoolean();
			if (i18nFlag) {
				readBytes(glyphLen);
				readBytes(glyphLen);
			}
			frames[fontId] = new Image[glyphLen];
			widths[fontId] = new byte[glyphLen + 1];
			// The extra slot after the last glyph holds the default width read earlier.
			widths[fontId][glyphLen] = (byte) len;

			for (int i2=0; i2 < glyphLen; i2++) {
				frames[fontId][i2] = readImage();
				widths[fontId][i2] = (byte) frames[fontId][i2].getWidth();
			}

			if (fractions[fontId] != null) {
				// Expand the accent map to all 256 codes; 0xff means no accent
				byte[] gOffsets = new byte[256];
				for (int i = 0; i < gOffsets.length; i++)
					gOffsets[i] = ((byte) 0xff);
				// Each accent entry lands at its own character code, so drawTextAt can index the
				// table by code once shortFill is 0.
				System.arraycopy(fractions[fontId], 0, gOffsets, lstart, fractions[fontId].length);

				widthsRaw[fontId] = 0;
				fractions[fontId] = gOffsets;

				// These characters are drawn as a base glyph with an accent glyph on top
				langCharMaps[fontId][37] = 34;
				// For example, code 37 is drawn as glyph 34 with glyph 96 centered above it.
				gOffsets[37] = 96;
				langCharMaps[fontId][43] = 66;
				gOffsets[43] = 96;
				langCharMaps[fontId][59] = 35;
				gOffsets[59] = 96;
				langCharMaps[fontId][60] = 67;
				gOffsets[60] = 96;
				langCharMaps[fontId][61] = 36;
				gOffsets[61] = 96;
				langCharMaps[fontId][62] = 68;
				gOffsets[62] = 96;
				langCharMaps[fontId][91] = 49;
				gOffsets[91] = 96;
				langCharMaps[fontId][93] = 81;
				gOffsets[93] = 96;
				langCharMaps[fontId][94] = 50;
				gOffsets[94] = 96;

				langCharMaps[fontId][168] = 82;
				gOffsets[168] = 96;
				langCharMaps[fontId][123] = 51;
				gOffsets[123] = 96;
				langCharMaps[fontId][125] = 83;
				gOffsets[125] = 96;
				langCharMaps[fontId][163] = 57;
				gOffsets[163] = 96;
				langCharMaps[fontId][167] = 89;
				gOffsets[167] = 96;

				langCharMaps[fontId][124] = 52;
				gOffsets[124] = 111;
				langCharMaps[fontId][126] = 84;
				gOffsets[126] = 111;

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the previously selected font so a caller can restore it; selecting the current font
	 * changes nothing.
	 */
	public static final int setFont(int fontId) {
		if (fontId == currentFontId)
			return fontId;

		int lastFont = currentFontId;
		currentFontId = fontId;

		inc = fontLineHeights[fontId] >= 0;

		if (inc) {

			fontColor = fontLineHeights[fontId];

			font2 = fonts[fontId];

			if (font2 == null) {
				font2 = defaultFont;
			}

			lineHeight = (byte) font2.getHeight();

			baseline = (byte) font2.getBaselinePosition();
		} else {
			curFrames = frames[fontId];
			curWidths = widths[fontId];
			curLangCharMap = langCharMaps[fontId];
			curGlyphOffsets = GlyphOffsets[fontId];
			lineHeight = spacings[fontId];
			baseline = heights[fontId];
			Spacing = top[fontId];
			lefts2 = lefts[fontId];
			shortFill = (widthsRaw[fontId] & 255);
			curFractions = fractions[fontId];
		}

		// Large fonts get a smaller gap. With lineHeight 16 and viewHeight 400, 16 is not above
		// 40, so lineGap is 8.
		lineGap = (lineHeight > viewHeight / 10) ? lineHeight / 3 : lineHeight / 2;
		return lastFont;
	}

	public static final int stringWidth(String s) {
		if (s == null)
			return 0;
		return measureText(s, 0, s.length());
	}

	/**
	 * Measures characters from index i up to, but not including, index c, using the low 8 bits of
	 * each character. Example: glyph widths 5 and 6 with spacing 1 give (5+1)+(6+1)-1 = 12. An
	 * empty range gives minus the spacing.
	 */
	private static int measureText(String t, int i, int c) {
		if (t == null)
			return 0;
		if (inc) {
			try {
				return font2.substringWidth(t, i, c - i);
			} catch (Exception e) {
				return 0;
			}
		}
		int width = 0;
		int len = c;

		for (int cIndex = i; cIndex < len; cIndex++) {
			int fi;
			int c2 = t.charAt(cIndex) & 255;
			{
				fi = curLangCharMap[c2] & 255;

				if (fi != 255) {
					width += curWidths[fi] + Spacing;
				}
			}
		}

		return width - Spacing;
	}

	/**
	 * A character with no glyph (map entry 255) still advances by the spacing.
	 */
	private static int charAdvance(char character) {
		if (inc) {
			return font2.charWidth(character);
		}
		int fi = curLangCharMap[character & 255] & 255;
		int width;
		if (fi == 0xFF)
			width = 0;
		else
			width = curWidths[fi];
		return width + Spacing;
	}

	private static final int drawNativeString(Graphics g, String txt, int x, int y, int anchor) {
		// An anchor of 0 is replaced by TOP|LEFT before it reaches the platform drawString.
		if (anchor == 0)
			anchor = Graphics.TOP | Graphics.LEFT;

		g.setFont(font2);
		g.setColor(fontColor);

		g.drawString(txt, x, y, anchor);
		return font2.stringWidth(txt);
	}

	public static final int drawText(Graphics g, String text, int x, int y, int anchor) {
		if (text == null)
			return 0;
		return drawTextAt(g, text, 0, text.length(), x, y, anchor);
	}

	/**
	 * len is an end index, not a count. The bitmap path measures the text only for anchors other
	 * than TOP|LEFT and shifts the start point to match.
	 */
	private static int drawTextAt(Graphics g, String text, int start, int len, int rx, int ry, int anchor) {
		if (text == null)
			return 0;
		int x = rx;
		int endI = len;
		int startI = start;
		int res;
		if (inc) {
			try {
				res = drawNativeString(g, text.substring(startI, endI), rx, ry, anchor);
			} catch (Exception e) {
				return 0;
			}
		} else {
			int baseMarginX = 0;

			int yy = ry;
			int i = startI;
			int w = len;
			if (anchor != (Graphics.TOP | Graphics.LEFT)) {
				baseMarginX = measureText(text, startI, w);

				if ((anchor & Graphics.BOTTOM) > 0) {
					yy -= lineHeight;
				} else if ((anchor & Graphics.VCENTER) > 0) {
					yy -= lineHeight >>> 1;
				} else if ((anchor & Graphics.BASELINE) > 0) {
					yy -= baseline;
				}
				if ((anchor & Graphics.RIGHT) > 0) {
					x -= baseMarginX;
				} else if ((anchor & Graphics.HCENTER) > 0) {
					x -= baseMarginX >>> 1;
				}
			}
			int framesLength = curFrames.length;
			int startX = x;
			int gx;
			while (i < w) {
				int c = text.charAt(i) & 255;
				// Code 0 and characters with no glyph are skipped without advancing. Glyph indices
				// at or past the image count advance by their width but draw nothing.
				if (c != 0 && (gx = curLangCharMap[c] & 255) != 255) {
					int pairW = curWidths[gx];
					if (gx < framesLength) {
						int fri = yy + curGlyphOffsets[gx];
						g.drawImage(curFrames[gx], x, fri, 20);
						int accent;
						// The accent is centered over the base glyph and drawn lefts2 pixels above
						// its top.
						if (curFractions != null && c >= shortFill
						        && (accent = curFractions[c - shortFill] & 255) != 255) {
							int accentX = x + (pairW - curWidths[accent]) / 2;
							Image frac = curFrames[accent];
							g.drawImage(frac, accentX, fri - lefts2 - frac.getHeight(), 20);
						}
					}
					x += pairW + Spacing;
				}
				i++;
			}
			// Returns the pen advance less one.
			res = x - startX - 1;
		}
		return res;
	}
}
