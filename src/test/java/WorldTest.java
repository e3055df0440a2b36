import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of a level, through World.Load and the keys, with the test running the game loop's
 * steps itself. Level 1 is centred with offsets (2, 7), level 2 with (0, 4), level 3 has none.
 */
public class WorldTest {

	@BeforeClass
	public static void start() {
		// Game steps run only when the test ticks.
		Emulator.takeOver();
	}

	@Test
	public void aSmallLevelIsCentredAndItsWallsJoinUp() {
		Emulator.load(0);
		// The level is centred in a 15 by 19 grid with offsets (2, 7).
		assertEquals(15, World.W);
		assertEquals(19, World.H);
		assertEquals(3, Kent.i);
		assertEquals(9, Kent.j);
		// Cells outside the level's data are free.
		assertEquals(World.CELL_FREE, World.Cells[0][0].type);
		// the top left corner has walls right of it and below it
		assertEquals(World.WALL_ARRAY[4 + 8], World.Cells[2][7].f);
		// 4 is the frame an exit gets on load.
		assertEquals(4, World.Cells[10][9].f);
	}

	@Test
	public void kentWalksWithArrowsAndDigitsAndAWallStopsHim() {
		Emulator.load(0);
		Emulator.step(Emulator.RIGHT);
		assertEquals(4, Kent.i);
		// x = i * TILE_W: 4 * 12 = 48.
		assertEquals(48, Kent.x);
		// '8' moves down.
		Emulator.step('8');
		assertEquals(10, Kent.j);
		Emulator.step(Emulator.DOWN);
		assertEquals(10, Kent.j);
		// The wall below keeps j at 10, so y = 10 * 12 = 120, and the blocked step is not counted.
		assertEquals(120, Kent.y);
		assertEquals(2, Kent.TurnCounter);
	}

	@Test
	public void kentPushesAStoneOntoAFreeCellButNotIntoAWall() {
		Emulator.load(0);
		Emulator.step(Emulator.RIGHT);
		// The second step pushes the stone from (5, 9) to (6, 9), where x = 6 * 12 = 72.
		Emulator.step(Emulator.RIGHT);
		assertEquals(5, Kent.i);
		assertEquals(World.CELL_FREE, World.Cells[5][9].type);
		assertEquals(World.CELL_STONE, World.Cells[6][9].type);
		assertEquals(72, World.Cells[6][9].x);
		assertNull(Kent.movingCell);

		// Kent goes round below and pushes the stone up to (6, 8). The second push is blocked by a
		// wall, so Kent stays at row 9.
		Emulator.step(Emulator.DOWN);
		Emulator.step(Emulator.RIGHT);
		Emulator.step(Emulator.UP);
		Emulator.step(Emulator.UP);
		assertEquals(9, Kent.j);
		assertEquals(World.CELL_STONE, World.Cells[6][8].type);
	}

