import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

public class myGameCanvas extends GameCanvas {
	public static int OldFrame =0;
	
	public static final int Soft1=21;
	public static final int Soft2=22;
	
	public myGameCanvas(){
		// False keeps key events flowing to keyPressed and keyReleased.
		super(false);	
		// setFullScreenMode re-creates the off-screen buffer, so the Graphics is taken after it.
		setFullScreenMode(true);	
		Game.Gfx=this.getGraphics(); 
	}

	protected void keyPressed(int keyCode){		

		Game.Key=getGameAction(keyCode);
		// Soft keys and the '5' key act as fire
		if(keyCode==Soft1 || keyCode==Soft2 || keyCode==Canvas.KEY_NUM5) Game.Key=Canvas.FIRE;		

		Game.LastKey=keyCode;
		if(Game.Key==Canvas.DOWN){
			Game.MarkerD.ani=false;
			Game.MarkerD.Frame=4;
			Game.StopMarkerCounter=0;
		}
		if(Game.Key==Canvas.UP) {
			Game.MarkerU.ani=false;
			Game.MarkerU.Frame=4;
			Game.StopMarkerCounter=0;
		}
		
	}
	
	protected void keyReleased( int keyCode )
    {
        int action = -1;
        try {
            action = getGameAction( keyCode );
        } catch( Exception e ) {
            // It should be ok to ignore
        }
        // A release stops the marker at frame 0, a press at frame 4.
        if (action==Canvas.DOWN) {
        	Game.MarkerD.ani=false;
        	Game.MarkerD.Frame=0;
        }       	
        if(action==Canvas.UP){
        	Game.MarkerU.ani=false;
        	Game.MarkerU.Frame=0;
        }    	
        // Cleared on any release, even when getGameAction failed.
        Game.Key=-1;
        Game.LastKey=-1;
     }

}
