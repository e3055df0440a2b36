import org.microemu.app.Headless;

/** Starts the real MIDlet headless, once per JVM, and presses keys on its canvas as the emulator does. */
public class Emulator {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	interface Condition {
		boolean holds();
	}

	/** Starts the game and waits for its main menu. */
	static void start() {
		// Headless starts only once per JVM, and a non-null Canvas means it is already running.
		if (Game.Canvas == null)
			Headless.main(new String[] { "--usesystemclassloader", "Game" });
		waitFor(() -> Game.GameState == 2);
	}

	/** Stops the game's thread, so that a test runs the game loop's steps itself. */
	static void takeOver() {
		start();
		// The game thread checks running once per pass. The 300 ms sleep lets its last pass finish
		// before the test drives the loop.
		Game.running = false;
		sleep(300);
	}

	/** Opens a level as the menu's "New game" does. */
	static void load(int level) {
		// Set before Load, as Menu does.
		Game.GameState = 1;
		World.Load(level);
	}

	/** One pass of the game loop in a level. */
	static void tick(int n) {
		for (; n > 0; n--) {
			World.Process();
			Game.Draw();
		}
	}

	static void press(int keyCode) {
		Game.Canvas.keyPressed(keyCode);
	}

	static void release(int keyCode) {
		Game.Canvas.keyReleased(keyCode);
	}

	/** Holds a key for one step of Kent (a step takes four ticks) and lets it go. */
	static void step(int keyCode) {
		press(keyCode);
		// One tick with the key held starts the step, and four more finish it.
		tick(1);
		release(keyCode);
		tick(4);
	}

	/**
	 * Presses a key from another thread, as the emulator does, once a condition holds: the results
	 * and win screens wait for a key on the thread that runs the game loop.
	 */
	static void pressWhen(final Condition c, final int keyCode) {
		new Thread() {
			public void run() {
				// Runs on its own thread because the game loop blocks on those screens.
				waitFor(c);
				press(keyCode);
			}
		}.start();
	}

	static void waitFor(Condition c) {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			sleep(5);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
