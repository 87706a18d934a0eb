/*
 * MIDlet lifecycle: the first start builds the shop, canvas and game loop. Later starts only
 * re-enable the background. Pause and destroy forward to BaristaCanvas, and destroy also stops
 * music and saves records.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main
		extends MIDlet
{
	public static Display display;
	public static Main app;
	public static BaristaCanvas canvas;
	public static CoffeeShop state;
	public static Object lock = new Object();

	public void startApp()
	{
		// app is non-null on a resume, so initialisation runs only once.
		if (app == null)
		{
			app = this;
			display = Display.getDisplay(this);
			state = new CoffeeShop();
			canvas = new BaristaCanvas();
			display.setCurrent(canvas);
			BaristaCanvas.initGame();
			canvas.repaint();
			canvas.startThread();
		}
		else
		{
			canvas.showBackground = true;
		}
	}

	public void pauseApp()
	{
		BaristaCanvas.pause();
		notifyPaused();
	}

	public void destroyApp(boolean unconditional)
	{
		BaristaCanvas.paused = true;
		BaristaCanvas.stopped = true;
		MusicCanvas.stopMusic();
		BaristaCanvas.saveRecords();
		// Clearing app makes a later startApp initialise again.
		app = null;
		notifyDestroyed();
	}
}
