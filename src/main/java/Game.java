/*
 * Runs the MIDlet. The first startApp builds the canvas and starts one game thread, which loads
 * the sounds, the menu markers and the world, then loops about every 30 ms until destroyApp clears
 * running. Each pass either handles the menu or advances the level through World.Process, then
 * draws and flushes the canvas. GameState picks the screen the loop drives. The canvas's key
 * handlers and the loop share Key and LastKey. pauseApp and a later startApp together keep a pause
 * out of the level's time.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements Runnable {

	public static final String BEST_TIME = "Best time";
	public static final String LEVEL = "Level";
	public static final String COMPLETED = "completed";
	public static final String MIN = "min";
	public static final String SEC = "sec";
	public static final String TURNS = "turns";
	public static final String NEW_BEST_TIME = "New best time!";
	public static final String PRESS_ANY_KEY = "Press any key";
	public static final String LOADING = "Loading...";
	public static final String MainMenuText[] = { "New game", "Exit" };

	public static Graphics Gfx;
	public static myGameCanvas Canvas;
	public static int Screen_X, Screen_Y, Screen_W, Screen_H;

	// Set by the canvas on the emulator's thread, read and cleared by the game thread.
	public static volatile int Key = -1, LastKey = -1;

	public static Animation MarkerU, MarkerD;
	public static int StopMarkerCounter;

	public static Player mBoom, mCannonBoom, mDie, mLevelEnd, mLevelBegin, mStoneMove, mMove;

	// 0 while loading, 1 in a level, 2 in the menu
	public static int GameState = 0;
	public static int MenuState;
	public static String MenuText[];
	public static boolean Redraw;

	/**
	 * Cleared by destroyApp; the game thread checks it once per pass, so the loop ends after the
	 * pass it is in.
	 */
	static boolean running;

	protected void startApp() {
		// A second call is a resume, since the canvas and thread already exist; paused at 10000 ms
		// and resumed at 10500 ms, StartTime moves 500 ms later.
		if (Canvas != null) {
			// The level clock stands still while the MIDlet is paused.
			if (World.StartTime != 0)
				World.StartTime += System.currentTimeMillis() - World.PauseTime;
			return;
		}
		Canvas = new myGameCanvas();
		Display.getDisplay(this).setCurrent(Canvas);
		Screen_W = Canvas.getWidth();
		Screen_H = Canvas.getHeight();
		// Must be set before the thread starts, or run would leave its loop at once.
		running = true;
		new Thread(this).start();
	}

	protected void pauseApp() {
		World.PauseTime = System.currentTimeMillis();
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
	}

	public void run() {
		mBoom = LoadSound("boom");
		mCannonBoom = LoadSound("cannonBoom");
		mDie = LoadSound("die");
		mLevelEnd = LoadSound("levelEnd");
		mLevelBegin = LoadSound("levelBegin");
		mStoneMove = LoadSound("stoneMove");
		mMove = LoadSound("move");
		MarkerU = new Animation("markerUp", 5);
		MarkerD = new Animation("markerDown", 5);
		World.Init();

		MenuText = MainMenuText;
		MenuState = 0;
		Redraw = true;
		// Set only after everything is loaded, so UpdateStatus stops drawing the loading bar from
		// here on.
		GameState = 2;

		while (running) {
			if (GameState == 2)
				Menu();
			else
				World.Process();
			Draw();
			try {
				Thread.sleep(30);
			} catch (Exception e) {
			}
		}
	}

	void Menu() {
		if (Key == myGameCanvas.UP && MenuState > 0) {
			MenuState--;
			Redraw = true;
		} else if (Key == myGameCanvas.DOWN && MenuState < MenuText.length - 1) {
			MenuState++;
			Redraw = true;
		} else if (Key == myGameCanvas.FIRE) {
			if (MenuState == 0) {
				GameState = 1;
				World.Load(0);
			} else {
				destroyApp(true);
				notifyDestroyed();
			}
		}
		// Clearing Key makes each value the canvas stores act on a single pass only.
		Key = -1;

		// A key froze the markers; they animate again a while after it is released.
		if (LastKey == -1 && ++StopMarkerCounter == 10) {
			MarkerU.ani = true;
			MarkerD.ani = true;
		}
	}

	public static void Draw() {
		if (GameState == 2) {
			// Centres the item block: with a 220 pixel screen and 2 items, y = (220 - 40) / 2 =
			// 90, so the items sit at 90 and 110.
			int y = (Screen_H - MenuText.length * 20) >> 1;
			// Background and text are repainted only after a change, while the markers below are
			// drawn on every pass.
			if (Redraw) {
				Gfx.setColor(0xffffff);
				Gfx.fillRect(0, 0, Screen_W, Screen_H);
				for (int n = 0; n < MenuText.length; n++) {
					Gfx.setColor(n == MenuState ? 0xff0000 : 0);
					Gfx.drawString(MenuText[n], Screen_W >> 1, y + n * 20, Graphics.TOP | Graphics.HCENTER);
				}
				Redraw = false;
			}
			MarkerU.Draw((Screen_W - MarkerU.w) >> 1, y - MarkerU.h - 4);
			MarkerD.Draw((Screen_W - MarkerD.w) >> 1, y + MenuText.length * 20 + 4);
		} else {
			World.Draw();
		}
		Canvas.flushGraphics();
	}

	public static void UpdateStatus() {
		if (GameState != 0)
			return;
		int w = Screen_W - 40;
		Gfx.setColor(0xffffff);
		Gfx.fillRect(0, 0, Screen_W, Screen_H);
		Gfx.setColor(0);
		Gfx.drawString(LOADING, Screen_W >> 1, (Screen_H >> 1) - 20, Graphics.TOP | Graphics.HCENTER);
		Gfx.drawRect(20, Screen_H >> 1, w, 8);
		// Multiplying before dividing keeps integer precision; with a 176 pixel screen the bar is
		// 136 wide, so 13 of 26 fills 68 pixels.
		Gfx.fillRect(20, Screen_H >> 1, w * Animation.LoadedAnimationsQty / Animation.LoadedAnimations.length, 8);
		Canvas.flushGraphics();
	}

	static Player LoadSound(String name) {
		try {
			Player p = Manager.createPlayer(Game.class.getResourceAsStream("/data/" + name + ".wav"), "audio/x-wav");
			// Realizing and prefetching here means Play only has to start the player.
			p.realize();
			p.prefetch();
			return p;
		} catch (Exception e) {
			// no audio device: the game goes on silent
			return null;
		}
	}

	/**
	 * A null player from LoadSound, or a failed start, just means no sound.
	 */
	public static void Play(Player p) {
		try {
			if (p != null)
				p.start();
		} catch (Exception e) {
		}
	}
}
