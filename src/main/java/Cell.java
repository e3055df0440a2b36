public class Cell {

	// One tile set ships: its tile strip and its stone.
	public static Animation Tiles[], Rock[];
	public static Animation CurTiles, CurRock, Mirror, Cannon, Bomb, Explosion;

	// f: a cannon's direction in bits 0-1 (0 down, 1 right, 2 up, 3 left), a mirror's orientation
	// in bit 0, a beam passing in bit 2, detonating in bit 4, the flash in bit 8; a wall's or the
	// exit's frame in the tile strip.
	public byte type, f;
	public int x, y;
	public Animation Ani;

	/** code is the level file's nibble: 0 to 6 the World.CELL_* types, 7 to 9 cannons, 10 a mirror. */
	public Cell(byte code, int i, int j) {
		SetIJ(i, j);
		type = code;
		// Codes 7 to 9 become directions 1 to 3: 7 faces right, 8 up, 9 left.
		if (code >= 7 && code <= 9) {
			type = World.CELL_CANNON;
			f = (byte) (code - 6);
		} else if (code == 10) {
			type = World.CELL_MIRROR;
			f = 1;
		} else if (code == World.CELL_EXIT) {
			// An exit starts on frame 4 of the tile strip.
			f = 4;
		}

		if (type == World.CELL_STONE)
			Ani = CurRock;
		else if (type == World.CELL_MIRROR)
			Ani = Mirror;
		else if (type == World.CELL_CANNON)
			Ani = Cannon;
		else if (type == World.CELL_BOMB)
			Ani = Bomb;
	}

	public void SetIJ(int i, int j) {
		x = i * World.TILE_W;
		y = j * World.TILE_H;
	}

	public void Draw() {
		if ((f & 8) != 0)
			return;
		int dx = x, dy = y;
		// A pushed cell moves one tile ahead of Kent.
		if (this == Kent.movingCell) {
			dx = Kent.x;
			dy = Kent.y;
			if (Kent.MovingTo == Kent.MOVE_LEFT)
				dx -= World.TILE_W;
			else if (Kent.MovingTo == Kent.MOVE_RIGHT)
				dx += World.TILE_W;
			else if (Kent.MovingTo == Kent.MOVE_UP)
				dy -= World.TILE_H;
			else if (Kent.MovingTo == Kent.MOVE_DOWN)
				dy += World.TILE_H;
		}
		if (type == World.CELL_CANNON)
			Ani.Frame = f & 3;
		else if (type == World.CELL_MIRROR)
			Ani.Frame = f & 1;
		Ani.Draw(dx, dy);
	}

	public void Move() {
		Kent.movingCell = this;
	}

	public void Stop() {
		Kent.movingCell = null;
	}

	public void Detonate(int i, int j) {
		if (type == World.CELL_CANNON || type == World.CELL_BOMB) {
			// Only a cell with neither 4 nor 8 set starts a countdown, so a second beam or blast
			// does not start another one.
			if ((f & 0xc) == 0) {
				f |= 4;
				new DetonatingCell(i, j, this, type == World.CELL_CANNON ? 20 : 4);
			}
		} else if (type == World.CELL_FREE) {
			// Each freed cell gets its own copy, so explosions started at different times run
			// apart.
			Ani = new Animation(Explosion);
			new DetonatingCell(i, j, this, Explosion.FrameQty * Explosion.delay);
			// Kent dies if he stands on an exploding free cell.
			if (Kent.i == i && Kent.j == j)
				Kent.Kill();
		}
	}

	/** The blast of a bomb reaching cell (i, j). */
	public static void boom(int i, int j) {
		// A blast reaching past the grid's edge is dropped rather than indexed.
		if (i < 0 || j < 0 || i >= World.W || j >= World.H)
			return;
		Cell c = World.Cells[i][j];
		if (c.type == World.CELL_CANNON || c.type == World.CELL_BOMB) {
			c.Detonate(i, j);
		} else if (c.type != World.CELL_WALL && c.type != World.CELL_EXIT) {
			c.type = World.CELL_FREE;
			c.f = 0;
			c.Detonate(i, j);
		}
	}

	public static void InitTiles() {
		Tiles = new Animation[] { new Animation("tiles0", 20) };
		Rock = new Animation[] { new Animation("stone0") };
		Mirror = new Animation("mirror", 2);
		Cannon = new Animation("cannon", 4);
		Bomb = new Animation("bomb");
		Explosion = new Animation("explosion", 6);
		// frames chosen by the code itself
		Tiles[0].ani = false;
		Mirror.ani = false;
		Cannon.ani = false;
	}

	public static void setCurTiles(int n) {
		// n indexes the tile sets, and only set 0 is loaded.
		CurTiles = Tiles[n];
		CurRock = Rock[n];
	}
}