	@Test
	public void aPushStartsItsSound() {
		final int started[] = new int[1];
		// The proxy counts start calls. Returning null is fine because start returns nothing.
		Game.mStoneMove = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
				(proxy, method, args) -> {
					if (method.getName().equals("start"))
						started[0]++;
					return null;
				});
		Emulator.load(0);
		Emulator.step(Emulator.RIGHT);
		// A plain step plays no push sound.
		assertEquals(0, started[0]);
		Emulator.step(Emulator.RIGHT);
		assertEquals(1, started[0]);
		// Other tests run silent because Play skips a null player.
		Game.mStoneMove = null;
	}

	@Test
	public void aMirrorTurnsTheBeamWhoseColourCycles() {
		Emulator.load(1);
		// the cannon at (2, 7) fires down onto the mirror at (2, 11), which turns the beam right
		Laser down = World.lasers[0], right = down.nextLaser;
		assertEquals(down.x1, down.x2);
		assertEquals(right.y1, right.y2);
		assertTrue(right.x2 > right.x1);
		// Cells under the beam get 2 in f. The cell below the mirror is not on it.
		assertTrue((World.Cells[5][11].f & 2) != 0);
		assertEquals(0, World.Cells[2][12].f & 2);
		int colour = World.CannonsColor[0];
		Emulator.tick(2);
		assertTrue(World.CannonsColor[0] != colour);
	}

	@Test
	public void aBeamSetsOffABombWhoseBlastTakesTheStoneAndTheCannonNextToIt() {
		Emulator.load(1);
		for (int n = 0; n < 4; n++)
			Emulator.step(Emulator.LEFT);
		// pushes the mirror at (6, 12) up into the beam, which then turns round to the bomb at (3, 7)
		Emulator.step(Emulator.UP);
		Emulator.tick(4);
		// The bomb's blast frees the bomb and the stone above it, but leaves the exit.
		assertEquals(World.CELL_FREE, World.Cells[3][7].type);
		assertEquals(World.CELL_FREE, World.Cells[3][6].type);
		assertEquals(World.CELL_EXIT, World.Cells[3][5].type);
		assertEquals(World.CELL_CANNON, World.Cells[2][7].type);
		// The neighbouring cannon only starts its countdown.
		assertTrue((World.Cells[2][7].f & 4) != 0);
		// 20 ticks is a cannon's countdown, after which its beam is gone.
		Emulator.tick(20);
		assertEquals(World.CELL_FREE, World.Cells[2][7].type);
		assertNull(World.lasers[0]);
	}

	@Test
	public void aBeamIntoACannonsMuzzleDestroysTheFiringCannonToo() {
		Emulator.load(2);
		// Kent walks up and pushes the cannon at (10, 12) into the beam of the one at (1, 11)
		Emulator.press(Emulator.UP);
		Emulator.tick(44);
		Emulator.release(Emulator.UP);
		assertEquals(12, Kent.j);
		assertEquals(World.CELL_CANNON, World.Cells[10][11].type);
		// The beam runs along row 11's centre: 11 * 12 + 6 = 138.
		assertEquals(11 * World.TILE_H + World.TILE_H / 2, World.lasers[0].y1);
		// One cannon countdown takes both cannons.
		Emulator.tick(20);
		assertEquals(World.CELL_FREE, World.Cells[10][11].type);
		assertEquals(World.CELL_FREE, World.Cells[1][11].type);
		assertEquals(World.CELL_CANNON, World.Cells[3][10].type);
	}

	@Test
	public void aBeamOrABlastKillsKentAndTheLevelRestarts() {
		Emulator.load(1);
		Emulator.step(Emulator.UP);
		// Two steps up walk into the beam.
		Emulator.step(Emulator.UP);
		assertSame(Kent.Death, Kent.aniCurrent);
		// Ticking out the death restarts the level with Kent back at his start.
		Emulator.tick(Kent.DeathProgress);
		assertEquals(0, Kent.DeathProgress);
		assertEquals(10, Kent.i);
		assertEquals(13, Kent.j);
		// A blast on Kent's cell kills him directly.
		Cell.boom(Kent.i, Kent.j);
		assertTrue(Kent.DeathProgress > 0);
	}

	@Test
	public void anIdleKentPlaysAScene() {
		Emulator.load(0);
		Emulator.tick(120);
		Animation scenes[] = { Kent.Think, Kent.Grimace, Kent.Wave, Kent.Yawn };
		// Scenes 4 and 5 have no animation among the four listed.
		assertTrue(Kent.SceneNumber >= 0 && Kent.SceneNumber < 6);
		if (Kent.SceneNumber < 4)
			assertSame(scenes[Kent.SceneNumber], Kent.aniCurrent);
	}

	@Test
	public void digitsScrollALargeLevelAndAStepFollowsKentAgain() {
		Emulator.load(2);
		// Kent starts at the bottom, so the view rests on the level's bottom edge
		assertEquals(10 * World.TILE_W - Game.Screen_W / 2, Game.Screen_X);
		assertEquals(24 * World.TILE_H - Game.Screen_H, Game.Screen_Y);
		Emulator.press('1');
		Emulator.tick(3);
		Emulator.release('1');
		// Three ticks of '1' move the view 12 px up and left.
		assertEquals(10 * World.TILE_W - Game.Screen_W / 2 - 12, Game.Screen_X);
		assertEquals(24 * World.TILE_H - Game.Screen_H - 12, Game.Screen_Y);
		Emulator.step(Emulator.UP);
		// Stepping centres the view on Kent again.
		assertEquals(10 * World.TILE_W - Game.Screen_W / 2, Game.Screen_X);
	}
}
