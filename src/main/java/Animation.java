/*
 * Loads PNG images from /data into MIDP Sprites, either as one frame or as a vertical strip of
 * equal-height frames, and draws them with optional horizontal mirroring. The image-loading
 * constructors record each new instance and its path in the static tables. The copy constructors
 * share the source's Sprite. Draw paints the current frame, then moves to the next frame once
 * every delay calls, wrapping back to 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public  class Animation {
  /**
   * The tables hold at most 37 entries. Once they are full, further loads still build their
   * sprites but are not recorded.
   */
  public static Animation LoadedAnimations[] = new Animation[37];
  public static String LoadedAnimationsNames[] = new String[37];
  public static int LoadedAnimationsQty = 0;
  public int w, h,
      delay = 2,
      Counter, Frame, FrameQty;
  public boolean ani = true, flip;
  public Sprite sprite;

  /**
   * FrameQty becomes the sequence length, so Draw wraps over sequence positions rather than over
   * image frames.
   */
  public void setFrameSequence(byte[] in) {
    FrameQty = in.length;
    int[] ro = new int[FrameQty];
    for (int n = 0; n < FrameQty; n++) {
      ro[n] = in[n];
    }
    sprite.setFrameSequence(ro);
  }

  /**
   * Frame and Counter start at 0, but the Sprite object, and so its frame sequence, is shared with
   * the source.
   */
  public Animation(Animation anim, boolean invert) {
    sprite = anim.sprite;
    FrameQty = anim.FrameQty;
    ani = anim.ani;
    delay = anim.delay;
    w = anim.w;
    h = anim.h;
    if (invert) {
      flip = !anim.flip;
    } else {
      flip = anim.flip;
    }
  }

  public Animation(Animation anim) {
    sprite = anim.sprite;
    FrameQty = anim.FrameQty;
    ani = anim.ani;
    delay = anim.delay;
    w = anim.w;
    h = anim.h;
    flip = anim.flip;
  }

  public Animation(String path, int frames) {
    Game.UpdateStatus();
    if (LoadedAnimationsQty < LoadedAnimations.length) {
      LoadedAnimations[LoadedAnimationsQty] = this;
      LoadedAnimationsNames[LoadedAnimationsQty] = path;
      LoadedAnimationsQty++;
    }
    ani = true;
    FrameQty = frames;
    try {
      // frames are stacked vertically in the image
      Image img = Image.createImage("/data/" + path + ".png");
      w = img.getWidth();
      // Integer division: a 32x96 image with 3 frames gives 32x32 frames.
      h = img.getHeight() / frames;
      sprite = new Sprite(img, w, h);
    } catch (Exception e) {
    }
    System.gc();
  }

  public Animation(String path) {
    Game.UpdateStatus();
    if (LoadedAnimationsQty < LoadedAnimations.length) {
      LoadedAnimations[LoadedAnimationsQty] = this;
      LoadedAnimationsNames[LoadedAnimationsQty] = path;
      LoadedAnimationsQty++;
    }
    FrameQty = 1;
    ani = false;
    try {
      Image img = Image.createImage("/data/" + path + ".png");
      w = img.getWidth();
      h = img.getHeight();
      sprite = new Sprite(img);
    } catch (Exception e) {
    }
    System.gc();
  }

  public void Draw(Graphics g, int x, int y) {
    sprite.setFrame(Frame);
    if (flip) {
      sprite.setTransform(Sprite.TRANS_MIRROR);
    } else {
      sprite.setTransform(Sprite.TRANS_NONE);
    }
    sprite.setPosition(x, y);
    sprite.paint(g);

    // With delay 2 and FrameQty 3, the frames shown over successive calls are 0,0,1,1,2,2,0.
    if (ani) {
      Counter++;
      if (Counter == delay) {
        Frame++;
        if (Frame == FrameQty) {
          Frame = 0;
        }
        Counter = 0;
      }
    }
  }

  /**
   * Mirrors opposite to flip and, unlike Draw, does not advance the animation.
   */
  public void DrawWithOutClipMirrored(int x, int y) {
    sprite.setFrame(Frame);
    if (!flip) {
      sprite.setTransform(Sprite.TRANS_MIRROR);
    } else {
      sprite.setTransform(Sprite.TRANS_NONE);
    }
    sprite.setPosition(x, y);
    sprite.paint(Game.Gfx);
  }

  public void Draw(int x, int y) {
    Draw(Game.Gfx, x, y);
  }

  public String toString() {
    return null;
  }
}
