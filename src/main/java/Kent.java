/*
 * Holds the player robot's state in static fields, shared by every method and by the rest of the
 * game: its tile position i,j, its pixel position x,y, its movement and its animations. Init must
 * run first, since Process, Draw and Kill all use the animations it creates. Process runs once per
 * tick: it counts down a death, reads the keys, plays idle scenes, starts steps and pushes through
 * go, and slides x or y toward the target new_xy. When a push ends, Process swaps the two cells in
 * World.Cells. Draw renders the idle thought cloud, the sprite and its mirror reflections, and
 * Kill starts the death countdown.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public class Kent
{
	/**
	 * Direction codes that also index Reverse, so they must stay 0 to 4.
	 */
	public final static int MOVE_NO = 0;
	public final static int MOVE_LEFT = 1;
	public final static int MOVE_RIGHT = 2;
	public final static int MOVE_UP = 3;
	public final static int MOVE_DOWN = 4;

	/**
	 * Frame orders passed to setFrameSequence; each value stays below the frame count given to
	 * that animation in Init, and most end on 0, which Process waits for to detect a finished
	 * loop.
	 */
	public final static byte seqWave[] = { 0, 1, 2, 3, 4, 3, 2, 3, 4, 3, 2, 1, 0 };
	public final static byte seqThink[] = { 0, 1, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 1, 0 };
	public final static byte seqGrimace[] = { 0, 1, 2, 3, 2, 3, 2, 3, 2, 1, 0, };
	public final static byte seqGo[] = { 0, 1, 2, 1, 0, 3, 4, 3 };
	public final static byte seqPushDown[] = { 0, 0, 1, 1, 2, 3, 3, 1 };
	public final static byte seqYawn[] = { 0, 1, 2, 3, 4, 3, 4, 3, 4, 3, 4, 1, 0 };
	public final static byte seqLoveGirl[] = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1, 0 };

	// pixel position, target pixel coordinate and tile position
	public static int new_xy, x, y, i, j;
	/**
	 * Pixels moved per tick; with 12-pixel tiles, a step from an aligned position takes four
	 * ticks.
	 */
	public final static int Speed = 3;
	/**
	 * Nonzero only while a step is in progress; Dir keeps the last direction after this returns to
	 * MOVE_NO.
	 */
	public static int MovingTo;

	public static Animation aniMain, aniCurrent, aniLeft, aniRight, aniUp, aniDown, aniPushLeft, aniPushRight,
		aniPushUp, aniPushDown, Death, Grimace, Think, Wave, Sleep, Yawn, Cloud, Zzz, Love, LoveGirl, Path;

	/**
	 * StopCounter counts idle ticks and drives the idle scenes; TurnCounter counts started steps.
	 */
	public static int StopCounter, TurnCounter;
	public static int Dir = 0;
	/**
	 * DeathProgress is the number of ticks left in the death sequence and is 0 while alive;
	 * Reverse maps each direction to its opposite, for example Reverse[MOVE_UP] is MOVE_DOWN.
	 */
	public static int DeathProgress, Reverse[] = { 0, 2, 1, 4, 3 };
	public static boolean Pushing;
	public static Cell movingCell;
	/**
	 * 0 to 5 are picked at random; 6 is sleeping after a yawn, 7 the love bubble after scene 4,
	 * and 8 the frozen sleep with Zzz.
	 */
	public static int SceneNumber;
	/**
	 * While set, Process replays the death sound on every countdown tick.
	 */
	public static boolean playDie;

	public static void Init()
	{
		// Kill multiplies this delay by FrameQty to size the death countdown.
		Death = new Animation("roboDeath", 9);
		Death.delay = 5;

		Grimace = new Animation("roboGrimace", 4);
		Grimace.setFrameSequence(seqGrimace);
		Grimace.delay = 5;

		Think = new Animation("roboThink", 4);
		Think.setFrameSequence(seqThink);
		Think.delay = 5;

		Wave = new Animation("roboWave", 5);
		Wave.setFrameSequence(seqWave);
		Wave.delay = 5;

		Sleep = new Animation("roboSleep", 3);
		Sleep.delay = 5;

		Yawn = new Animation("roboYawn", 5);
		Yawn.setFrameSequence(seqYawn);
		Yawn.delay = 5;

		// Draw uses the cloud's w and h to place it above and to the left of the robot.
		Cloud = new Animation("cloud");

		Zzz = new Animation("sleeping", 3);
		Zzz.delay = 4;

		Love = new Animation("love", 4);
		Love.delay = 4;

		LoveGirl = new Animation("loveGirl", 5);
		LoveGirl.setFrameSequence(seqLoveGirl);
		LoveGirl.delay = 1;

		Path = new Animation("path", 5);
		Path.delay = 20;

		aniLeft = new Animation("roboGoLeft", 5);
		aniLeft.setFrameSequence(seqGo);

		aniRight = new Animation(aniLeft, true);
		aniRight.setFrameSequence(seqGo);

		aniUp = new Animation("roboGoUp", 5);
		aniUp.setFrameSequence(seqGo);

		aniDown = new Animation("roboGoDown", 5);
		aniDown.setFrameSequence(seqGo);

		aniPushLeft = new Animation("roboPushLeft", 8);
		aniPushRight = new Animation(aniPushLeft, true);

		aniPushUp = new Animation("roboPushUp", 8);
		aniPushDown = new Animation("roboPushDown", 4);
		aniPushDown.setFrameSequence(seqPushDown);

		// The standing pose is a copy of the walk-down animation with ani cleared, so it shows a
		// still frame.
		aniMain = new Animation(aniDown);
		aniMain.ani = false;
		aniCurrent = aniMain;
	}//end of Init()

	public static void Process()
	{
		// Input is ignored while dying. Example: Kill sets 9*5+20=65, Retrace is set when the
		// counter reaches 10, and the level reloads when it reaches 0.
		if (DeathProgress != 0)
		{
			if (playDie)
				Game.Play(Game.mDie);
			DeathProgress--;
			if (DeathProgress == 0)
				World.Load(World.Level);
			if (DeathProgress == 10)
				World.Retrace = true;
			World.DrawState = 1;
			return;
		}//end of if(DeathProgress!=0)

		// Game.Key holds the game action, LastKey the numeric keypad code ('2', '8', '4', '6')
		int newMoveDirection = MOVE_NO;
		// Later tests override earlier ones, so if several keys are held, right wins over left,
		// left over down, and down over up.
		if ((Game.Key == Canvas.UP) || (Game.LastKey == Canvas.KEY_NUM2))
			newMoveDirection = MOVE_UP;
		if ((Game.Key == Canvas.DOWN) || (Game.LastKey == Canvas.KEY_NUM8))
			newMoveDirection = MOVE_DOWN;
		if ((Game.Key == Canvas.LEFT) || (Game.LastKey == Canvas.KEY_NUM4))
			newMoveDirection = MOVE_LEFT;
		if ((Game.Key == Canvas.RIGHT) || (Game.LastKey == Canvas.KEY_NUM6))
			newMoveDirection = MOVE_RIGHT;

		// The idle logic runs only with no key pressed and no step in progress.
		if ((newMoveDirection == MOVE_NO) && (MovingTo == MOVE_NO))
		{
			StopCounter++;
			if ((StopCounter == 1) && (aniCurrent != aniMain))
				aniCurrent = aniMain;
			if (StopCounter == 120)
			{
				// nextInt()%6 lies in -5..5; negating gives 0..5, for example -4 becomes 4.
				SceneNumber = new Random().nextInt() % 6;
				if (SceneNumber < 0)
					SceneNumber = -SceneNumber;
				// Scenes 0 to 3 replace the sprite; scenes 4 and 5 only start bubble animations
				// that Draw shows in the cloud.
				if (SceneNumber == 0)
					aniCurrent = Think;
				else if (SceneNumber == 1)
					aniCurrent = Grimace;
				else if (SceneNumber == 2)
					aniCurrent = Wave;
				else if (SceneNumber == 3)
					aniCurrent = Yawn;
				else if (SceneNumber == 4)
					LoveGirl.ani = true;
				else if (SceneNumber == 5)
				{
					Path.ani = true;
					Path.Frame = 0;
				}
			}

			// Scenes 0 to 2 end after tick 130, once their sequence has looped back to frame 0;
			// scenes 5 to 8 end after tick 250. Scenes 3 and 4 move on through the branches below.
			if ((((SceneNumber < 3) && (StopCounter > 130)) && (aniCurrent.Frame == 0))
				|| ((SceneNumber >= 5) && (StopCounter > 250)))
			{
				aniCurrent = aniMain;
				StopCounter = 0;
			}
			else if ((SceneNumber == 3) && (StopCounter > 125) && (aniCurrent.Frame == 0))
			{
				SceneNumber = 6;
				Sleep.ani = true;
				Sleep.Frame = 0;
				aniCurrent = Sleep;
				StopCounter = 120;
			}
			else if ((SceneNumber == 6) && (StopCounter > 125) && (aniCurrent.Frame == 0))
			{
				aniCurrent.Frame = 2;
				aniCurrent.ani = false;
				SceneNumber = 8;
				StopCounter = 120;
			}
			else if ((SceneNumber == 4) && (StopCounter == 185))
			{
				SceneNumber = 7;
				Love.Frame = 0;
				Love.ani = true;
			}
			else if ((SceneNumber == 4) && (StopCounter > 145) && (LoveGirl.Frame == 0))
			{
				LoveGirl.Frame = 0;
				LoveGirl.ani = false;
			}
			else if ((SceneNumber == 5) && (StopCounter > 180) && (Path.Frame == 0))
			{
				Path.Frame = Path.FrameQty - 1;
				Path.ani = false;
			}
			else if ((SceneNumber == 7) && (StopCounter > 195) && (Love.Frame == 0))
			{
				Love.ani = false;
				Love.Frame = Love.FrameQty - 1;
			}
		}//end of if ((newMoveDirection==0)&&(MovingTo==0))

		// A key press resets the idle counter and tries a step.
		if (newMoveDirection != MOVE_NO)
		{
			StopCounter = 0;
			World.isScroll = false;
			World.updateStartCell();
			// On success the tile index moves at once and new_xy becomes the target pixel
			// coordinate, tile*12. Example: i=5 moving left gives i=4 and new_xy=48.
			if (go(newMoveDirection))
			{
				Dir = newMoveDirection;
				MovingTo = newMoveDirection;
				if (MovingTo == MOVE_NO)
					return;
				TurnCounter++;

				// The push animation is chosen when go has accepted a push.
				if (MovingTo == MOVE_LEFT)
				{
					if (Pushing)
						aniCurrent = aniPushLeft;
					else
						aniCurrent = aniLeft;
					i--;
					new_xy = (i << 3) + (i << 2);// *12
				}
				else if (MovingTo == MOVE_RIGHT)
				{
					if (Pushing)
						aniCurrent = aniPushRight;
					else
						aniCurrent = aniRight;
					i++;
					new_xy = (i << 3) + (i << 2);// *12
				}
				else if (MovingTo == MOVE_UP)
				{
					if (Pushing)
						aniCurrent = aniPushUp;
					else
						aniCurrent = aniUp;
					j--;
					new_xy = (j << 3) + (j << 2);// *12
				}
				else if (MovingTo == MOVE_DOWN)
				{
					if (Pushing)
						aniCurrent = aniPushDown;
					else
						aniCurrent = aniDown;
					j++;
					new_xy = (j << 3) + (j << 2);// *12
				}
			}//end of if (go(newMoveDirection))
		}//end of if (newMoveDirection!=0)

		// The step ends when the coordinate reaches or passes new_xy.
		if (MovingTo != MOVE_NO)
		{
			boolean move = false;
			if (MovingTo == MOVE_LEFT)
			{
				x -= Speed;
				if (x <= new_xy)
					move = true;
			}
			else if (MovingTo == MOVE_RIGHT)
			{
				x += Speed;
				if (x >= new_xy)
					move = true;
			}
			else if (MovingTo == MOVE_UP)
			{
				y -= Speed;
				if (y <= new_xy)
					move = true;
			}
			else if (MovingTo == MOVE_DOWN)
			{
				y += Speed;
				if (y >= new_xy)
					move = true;
			}

			World.isScroll = false;
			World.updateStartCell();
			int k;
			boolean destroyRocks = false;
			// When the step ends, the movement state is cleared.
			if (move)
			{
				new_xy = 0;
				MovingTo = MOVE_NO;
				if (Pushing)
				{
					Pushing = false;
					// Kent now stands on the tile the pushed cell occupied, so c is that cell and
					// n is the free cell ahead. Example: Kent at 3 pushes a stone at 4 to the
					// right, giving i=4 and ti=5, and the swap moves the stone to 5 and the free
					// cell to 4.
					int ti = i, tj = j;
					if (Dir == MOVE_LEFT)
						ti--;
					else if (Dir == MOVE_RIGHT)
						ti++;
					else if (Dir == MOVE_UP)
						tj--;
					else if (Dir == MOVE_DOWN)
						tj++;
					Cell c = World.Cells[i][j], n = World.Cells[ti][tj];
					World.Cells[i][j] = n;
					World.Cells[ti][tj] = c;
					// Cannon positions are kept in parallel arrays, so a pushed cannon
					// must have its tile coordinates updated there too.
					if (c.type == World.CELL_CANNON)
						for (k = World.Cannons.length; k-- != 0;)
						{
							if (World.Cannons[k] == c)
							{
								World.CannonsI[k] = (short)ti;
								World.CannonsJ[k] = (short)tj;
								break;
							}//end of if
						}//end of for
					// SetIJ keeps each cell's own coordinates matching its slot, and Stop ends the
					// slide that go started with Move.
					n.SetIJ(i, j);
					n.f = 0;
					c.SetIJ(ti, tj);
					c.Stop();
					if (c.type == World.CELL_STONE)
						destroyRocks = true;
					World.Retrace = true;
				}//end of if(Pushing)
				// Bit 1 of f on the tile Kent arrives at also sets Retrace.
				if ((World.Cells[i][j].f & 2) != 0)
					World.Retrace = true;
			}//end of if(move)
			// After a stone push, every Cell.Rock frame is reset once the step ends; while a step
			// continues, DrawState is set every tick.
			if ((destroyRocks)
				&& (MovingTo == MOVE_NO))
			{
				for (k = 0; k < Cell.Rock.length; k++)
					Cell.Rock[k].Frame = 0;
			}
			else if (MovingTo != MOVE_NO)
				World.DrawState = 1;
		}//end of if(Kent.MovingTo!=0)
	}//end of Process()

	/**
	 * go only allows a step when not pushing and either idle or reversing the current step. It
	 * sets the push animation before checking, so a blocked attempt leaves that pose showing.
	 */
	public static boolean go(int dir)
	{
		if (DeathProgress != 0)
			return false;
		if ((!Pushing)
			&& ((dir == Reverse[MovingTo])
				|| (MovingTo == MOVE_NO)))
		{
			int ti = i, tj = j;
			if (dir == MOVE_LEFT)
			{
				ti--;
				aniCurrent = aniPushLeft;
			}
			else if (dir == MOVE_RIGHT)
			{
				ti++;
				aniCurrent = aniPushRight;
			}
			else if (dir == MOVE_UP)
			{
				tj--;
				aniCurrent = aniPushUp;
			}
			else if (dir == MOVE_DOWN)
			{
				tj++;
				aniCurrent = aniPushDown;
			}
			else
				return false;
			// A target outside the grid is refused.
			if ((ti >= 0) && (tj >= 0) && (ti < World.W) && (tj < World.H))
			{
				Cell cell = World.Cells[ti][tj];
				int type = cell.type;
				if (type == World.CELL_FREE)
					return true;
				// Stones, mirrors, cannons and bombs can be pushed, but only when the cell behind
				// them is inside the grid and free.
				if ((type == World.CELL_STONE) || (type == World.CELL_MIRROR)
					|| (type == World.CELL_CANNON) || (type == World.CELL_BOMB))
				{
					// cell behind the pushed one
					int bi = ti + ti - i, bj = tj + tj - j;
					// Example: Kent at i=3 pushing a cell at ti=4 checks bi=2*4-3=5.
					if ((bi >= 0) && (bj >= 0) && (bi < World.W) && (bj < World.H)
						&& (World.Cells[bi][bj].type == World.CELL_FREE))
					{
						// && binds tighter than ||, so a cannon always sets Retrace but a mirror
						// does so only with bit 1 of f set.
						if ((type == World.CELL_CANNON)
							|| (type == World.CELL_MIRROR) && ((cell.f & 2) != 0))
							World.Retrace = true;
						MovingTo = dir;
						// The pushed cell starts sliding; Process stops it when Kent's step ends.
						World.Cells[ti][tj].Move();
						Pushing = true;
						if (type == World.CELL_STONE)
							Game.Play(Game.mStoneMove);
						else
							Game.Play(Game.mMove);
						return true;
					}//end of if
				}//end of if
				else if (type == World.CELL_EXIT)
					World.NextLevel();
			}//end of if()
		}//end of if ((!Pushing)&&(dir==Reverse[MovingTo]||(MovingTo==0)))
		// Reached for blocked cells, out-of-grid targets, the exit (after NextLevel) and refused
		// states.
		return false;
	}//end of go()

	public static void Draw()
	{
		// The death animation stops on frame 8, the last of its 9 frames.
		if (DeathProgress > 0)
		{
			if (aniCurrent.Frame == 8)
				aniCurrent.ani = false;
		}
		else
		{
			// The cloud shows for scenes 4, 5, 7 and 8 after tick 120. It is clipped to 4x4 for
			// ticks 121 to 126 and to 9x8 for ticks 127 to 133, then shown whole, and its contents
			// appear from tick 141.
			if ((StopCounter > 120) && (SceneNumber >= 4) && (SceneNumber != 6))
			{
				if (StopCounter < 127)
					Game.Gfx.setClip(x - 4, y - 4, 4, 4);
				else if (StopCounter < 134)
					Game.Gfx.setClip(x - 9, y - 8, 9, 8);
				Cloud.Draw(x - Cloud.w, y - Cloud.h);
				// The negated translation turns the clip back into the full screen in untranslated
				// coordinates.
				Game.Gfx.setClip(-Game.Gfx.getTranslateX(), -Game.Gfx.getTranslateY(),
					Game.Screen_W, Game.Screen_H);
				if (StopCounter >= 141)
				{
					if (SceneNumber == 4)
						LoveGirl.Draw((x - Cloud.w) + 4, (y - Cloud.h) + 5);
					else if (SceneNumber == 5)
						Path.Draw((x - Cloud.w) + 6, (y - Cloud.h) + 6);
					else if (SceneNumber == 7)
						Love.Draw((x - Cloud.w) + 5, (y - Cloud.h) + 5);
					else if (SceneNumber == 8)
						Zzz.Draw((x - Cloud.w) + 9, (y - Cloud.h) + 4);
				}
			}//end of if((StopCounter>120)&&(SceneNumber>=4)&&(SceneNumber!=6))
		}//end of else of if (DeathProgress>0)

		//Draw Kent
		int p = ((World.TILE_W - aniCurrent.w) >> 1), X = x + p, Y = (y + World.TILE_H) - aniCurrent.h;
		// X centers the sprite in its tile and Y aligns its bottom with the tile bottom; the wave
		// frames are shifted one pixel right.
		if (aniCurrent == Wave)
			X++;
		aniCurrent.Draw(X, Y);

		Cell C;

		// While stepping left, i already points at the target tile, so that tile is checked
		// instead of the neighbour. The reflection is drawn one tile over, through two narrow
		// clips offset from the mirror's position.
		if (i > 0)
		{
			if (MovingTo == MOVE_LEFT)
				C = World.Cells[i][j];
			else
				C = World.Cells[i - 1][j];
			// Bit 0 of f picks which side a mirror reflects, and a mirrored copy of the sprite
			// is drawn through two narrow clips.
			if ((C.type == World.CELL_MIRROR) && ((C.f & 1) == 1))
			{
				int Xs = C.x, Ys = C.y;
				if (MovingTo == MOVE_LEFT)
					Xs = x - World.TILE_W;
				Game.Gfx.setClip(Xs + 3, Ys + 2, 4, 8);
				aniCurrent.DrawWithOutClipMirrored(X - World.TILE_W, Y);
				Game.Gfx.setClip(Xs + 5, Ys + 1, 4, 8);
				aniCurrent.DrawWithOutClipMirrored(X - World.TILE_W, Y);
				Game.Gfx.setClip(Game.Screen_X, Game.Screen_Y, Game.Screen_W, Game.Screen_H);
			}//end of if
		}//end of if left
		// The same reflection is drawn for a mirror on the right whose bit 0 of f is clear.
		if (i < World.W - 1)
		{
			if (MovingTo == MOVE_RIGHT)
				C = World.Cells[i][j];
			else
				C = World.Cells[i + 1][j];
			if (C != null && C.type == World.CELL_MIRROR && ((C.f & 1) == 0))
			{
				int Xs = C.x, Ys = C.y;
				if (MovingTo == MOVE_RIGHT)
					Xs = x + World.TILE_W;
				Game.Gfx.setClip(Xs + 3, Ys + 1, 4, 8);
				aniCurrent.DrawWithOutClipMirrored(X + World.TILE_W, Y);
				Game.Gfx.setClip(Xs + 5, Ys + 2, 4, 8);
				aniCurrent.DrawWithOutClipMirrored(X + World.TILE_W, Y);
				Game.Gfx.setClip(Game.Screen_X, Game.Screen_Y, Game.Screen_W, Game.Screen_H);
			}//end of if
		}//end of if right
	}//end of Draw()

	/**
	 * Kill is ignored while already dying. It cancels any step or push and sets Game.Key to -1,
	 * which matches none of the direction constants.
	 */
	public static void Kill()
	{
		if (DeathProgress != 0)
			return;
		playDie = true;
		Game.Play(Game.mDie);
		DeathProgress = (Death.FrameQty * Death.delay) + 20;
		aniCurrent = Death;
		aniCurrent.Frame = 0;
		aniCurrent.Counter = 0;
		aniCurrent.ani = true;
		MovingTo = MOVE_NO;
		Pushing = false;
		Game.Key = -1;
		World.DrawState = 1;
	}//end of Kill()
}//end of class
