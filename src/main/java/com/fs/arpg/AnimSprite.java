/*
 * Plays one animation from an AnimationData set: update or tick advances a frame counter each step
 * using per-frame delays from the data, and render draws the current frame relative to a screen
 * origin when its bounds touch the clip rectangle. At the last tick of the last frame tick calls
 * onFinished, which by default restarts the animation and can be overridden. isAtEnd checks the
 * live counters, while isEndShown checks the state captured at the last render. Box queries return
 * the current frame's rectangles, and releaseResources returns the data and images to their
 * caches.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimSprite
{
  int x;
  int y;
  int drawX;
  private int drawY;
  /**
   * Chooses what releaseResources frees: image when true, otherwise every entry of images.
   */
  public boolean singleImage = true;

  public short animId;
  public byte frameIndex;
  public byte frameTick;
  public Image image;
  public Image[] images;
  public int[] cellImages;
  AnimSprite next;
  AnimationData frames;
  boolean imagesLoaded;
  private byte prevFrameIndex;
  private byte ticksLeft;
  int lastFrameIndex;
  private int frameDelay;
  /**
   * Clip rectangle for the visibility test in renderAt, defaulting to the shared screen bounds.
   */
  protected Rect bounds = GameCanvas.screenBounds;

  /**
   * Scratch rectangle shared by every sprite, so its contents hold only until the next call that
   * fills it.
   */
  static Rect tmpPosition = new Rect();

  public void render(Graphics g, int screenX, int screenY)
  {
    renderAt(g, screenX, screenY);
  }

  public void update()
  {
    tick();
  }

  /**
   * Rebuilds image from its pixels: pure black and pure white become fully transparent, pixels
   * whose low byte is 255 keep their colour with alpha 0, and the rest take alpha as their alpha
   * byte, so alpha must fit in 0 to 255.
   */
  public final void setAlpha(int alpha)
  {
    if (this.image == null) return;
    int w = this.image.getWidth();
    int h = this.image.getHeight();
    int[] rgb = new int[w * h];
    this.image.getRGB(rgb, 0, w, 0, 0, w, h);
    int maxRGB = rgb.length;
    for (int i = 0; i < maxRGB; i++) {
      if (((rgb[i] & 0xFFFFFF) == 0) || ((rgb[i] & 0xFFFFFF) == 16777215))
      {
        rgb[i] = 0;
      }
      else if ((rgb[i] & 0xFF) == 255)
        rgb[i] &= 16777215;
      else {
        rgb[i] &= 16777215;
        rgb[i] |= alpha << 24;
      }
    }
    this.image = Image.createRGBImage(rgb, w, h, true);
  }

  public final void renderAt(Graphics g, int screenX, int screenY)
  {
    this.frames.getBounds(this.animId, this.frameIndex, tmpPosition);

    this.drawX = (this.x - screenX);
    this.drawY = (this.y - screenY);

    tmpPosition.translate(this.drawX, this.drawY);

    // The frame and remaining ticks are recorded before the off-screen check, so isEndShown still
    // works for sprites that are not drawn.
    this.ticksLeft = (byte)(this.frameDelay - 1 - this.frameTick);
    this.prevFrameIndex = this.frameIndex;

    if (!this.bounds.intersects(tmpPosition)) {
      return;
    }

    this.frames.draw(g, this.animId, this.frameIndex, this.drawX, this.drawY, this);
  }

  public final void getBodyBox(Rect box)
  {
    this.frames.getBodyBox(this.animId, this.frameIndex, box);
  }

  public void getAttackBox(Rect box)
  {
    this.frames.getAttackBox(this.animId, this.frameIndex, box);
  }

  public final void getBounds(Rect box)
  {
    this.frames.getBounds(this.animId, this.frameIndex, box);
  }

  /**
   * Counts ticks on the current frame; with a delay of 3 the tick goes 1, 2, then reaching 3
   * resets to 0 and moves to the next frame, while the last frame is never passed.
   */
  public final void nextFrame()
  {
    this.frameTick = (byte)(this.frameTick + 1);
    if (this.frameTick < this.frameDelay) {
      return;
    }
    this.frameTick = 0;
    if (this.frameIndex < this.lastFrameIndex) {
      this.frameIndex = (byte)(this.frameIndex + 1);
      loadFrameDelay();
    }
  }

  public final boolean isAtEnd()
  {
    // True on the final tick of the last frame, which is when tick hands over to onFinished.
    if ((this.frameIndex == this.lastFrameIndex) && (this.frameTick == this.frameDelay - 1))
    {
      return true;
    }
    return false;
  }

  /**
   * True when the last render showed the final tick of the last frame, since ticksLeft is 0 only
   * when frameTick equalled frameDelay - 1.
   */
  public final boolean isEndShown()
  {
    if ((this.prevFrameIndex == this.lastFrameIndex) && (this.ticksLeft == 0))
    {
      return true;
    }
    return false;
  }

  public void resetFrames()
  {
    this.frameIndex = 0;
    this.frameTick = 0;
    this.lastFrameIndex = (this.frames.frameCount(this.animId) - 1);
    loadFrameDelay();
  }

  public final void restart()
  {
    this.frameIndex = 0;
    this.frameTick = 0;
    this.lastFrameIndex = (this.frames.frameCount(this.animId) - 1);
    loadFrameDelay();
  }

  public final void loadFrameDelay()
  {
    // frameStarts gives the animation's first entry in the flat delays array, so adding frameIndex
    // selects this frame's delay.
    int frameIdx = this.frames.frameStarts[this.animId] + this.frameIndex;
    this.frameDelay = this.frames.delays[frameIdx];
    // A zero delay is raised to 1 so the frame still lasts one tick and the counter can advance.
    if (this.frameDelay == 0)
      this.frameDelay = 1;
  }

  public final void tick()
  {
    // The end is checked before advancing, so the final tick is shown before onFinished runs.
    if (isAtEnd())
    {
      onFinished();
    }
    else
      nextFrame();
  }

  /**
   * Default behaviour loops the animation from frame 0.
   */
  void onFinished()
  {
    resetFrames();
  }

  public void releaseResources()
  {
    AnimationCache.getInstance().release(this.frames);

    // A single-image sprite owns only image, otherwise it owns the images array; the matching
    // cache entries are the ones released.
    if (this.singleImage)
      ImageCache.getInstance().removeImage(this.image);
    else
      for (int idx = 0; idx < this.images.length; idx++)
        ImageCache.getInstance().removeImage(this.images[idx]);
  }
}
