/**
 * A laser segment runs from (x1,y1) to (x2,y2) and starts as a point; segments chain through
 * nextLaser, and draw strokes each segment that passes the screen-bounds test, then recurses down
 * the chain.
 */
public class Laser
{
	int x1, y1, x2, y2;
	Laser nextLaser=null;

	public Laser(int Nx2,int Ny2)
	{
		x2=Nx2;x1=x2;
		y2=Ny2;y1=y2;
	}
	public void draw()
	{
		if((x1>=Game.Screen_X||x2>=Game.Screen_X)&&(x1<=Game.Screen_X+Game.Screen_W||x2<=Game.Screen_X+Game.Screen_W)
			&&(y1>=Game.Screen_Y||y2>=Game.Screen_Y)&&(y1<=Game.Screen_Y+Game.Screen_H||y2<=Game.Screen_Y+Game.Screen_H))
		{
			Game.Gfx.drawLine(x1,y1,x2,y2);
		}//end of if(draw)
		if(nextLaser!=null)nextLaser.draw();
	}//end of draw()
}//end of class
