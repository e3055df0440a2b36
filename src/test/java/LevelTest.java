import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exits, best times and the win screen, with the test running the game loop's steps itself. */
public class LevelTest {

	@BeforeClass
	public static void start() {
		// The test drives the loop, so tick counts decide timing.
		Emulator.takeOver();
	}

	/** Plays level 1 to its exit, waiting a while before the last step, and goes on from the results. */
	static void finishLevelOne(long wait) {
		Emulator.load(0);
		// Level 1's route is one step up, then right held for 40 ticks, ten steps of four ticks.
		Emulator.step(Emulator.UP);
		Emulator.press(Emulator.RIGHT);
		Emulator.tick(40);
		Emulator.release(Emulator.RIGHT);
		// The wait adds to the level time, giving a slower finish.
		Emulator.sleep(wait);
		// The results screen (DrawState 4) waits on the thread running the last step, so FIRE must
		// come from another thread.
		Emulator.pressWhen(() -> World.DrawState == 4, Emulator.FIRE);
		Emulator.step(Emulator.DOWN);
		Emulator.release(Emulator.FIRE);
	}

	@Test(timeout = 20000)
	public void theExitShowsANewBestTimeAndAKeyOpensTheNextLevel() {
		// 0 means no best time.
		LevelManager.setLevelTime[0] = 0;
		finishLevelOne(0);
		assertTrue(LevelManager.setLevelTime[0] > 0);
		assertEquals(1, World.Level);
		assertEquals(1, World.DrawState);
	}

	@Test(timeout = 20000)
	public void aBestTimeIsKeptUntilAFasterFinishBeatsIt() {
		// One hour, which any finish beats.
		LevelManager.setLevelTime[0] = 3600000;
		finishLevelOne(0);
		long best = LevelManager.setLevelTime[0];
		assertTrue(best < 3600000);
		// Waiting 300 ms past the best makes the second finish slower, so the best stays.
		finishLevelOne(best + 300);
		assertEquals(best, LevelManager.setLevelTime[0]);
	}

	@Test(timeout = 20000)
	public void bestTimesAreReadBackFromTheRecordStore() {
		finishLevelOne(0);
		long best = LevelManager.setLevelTime[0];
		// Clears the time in memory so only the record store can restore it.
		LevelManager.setLevelTime[0] = 0;
		LevelManager.ReadTimes();
		assertEquals(best, LevelManager.setLevelTime[0]);
	}

	@Test(timeout = 20000)
	public void theLastLevelLeadsToTheWinScreenAndAKeyToTheMenu() {
		Emulator.load(2);
		// push the cannon into the other one's beam, wait for both to go, then up and right to the exit
		Emulator.press(Emulator.UP);
		Emulator.tick(44);
		Emulator.release(Emulator.UP);
		Emulator.tick(20);
		Emulator.step(Emulator.UP);
		Emulator.press(Emulator.RIGHT);
		Emulator.tick(40);
		Emulator.release(Emulator.RIGHT);
		Emulator.pressWhen(() -> World.DrawState == 4, Emulator.FIRE);
		// DrawState 6 is the win screen.
		Emulator.pressWhen(() -> World.DrawState == 6, Emulator.FIRE);
		Emulator.press(Emulator.UP);
		// Ticks until the key takes the game back to the menu.
		while (Game.GameState == 1)
			Emulator.tick(1);
		assertEquals(0, Game.MenuState);
		assertSame(Game.MainMenuText, Game.MenuText);
	}
}
