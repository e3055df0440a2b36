/*
 * Keeps the whole level as static state and drives one play screen from it. Load reads a level
 * stream into Cells, pads small levels to the screen size, collects the cannons and picks wall
 * tile frames from their neighbours. Process runs once per tick: it scrolls the view with number
 * keys, counts down the detonation list, pulses cannon colours, moves Kent and retraces lasers
 * when Retrace is set. updateStartCell and DrawWalls keep an off-screen Ground image of wall tiles
 * aligned to the tile grid under the view, and Draw paints according to DrawState. Init must run
 * before Load, because Load and DrawWalls depend on ScreenTileW, ScreenTileH and Ground.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class World {

	/**
	 * Process also hard-codes this size: (H << 3) + (H << 2) equals H * 12, the level height in
	 * pixels.
	 */
	public static final int TILE_W = 12;
	public static final int TILE_H = 12;

	/**
	 * Cell type codes as stored in Cell.type; in level data the value 11 instead marks Kent's
	 * start and is stored as CELL_FREE.
	 */
	public static final int CELL_FREE = 0x00;
	public static final int CELL_WALL = 0x01;
	public static final int CELL_STONE = 0x02;
	public static final int CELL_EXIT = 0x03;
	public static final int CELL_MIRROR = 0x04;
	public static final int CELL_CANNON = 0x05;
	public static final int CELL_BOMB = 0x06;

	/**
	 * Ground holds the wall and exit tiles under the view, one tile wider and taller than
	 * ScreenTileW by ScreenTileH; GroundI and GroundJ give the tile index of its top-left cell,
	 * and -1 forces a full redraw.
	 */
	public static Image Ground;
	static int GroundTilesW;
	static int GroundTilesH;
	static int GroundI;
	static int GroundJ;

	/**
	 * Indexed [column i][row j], with W columns and H rows after padding.
	 */
	public static Cell Cells[][];
	/**
	 * Parallel arrays that share an index with lasers.
	 */
	public static Cell Cannons[];
	public static short CannonsI[], CannonsJ[];
	public static int CannonsColor[], CannonsDeltaColor[];

	public static int W, H;

	static int CenterX, CenterY;
	static int ScreenTileW;
	static int ScreenTileH;

	/**
	 * Set when the player scrolls by hand; while it is true, updateStartCell keeps the manual view
	 * instead of centring on Kent.
	 */
	public static boolean isScroll;

	public static int Level = 1;
	public static boolean DestroySourceCannon = false;
	/**
	 * When true, Process calls TraceAll, which clears it again.
	 */
	public static boolean Retrace = true;

	public static long StartTime, PauseTime;
	public static Animation Clock;
	public static Animation Turns;

	/**
	 * 1 is the play view, 4 the level-complete summary, 5 the loading screen and 6 the win
	 * picture.
	 */
	public static byte DrawState = 1;

	/**
	 * Doubly linked list of cells counting down to an explosion; Process walks and unlinks it.
	 */
	static DetonatingCell detList;

	/**
	 * Tile index and pixel position of the tile where Ground's top-left corner is drawn.
	 */
	public static int startCellI, startCellJ;
	public static int startCellX, startCellY;

	public static int levelPixelW;
	public static int levelPixelH;

	public static void Init() {
		Kent.Init();
		Cell.InitTiles();

		Clock = new Animation("clock", 8);
		Turns = new Animation(Kent.aniRight);

		// With Screen_W 176 this gives 176 / 12 + 1 = 15 tiles, so Ground is 16 * 12 = 192 pixels
		// wide.
		ScreenTileW = Game.Screen_W / TILE_W + 1;
		ScreenTileH = Game.Screen_H / TILE_H + 1;
		Ground = Image.createImage((ScreenTileW + 1) * TILE_W, (ScreenTileH + 1) * TILE_H);

		CenterX = Game.Screen_W >> 1;
		CenterY = Game.Screen_H >> 1;
	}

	public static void Process() {
		boolean needUpdate = false;

		// Keys 1, 3, 7 and 9 scroll diagonally by 4 pixels: 1 up-left, 3 up-right, 7 down-left, 9
		// down-right.
		if ((Game.LastKey == '1' || Game.LastKey == '3') && Game.Screen_Y > 0) {
			Game.Screen_Y -= 4;
			if (Game.Screen_Y < 0)
				Game.Screen_Y = 0;
			needUpdate = true;
		}

		if ((Game.LastKey == '1' || Game.LastKey == '7') && Game.Screen_X > 0) {
			Game.Screen_X -= 4;
			if (Game.Screen_X < 0)
				Game.Screen_X = 0;
			needUpdate = true;
		}

		// The bottom edge is clamped one pixel inside the level: with H = 20 (240 pixels) and
		// Screen_H 208, Screen_Y stops at 31.
		if ((Game.LastKey == '7' || Game.LastKey == '9') && Game.Screen_Y + Game.Screen_H < (H << 3) + (H << 2) - 1) {
			Game.Screen_Y += 4;
			if (Game.Screen_Y + Game.Screen_H >= (H << 3) + (H << 2))
				Game.Screen_Y = (H << 3) + (H << 2) - Game.Screen_H - 1;
			needUpdate = true;
		}

		if ((Game.LastKey == '3' || Game.LastKey == '9') && Game.Screen_X + Game.Screen_W < (W << 3) + (W << 2) - 1) {
			Game.Screen_X += 4;
			if (Game.Screen_X + Game.Screen_W >= (W << 3) + (W << 2))
				Game.Screen_X = (W << 3) + (W << 2) - Game.Screen_W - 1;
			needUpdate = true;
		}

		if (needUpdate) {
			isScroll = true;
			updateStartCell();
		}

		// The counter drops by one each tick. Free cells showing an explosion lose their animation
		// at zero, cannons flash and then turn free and detonate, and bombs blast their four
		// neighbours through Cell.boom.
		for (DetonatingCell dc = detList; dc != null; dc = dc.next) {
			Cell cell = dc.cell;
			if (dc.counter != 0) {
				dc.counter--;
				if (cell.type == CELL_FREE) {
					if (dc.counter == 0) {
						cell.Ani = null;
					} else if (dc.counter > 5) {
						Game.Play(Game.mBoom);
					}
				}
				if (cell.type == CELL_CANNON) {
					// Flips bit 8 every tick so the cannon blinks while it counts down.
					cell.f ^= 8;
					if (dc.counter > 10) {
						Game.Play(Game.mCannonBoom);
					} else if (dc.counter == 0) {
						dc.cell.f &= ~0xc;
						cell.type = CELL_FREE;
						cell.Detonate(dc.i, dc.j);
						Retrace = true;
					}
				}
				if (dc.counter == 0 && cell.type == CELL_BOMB) {
					int ci = dc.i, cj = dc.j;
					Cell.boom(ci - 1, cj);
					Cell.boom(ci + 1, cj);
					Cell.boom(ci, cj - 1);
					Cell.boom(ci, cj + 1);
					dc.cell.f &= ~0xc;
					cell.type = CELL_FREE;
					cell.Detonate(ci, cj);
					Retrace = true;
				}
			}
			// The node is unlinked, but its own next is left intact, so the loop can still step
			// past it.
			if (dc.counter == 0) {
				dc.cell.f &= ~0xc;
				if (dc.next != null)
					dc.next.prev = dc.prev;
				if (dc.prev != null)
					dc.prev.next = dc.next;
				if (dc == detList)
					detList = dc.next;
			}
		}

		// The colour bounces inside 0..255: at colour 252 with delta 4, the sum 256 is rejected,
		// delta becomes -4 and the next tick gives 248.
		for (int i = Cannons.length; i != 0;) {
			i--;
			int val = CannonsColor[i] + CannonsDeltaColor[i];
			if (val > 0 && val < 255)
				CannonsColor[i] = val;
			else
				CannonsDeltaColor[i] = -CannonsDeltaColor[i];
		}

		Kent.Process();
		// Retracing after Kent.Process lets the beams reflect Kent's new position or a cell he is
		// carrying.
		if (Retrace)
			TraceAll();

		DrawState = 1;
	}

	/**
	 * Centres the view on Kent unless the player has scrolled, then steps the start cell by whole
	 * tiles until Screen_X lies in [startCellX, startCellX + TILE_W]. With Screen_X 30 and
	 * startCellX 0, it steps to 12, then 24, and stops there with startCellI 2.
	 */
	public static void updateStartCell() {

		if (!isScroll) {
			Game.Screen_X = Kent.x - CenterX;
			Game.Screen_Y = Kent.y - CenterY;

			if (Game.Screen_X < 0)
				Game.Screen_X = 0;
			if (Game.Screen_Y < 0)
				Game.Screen_Y = 0;

			// Load pads W to at least ScreenTileW, so levelPixelW exceeds Screen_W and this clamp
			// cannot go negative.
			if (Game.Screen_X + Game.Screen_W > levelPixelW)
				Game.Screen_X = levelPixelW - Game.Screen_W;
			if (Game.Screen_Y + Game.Screen_H > levelPixelH)
				Game.Screen_Y = levelPixelH - Game.Screen_H;
		}

		while (Game.Screen_X < startCellX) {
			startCellX -= TILE_W;
			startCellI--;
		}
		while (Game.Screen_X > startCellX + TILE_W) {
			startCellX += TILE_W;
			startCellI++;
		}
		while (Game.Screen_Y < startCellY) {
			startCellY -= TILE_H;
			startCellJ--;
		}
		while (Game.Screen_Y > startCellY + TILE_H) {
			startCellY += TILE_H;
			startCellJ++;
		}

		DrawWalls();
	}

	/**
	 * Redraws Ground only when the start tile has changed. Rather than shifting the pixels, it
	 * compares each image slot with the cell that previously occupied it (index i + diffI) and
	 * skips the slot when both wall frames match. After a scroll of one tile right, diffI is -1.
	 */
	public static void DrawWalls() {
		if (startCellI == GroundI && startCellJ == GroundJ)
			return;

		boolean useDiff = true;
		// After Load, GroundI is -1 and the image is stale, so every tile is drawn.
		if (GroundI < 0 || GroundJ < 0)
			useDiff = false;

		Graphics ggfx = Ground.getGraphics();
		int diffI = GroundI - startCellI;
		int diffJ = GroundJ - startCellJ;

		GroundI = startCellI;
		GroundJ = startCellJ;

		int curx = 0, cury = 0;
		int curI, curJ;
		Cell c1, c2;

		int end_i = GroundI + ScreenTileW + 1;
		if (end_i > W)
			end_i = W;
		int end_j = GroundJ + ScreenTileH + 1;
		if (end_j > H)
			end_j = H;

		Cell[] Row1;
		int f1, f2;

		for (int i = GroundI; i < end_i; i++, curx += TILE_W) {
			cury = 0;
			Row1 = Cells[i];

			for (int j = GroundJ; j < end_j; j++, cury += TILE_H) {
				f1 = 0;
				c1 = Row1[j];
				// Cells that are neither wall nor exit use frame 0 as background.
				if (c1.type == CELL_WALL || c1.type == CELL_EXIT)
					f1 = c1.f;

				// Skip tiles whose wall frame is unchanged since the previous ground position
				if (useDiff) {
					curI = i + diffI;
					curJ = j + diffJ;
					if (curI >= 0 && curJ >= 0 && curI < W && curJ < H) {
						c2 = Cells[curI][curJ];
						f2 = 0;
						if (c2.type == CELL_WALL || c2.type == CELL_EXIT)
							f2 = c2.f;
						if (f1 == f2)
							continue;
					}
				}

				Cell.CurTiles.Frame = f1;
				Cell.CurTiles.Draw(ggfx, curx, cury);
			}
		}
	}

	public static void Draw() {
		if (DrawState == 1) {
			// Everything below is drawn in level coordinates, and the translation is undone at the
			// end.
			Game.Gfx.translate(-Game.Screen_X, -Game.Screen_Y);

			Game.Gfx.drawImage(Ground, startCellX, startCellY, Graphics.TOP | Graphics.LEFT);

			int end_i = GroundI + ScreenTileW + 1;
			if (end_i > W)
				end_i = W;
			int end_j = GroundJ + ScreenTileH + 1;
			if (end_j > H)
				end_j = H;

			Cell[] Row;
			Cell c;

			for (int i = GroundI; i < end_i; i++) {
				Row = Cells[i];
				for (int j = GroundJ; j < end_j; j++) {
					c = Row[j];
					if (c.Ani != null)
						c.Draw();
				}
			}

			for (int i = Cannons.length; i != 0;) {
				i--;
				if (lasers[i] != null) {
					// Red follows the pulse and blue its inverse, so each beam drifts between red
					// and blue.
					Game.Gfx.setColor(CannonsColor[i], 89, 255 - CannonsColor[i]);
					lasers[i].draw();
				}
			}

			Kent.Draw();

			Game.Gfx.translate(-Game.Gfx.getTranslateX(), -Game.Gfx.getTranslateY());
		} else if (DrawState == 4) {
			// The summary is drawn once, because StartTime is zeroed afterwards, and setBestTime
			// is called once per completion; later frames only animate the icons and blink the
			// prompt.
			int x = (Game.Screen_W >> 1) - 28;

			if (StartTime != 0) {
				long time = System.currentTimeMillis() - StartTime;
				boolean isNewBest = LevelManager.setBestTime(time, Level);
				// For example, 125400 ms gives 2 min and 5 s.
				int minutes = (int) (time / 60000);
				int seconds = (int) ((time % 60000) / 1000);
				Game.Gfx.setColor(0xffffff);
				Game.Gfx.fillRect(0, 0, Game.Screen_W, Game.Screen_H);
				Game.Gfx.setColor(0);

				Game.Gfx.drawString(Game.LEVEL + " " + (Level + 1) + " " + Game.COMPLETED, (Game.Screen_W >> 1), 30,
						Graphics.TOP | Graphics.HCENTER);
				if (minutes > 0) {
					Game.Gfx.drawString(minutes + " " + Game.MIN + " " + seconds + " " + Game.SEC, x + 16, 50, Graphics.TOP
							| Graphics.LEFT);
				} else {
					Game.Gfx.drawString(seconds + " " + Game.SEC, x + 16, 50, Graphics.TOP | Graphics.LEFT);
				}

				Game.Gfx.drawString(Kent.TurnCounter + " " + Game.TURNS, x + 16, 75, Graphics.TOP | Graphics.LEFT);

				StartTime = 0;
				if (isNewBest) {
					Game.Gfx.setColor(0xff0000);
					Game.Gfx.drawString(Game.NEW_BEST_TIME, Game.Screen_W >> 1, 100, Graphics.TOP | Graphics.HCENTER);
					Game.Gfx.setColor(0);
				} else {
					// Formatted as zero-padded mm:ss, so 65000 ms becomes 01:05.
					long bestTimeL = LevelManager.setLevelTime[Level];
					StringBuffer sb = new StringBuffer();
					sb.append(Game.BEST_TIME);
					sb.append(' ');
					minutes = (int) (bestTimeL / 60000);
					seconds = (int) ((bestTimeL % 60000) / 1000);
					if (minutes < 10) {
						sb.append('0');
					}
					sb.append(Integer.toString(minutes));
					sb.append(':');
					if (seconds < 10) {
						sb.append('0');
					}
					sb.append(Integer.toString(seconds));
					String bestTime = sb.toString();
					Game.Gfx.drawString(bestTime, Game.Screen_W >> 1, 100, Graphics.TOP | Graphics.HCENTER);
				}
			}

			Clock.Draw(x, 47);
			Turns.Draw(x, 72);

			// The prompt is drawn black at clock frame 0 and painted over in white at frame 4,
			// which makes it blink.
			if (Clock.Frame == 0) {
				Game.Gfx.setColor(0);
				Game.Gfx.drawString(Game.PRESS_ANY_KEY, Game.Screen_W >> 1, Game.Screen_H - 1, Graphics.BOTTOM
						| Graphics.HCENTER);
			} else if (Clock.Frame == 4) {
				Game.Gfx.setColor(0xffffff);
				Game.Gfx.drawString(Game.PRESS_ANY_KEY, Game.Screen_W >> 1, Game.Screen_H - 1, Graphics.BOTTOM
						| Graphics.HCENTER);
			}
		} else if (DrawState == 5) {
			Game.Gfx.setColor(0xffffff);
			Game.Gfx.fillRect(0, 0, Game.Screen_W, Game.Screen_H);
			Game.Gfx.setColor(0);
			Game.Gfx.drawString(Game.LOADING, (Game.Screen_W >> 1), (Game.Screen_H >> 1), Graphics.TOP | Graphics.HCENTER);
		} else if (DrawState == 6) {
			Game.Gfx.setColor(0xffffff);
			Game.Gfx.fillRect(0, 0, Game.Screen_W, Game.Screen_H);
			// The win picture is created on each call and dropped straight away.
			Animation ani = new Animation("win");
			ani.Draw(Game.Screen_W - ani.w >> 1, Game.Screen_H - ani.h >> 1);
			ani = null;
			System.gc();
		}
	}

	/**
	 * Blocks, redrawing the summary every 30 ms, until a key press sets Game.Key, then loads the
	 * following level.
	 */
	public static void NextLevel() {
		Game.Play(Game.mLevelEnd);
		Game.Key = -1;

		while (Game.Key == -1) {
			DrawState = 4;
			Game.Draw();
			try {
				Thread.sleep(30);
			} catch (Exception e) {
			}
		}
		Load(Level + 1);
		Game.Key = -1;
	}

	/**
	 * Releases the old level before allocating the new one. When i equals the set's level count,
	 * it shows the win screen, busy-waits for a key and returns to the main menu without loading
	 * anything.
	 */
	public static void Load(int i) {
		Cells = null;
		Cannons = null;
		CannonsJ = null;
		CannonsI = null;
		CannonsDeltaColor = null;
		CannonsColor = null;
		lasers = null;
		detList = null;
		System.gc();

		if (i == LevelManager.setLevelQty[LevelManager.currentSet]) {
			Game.Key = -1;
			Game.Play(Game.mLevelBegin);
			DrawState = 6;
			Game.Draw();
			while (Game.Key == -1) {
			}
			Game.MenuState = 0;
			Game.Redraw = true;
			Game.GameState = 2;
			Game.MenuText = Game.MainMenuText;
			Game.Key = -1;
			return;
		}

		DrawState = 5;
		Game.Draw();
		Game.Play(Game.mLevelBegin);

		DrawState = 5;
		int cLen = 0;
		System.gc();
		InputStream is = null;
		try {
			is = LevelManager.getLevel(i);
			if (is != null) {
				W = is.read();
				H = is.read();
				Cell.setCurTiles(is.read());
				int offsetW = 0, offsetH = 0;
				int oldW = W, oldH = H;

				// Levels smaller than the screen are centered
				if (W < ScreenTileW) {
					W = ScreenTileW;
					offsetW = (W - oldW) >> 1;
				}

				if (H < ScreenTileH) {
					H = ScreenTileH;
					offsetH = (H - oldH) >> 1;
				}

				Cells = new Cell[W][H];

				levelPixelW = W * TILE_W;
				levelPixelH = H * TILE_H;

				// Each byte packs two cells, high nibble first
				boolean half_byte = false;
				int safe_byte = 0;
				byte co = 0;
				for (int k = 0; k < W; k++) {
					for (int y = 0; y < H; y++) {
						if (k >= offsetW && y >= offsetH && k < offsetW + oldW && y < offsetH + oldH) {
							if (!half_byte) {
								safe_byte = is.read();
								// read() gives -1 only at the end of the stream; here that becomes
								// 255, so both nibbles read as 15.
								if (safe_byte < 0)
									safe_byte += 256;
								co = (byte) ((safe_byte & 0xf0) >> 4);
								half_byte = true;
							} else {
								co = (byte) (safe_byte & 0x0f);
								half_byte = false;
							}
							// Kent's start position is stored in tile and pixel coordinates.
							if (co == 11) {
								Kent.i = k;
								Kent.j = y;
								Kent.x = k * TILE_W;
								Kent.y = y * TILE_H;
								co = CELL_FREE;
							}

							Cells[k][y] = new Cell(co, k, y);

							if (Cells[k][y].type == CELL_CANNON)
								cLen++;
						} else {
							Cells[k][y] = new Cell((byte) CELL_FREE, k, y);
						}
					}
				}
				is.close();
			}
		} catch (Exception e) {
		}

		// The arrays are sized by the cannon count from the reading pass.
		Cannons = new Cell[cLen];
		CannonsI = new short[cLen];
		CannonsJ = new short[cLen];
		CannonsColor = new int[cLen];
		CannonsDeltaColor = new int[cLen];
		lasers = new Laser[cLen];

		cLen = 0;

		Cell[] Row;
		Cell c;

		// r is unseeded, so cannon colours differ on every load; r2 has a fixed seed, so a given
		// level always gets the same wall variants.
		Random r = new Random();
		Random r2 = new Random(1456017315L);

		for (int x = W; x != 0;) {
			x--;
			Row = Cells[x];

			for (int y = H; y != 0;) {
				y--;
				c = Row[y];

				if (c.type == CELL_CANNON) {
					Cannons[cLen] = c;

					// The colour falls in 0..254 and its delta in 1..5.
					int color = r.nextInt() % 255;
					if (color < 0)
						color = -color;
					CannonsColor[cLen] = color;

					int dcolor = r.nextInt() % 5;
					if (dcolor < 0)
						dcolor = -dcolor;
					dcolor += 1;
					CannonsDeltaColor[cLen] = dcolor;

					CannonsI[cLen] = (short) x;
					CannonsJ[cLen] = (short) y;

					cLen++;
					continue;
				}

				// The mask has bit 0 for left, 1 for up, 2 for right and 3 for down, counting
				// walls and exits. Walls on the left and right give 5, and WALL_ARRAY[5] is 1,
				// which is replaced by a random variant from 1 to 3.
				if (c.type == CELL_WALL) {
					int cid = WALL_ARRAY[(isWall(x - 1, y) << 0) + (isWall(x, y - 1) << 1) + (isWall(x + 1, y) << 2)
							+ (isWall(x, y + 1) << 3)];
					if (cid == 1) {
						cid = r2.nextInt() % 3;
						if (cid < 0)
							cid = -cid;
						cid++;
					}

					c.f = (byte) cid;
				}
			}
		}

		Level = i;

		// GroundI = -1 forces a full Ground redraw, and the start cell is reset to the origin so
		// updateStartCell can walk it to Kent.
		GroundI = GroundJ = -1;
		startCellI = startCellJ = 0;
		startCellX = startCellY = 0;
		updateStartCell();

		Kent.DeathProgress = 0;
		Kent.MovingTo = Kent.MOVE_NO;
		Kent.aniCurrent = Kent.aniMain;
		Kent.StopCounter = 0;
		Kent.TurnCounter = 0;

		TraceAll();

		DrawState = 1;
		Game.Key = -1;
		System.gc();
		// The timer starts only now, so loading time is not counted.
		StartTime = System.currentTimeMillis();
	}

	public static final int WALL_ARRAY[] = { 1, 17, 19, 14, 16, 1, 7, 11, 18, 10, 6, 12, 5, 9, 8, 13 };

	/**
	 * Walls and exits count as 1; out-of-grid positions count as 0, so the level edge looks open.
	 */
	public static int isWall(int i, int j) {
		return (i >= 0 && j >= 0 && i < W && j < H && (Cells[i][j].type == CELL_WALL || Cells[i][j].type == CELL_EXIT)) ? 1
				: 0;
	}

	public static Laser lasers[] = null;
	public static Laser curLaser;

	/**
	 * Starts a segment at the cell centre pushed half a tile towards (dx, dy): cell (24, 36) going
	 * right starts at (36, 42). For segments leaving a mirror (cellDir not -1), the start is
	 * pulled back to the centre in the listed cases.
	 */
	public static Laser getNextLaser(int x, int y, int dx, int dy, int cellDir) {
		Laser ret = new Laser(x + TILE_W / 2 + TILE_W / 2 * dx, y + TILE_H / 2 + TILE_H / 2 * dy);

		if (cellDir != -1) {
			if (dy == 1)
				ret.y1 -= TILE_H / 2;
			else if (dx == 1 && cellDir == 1)
				ret.x1 -= TILE_W / 2;
			else if (dx == -1 && cellDir == 0)
				ret.x1 += TILE_W / 2;
		}

		return ret;
	}

	public static int lasersQty;
	public static int CannonNumber;

	/**
	 * Clears the lit bit (2) on free and mirror cells, then builds a fresh beam chain for each
	 * live cannon that Kent is not carrying. The low two bits of f give the firing direction: 0
	 * down, 1 right, 2 up, 3 left.
	 */
	public static void TraceAll() {
		DrawState = 1;

		for (int x = W; x != 0;) {
			x--;
			Cell[] Row = Cells[x];
			for (int y = H; y != 0;) {
				y--;
				Cell c = Row[y];
				if (c.type == CELL_FREE || c.type == CELL_MIRROR) {
					c.f &= ~2;
				}
			}
		}

		Retrace = false;

		for (int id = Cannons.length; id != 0;) {
			id--;
			if (Cannons[id].type != CELL_CANNON || Kent.movingCell == Cannons[id]) {
				lasers[id] = null;
				continue;
			}
			DestroySourceCannon = false;
			short i = CannonsI[id];
			short j = CannonsJ[id];

			int dir = Cannons[id].f & 3;
			int dx = 0;
			int dy = 0;

			if (dir == 0)
				dy = 1;
			else if (dir == 1)
				dx = 1;
			else if (dir == 2)
				dy = -1;
			else if (dir == 3)
				dx = -1;

			curLaser = getNextLaser(Cannons[id].x, Cannons[id].y, dx, dy, -1);
			lasers[id] = curLaser;

			TraceRay(i + dx, j + dy, dx, dy);
			// TraceRay sets the flag when the beam enters a cannon through its muzzle; the source
			// cannon then explodes too.
			if (DestroySourceCannon)
				Cells[i][j].Detonate(i, j);
		}

	}

	/**
	 * Recurses one cell at a time and stops at the grid edge, at walls and exits, at Kent, and at
	 * a mirror Kent is carrying. Free cells get the lit bit and extend the segment by one tile.
	 * Cannons and bombs hit by the beam detonate.
	 */
	public static void TraceRay(int i, int j, int dx, int dy) {
		int cellID;

		if (!(i >= 0 && j >= 0 && i < W && j < H))
			return;

		cellID = Cells[i][j].type;

		// DeathProgress 0 ensures Kill fires only once, and the beam stops at Kent.
		if (cellID == CELL_FREE && Kent.i == i && Kent.j == j && Kent.DeathProgress == 0) {
			Kent.Kill();
		} else if (cellID == CELL_FREE) {
			Cells[i][j].f |= 2;
			curLaser.x2 += TILE_W * dx;
			curLaser.y2 += TILE_H * dy;
			TraceRay(i + dx, j + dy, dx, dy);
		} else if (cellID == CELL_MIRROR) {
			Cell c = Cells[i][j];
			if (c == Kent.movingCell)
				return;

			c.f |= 2;
			if (dy == -1) {
				curLaser.y2 -= TILE_H / 2;
			} else if (dx == 1 && (c.f & 1) == 0) {
				curLaser.x2 += TILE_W / 2;
			} else if (dx == -1 && (c.f & 1) == 1) {
				curLaser.x2 -= TILE_W / 2;
			}
			int dx2 = dx, dy2 = dy;
			// A mirror with bit 0 set maps (dx, dy) to (-dy, -dx), otherwise the two are swapped:
			// moving right (1, 0) turns down with bit 0 clear and up with it set.
			if ((c.f & 1) == 1) {
				dx = -dy2;
				dy = -dx2;
			} else {
				dx = dy2;
				dy = dx2;
			}

			curLaser.nextLaser = getNextLaser(c.x, c.y, dx, dy, c.f & 1);
			curLaser = curLaser.nextLaser;

			TraceRay(i + dx, j + dy, dx, dy);
		} else if (cellID == CELL_CANNON) {
			int dir = Cells[i][j].f & 3;
			int dxx = 0;
			int dyy = 0;

			if (dir == 0)
				dyy = -1;
			else if (dir == 1)
				dxx = -1;
			else if (dir == 2)
				dyy = +1;
			else if (dir == 3)
				dxx = +1;

			// The offsets point opposite to this cannon's fire, so a match means the beam arrived
			// through its muzzle.
			if (dxx == dx && dyy == dy) {
				DestroySourceCannon = true;
			}

			Cells[i][j].Detonate(i, j);
		} else if (cellID == CELL_BOMB) {
			Cells[i][j].Detonate(i, j);
		}
	}

}
