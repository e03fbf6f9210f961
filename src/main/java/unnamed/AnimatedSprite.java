/*
 * Draws one cell of a strip or grid of images, or hands drawing to a Scene when no images are set.
 * setImages records each image's width and the running frame count. paint skips sprites outside
 * the clip, finds the image and source rectangle for the current frame, draws it through a clip
 * window the size of one cell, then restores the caller's clip. With frameMode -1 the cells form a
 * uniform grid of width by height; otherwise cell rectangles come from records in GameScreen
 * buffer 0 starting at offset frameMode. A table set with setSequence drives the frame over time
 * through advance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Sprite {
  /**
   * Clip save area shared by every instance; paint fills it before drawing and restores the clip
   * from it afterwards.
   */
  protected static int[] scratch = new int[4];
  protected Scene painter;
  protected int frameMode;
  protected Image[] frames; // animation
  protected int frame; // animation
  protected int frameCount;  // animation
  /**
   * Pairs per image: the even slot is the image width, the odd slot the cumulative frame count
   * through that image, or -1 when frameMode is not -1.
   */
  protected int[] frameSizes; // animation [width of image] [beginCount of image]
  /**
   * Pairs of cumulative tick threshold and frame number; frameIndex points at the threshold of the
   * current pair.
   */
  private int[] frameTable;
  /**
   * Bit 0x80 lets paint advance the sequence on each draw; bit 0x2 rewinds it after the last pair.
   */
  private int frameFlags; // animation
  private int frameIndex; // animation
  private int frameTick; // animation

  /**
   * No images are set, so frames stays null and paint delegates to the scene's renderParticle.
   */
  public AnimatedSprite(Scene scene, int width, int height) {
    super(width, height);
    this.painter = scene;
    this.initFrames(null, -1, false);
  }

  public AnimatedSprite(Image[] sources, int width, int height) {
    super(width, height);
    this.initFrames(sources, -1, false);
  }

  public AnimatedSprite(Image source, int width, int height) {
    super(width, height);
    this.initFrames(new Image[]{source}, -1, false);
  }

  public int getCenterX() {
    return this.x + super.width / 2;
  }

  public int getCenterY() {
    return this.y + height / 2;
  }

  private void initFrames(Image[] images, int frameMode, boolean skipImages) {
    this.frameMode = frameMode;
    if (images != null && !skipImages) {
      this.setImages(images);
    }
    this.frameFlags = 1;
  }

  public final void paint(Graphics graphics) {
    if (this.visible) {
      int clipBeginX = graphics.getClipX();
      int clipBeginY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();

      // Nothing is drawn when the sprite rectangle misses the clip; a right or bottom edge that
      // only touches the clip still counts as overlap.
      if (this.x + super.width >= clipBeginX && this.y + height >= clipBeginY && this.x < clipBeginX + clipWidth && this.y < clipBeginY + clipHeight) {
        GraphicsUtil.saveClip(graphics, scratch);

        if (this.frames != null) {
          if (this.frameTable != null) {
            // The frame is read before advancing, so a step that passes a threshold shows on the
            // next paint.
            this.frame = this.frameTable[frameIndex + 1];
            if ((this.frameFlags & 0x80) != 0) {
              this.advance(GameScreen.frameDelta);
            }
          }
          int frameSrcX;
          int frameSrcY;
          int frameSrcWidth;
          int frameSrcHeight;
          int frame = this.frame;
          int imageIndex;
          if (this.frameMode == -1) {
            imageIndex = 0; // index
            int imageFrameIndex = 0;
            // Example: a 64x32 and a 32x32 image with 16x16 cells give frameSizes [64, 8, 32, 12];
            // frame 10 passes 8, stops at 12, so image 1 and local frame 2.
            while (frame >= this.frameSizes[2 * imageIndex + 1]) {
              imageFrameIndex = this.frameSizes[2 * imageIndex + 1];
              imageIndex++;
            }
            frame -= imageFrameIndex;
          } else {
            // At offset frameMode, byte +2 is the number of 7-byte records starting at +5; after
            // them come two bytes per frame whose first byte picks a record, and the record's
            // first byte is the image index.
            byte[] buffer = GameScreen.getBuffer(0);
            byte frameCount = buffer[this.frameMode + 2];
            frame = buffer[this.frameMode + 5 + 7 * frameCount + 2 * frame];
            imageIndex = buffer[this.frameMode + 5 + 7 * frame];
          }

          int imageLineLength = this.frameSizes[2 * imageIndex]; // imageWidth
          if (this.frameMode != -1) {
            byte[] buffer = GameScreen.getBuffer(0);
            int fOffset = this.frameMode + 5 + 7 * frame;
            frameSrcX = 0xFF & buffer[1 + fOffset];
            frameSrcY = 0xFF & buffer[2 + fOffset];
            frameSrcWidth = 0xFF & buffer[3 + fOffset];
            frameSrcHeight = 0xFF & buffer[4 + fOffset];
            int dstOffsetX = 0xFF & buffer[5 + fOffset];
            int dstOffsetY = 0xFF & buffer[6 + fOffset];

            GraphicsUtil.setClipRect(graphics, this.x + dstOffsetX, this.y + dstOffsetY, frameSrcWidth, frameSrcHeight);
            GraphicsUtil.intersectClip(graphics, clipBeginX, clipBeginY, clipWidth, clipHeight);

            graphics.drawImage(this.frames[imageIndex], this.x - frameSrcX + dstOffsetX, this.y - frameSrcY + dstOffsetY, Graphics.LEFT | Graphics.TOP);
          } else {
            // Continuing the example: local frame 2 in a 32-wide image gives srcX 2*16 % 32 = 0
            // and srcY 32 / 32 * 16 = 16, the second row.
            frameSrcX = frame * super.width % imageLineLength;
            frameSrcY = frame * super.width / imageLineLength * height;
            GraphicsUtil.setClipRect(graphics, this.x, this.y, super.width, height);
            GraphicsUtil.intersectClip(graphics, clipBeginX, clipBeginY, clipWidth, clipHeight);

            graphics.drawImage(this.frames[imageIndex], this.x - frameSrcX, this.y - frameSrcY, Graphics.LEFT | Graphics.TOP);
          }
        } else {
          this.painter.renderParticle(graphics, this);
        }

        GraphicsUtil.setClipArray(graphics, scratch);

        return;
      }
    }
  }

  /**
   * Thresholds are cumulative because frameTick is never reset between pairs, and at most one pair
   * is passed per call. On the last pair the sequence either rewinds (flag 0x2) or holds without
   * adding more ticks.
   */
  public void advance(int stepSize) {
    int frameDurationThreshold = this.frameTable[this.frameIndex];
    if (this.frameTick >= frameDurationThreshold) {
      if (this.frameTable.length - this.frameIndex == 2) {
        if ((this.frameFlags & 0x2) != 0) {
          this.reset();
        }
        return;
      }
      this.frameIndex += 2;
    }
    this.frameTick += stepSize;
  }

  public void reset() {
    this.frameTick = 0;
    this.frameIndex = 0;
  }

  public void setSequence(int[] frameTable, int frameFlags) {
    this.frameFlags = frameFlags;
    this.frameTable = frameTable;
    this.reset();
  }

  public void setFrame(int frame) {
    this.frame = frame;
  }

  /**
   * Each grid image adds floor(w / width) * floor(h / height) cells, so a 64x32 image at 16x16
   * adds 8; leftover pixels at the right or bottom are never drawn.
   */
  public void setImages(Image[] sources) {
    int imageCount = sources.length;
    this.frameSizes = new int[2 * imageCount]; // [width of image] [beginCount of image]
    this.frameCount = 0;
    for (int i = 0; i < imageCount; i++) {
      Image source = sources[i];
      int imageWidth = source.getWidth();
      int imageHeight = source.getHeight();
      if (this.frameMode == -1) {
        int cols = imageWidth / super.width;
        int rows = imageHeight / height;
        int cells = cols * rows;
        this.frameCount += cells;
        this.frameSizes[2 * i + 1] = this.frameCount;
      } else {
        this.frameSizes[2 * i + 1] = -1;
      }
      this.frameSizes[2 * i + 0] = imageWidth;
    }
    if (this.frameMode != -1) {
      // In buffer mode the frame count comes from the byte at frameMode + 3, not from image sizes.
      this.frameCount = GameScreen.getBuffer(0)[this.frameMode + 3];
    }
    this.frames = sources;
  }
}
