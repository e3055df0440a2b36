/*
 * Drives the running MIDlet through MicroEmulator on its own game thread, pressing keys on the
 * canvas and waiting for the shared static state to change. The game starts once for the class, so
 * toMenu and newGame put it on a known screen before each test.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The MIDlet as MicroEmulator runs it, on its own game thread. */
public class GameTest {

	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	/** Back to the main menu, as the win screen goes there. */
	static void toMenu() {
		Game.MenuText = Game.MainMenuText;
		Game.MenuState = 0;
		Game.Redraw = true;
		Game.GameState = 2;
		// Gives the game thread time to draw the menu again.
		Emulator.sleep(200);
	}

	static void newGame() {
		toMenu();
		long pressed = System.currentTimeMillis();
		Emulator.press(Emulator.FIRE);
		// A StartTime at or after the press shows that this press opened the level, not an earlier
		// one.
		Emulator.waitFor(() -> World.StartTime >= pressed);
		Emulator.release(Emulator.FIRE);
	}

	@Test
	public void startLoadsEveryAnimationThenShowsTheMainMenu() throws Exception {
		// 26 animations in all, on a 176 by 220 screen.
		assertEquals(26, Animation.LoadedAnimationsQty);
		assertEquals(176, Game.Screen_W);
		assertEquals(220, Game.Screen_H);
		assertSame(Game.MainMenuText, Game.MenuText);
		// the game draws on the buffer that the canvas shows, which starts blank
		Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
		buffer.setAccessible(true);
		int shown[] = new int[Game.Screen_W * Game.Screen_H];
		((Image) buffer.get(Game.Canvas)).getRGB(shown, 0, Game.Screen_W, 0, 0, Game.Screen_W, Game.Screen_H);
		int drawn = 0;
		// Counts the pixels that differ from the first one; any count above zero means something
		// was drawn.
		for (int n = 0; n < shown.length; n++)
			if (shown[n] != shown[0])
				drawn++;
		assertTrue(drawn > 0);
	}

	@Test
	public void upAndDownMoveTheSelectionAndFreezeTheMarkersWhileHeld() {
		toMenu();
		Emulator.press(Emulator.DOWN);
		Emulator.waitFor(() -> Game.MenuState == 1);
		Emulator.sleep(500);
		assertFalse(Game.MarkerD.ani);
		// While DOWN is held, the marker stays frozen on its last frame, 4; the release resets it
		// to frame 0 at once, before the game thread runs again.
		assertEquals(4, Game.MarkerD.Frame);
		Emulator.release(Emulator.DOWN);
		assertEquals(0, Game.MarkerD.Frame);
		Emulator.waitFor(() -> Game.MarkerD.ani);

		Emulator.press(Emulator.UP);
		Emulator.waitFor(() -> Game.MenuState == 0);
		assertFalse(Game.MarkerU.ani);
		Emulator.release(Emulator.UP);
	}

	@Test
	public void newGameOpensLevelOne() {
		newGame();
		assertEquals(1, Game.GameState);
		assertEquals(0, World.Level);
		assertEquals(3, Kent.i);
		assertEquals(9, Kent.j);
	}

	@Test
	public void theLevelClockStandsStillWhileTheMidletIsPaused() throws Exception {
		newGame();
		long started = World.StartTime;
		MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		host.pauseApp();
		Emulator.sleep(500);
		host.startApp();
		// startApp adds the paused interval to StartTime, so after a 500 ms pause it has moved
		// forward by at least that much.
		assertTrue(World.StartTime - started >= 500);
	}
}
