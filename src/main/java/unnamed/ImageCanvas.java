/*
 * Builds a small offscreen image by filling a panel of the given size and color through
 * GameCanvas.drawPanel and then laying one, two or three images on it at fixed offsets. Each draw
 * call replaces buffer with a new image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas
{
  public Image buffer;
  public GameCanvas owner;

  public final void createBuffer(int width, int height, int color) {
    this.buffer = Image.createImage(width, height);
    GameCanvas.drawPanel(this.buffer.getGraphics(), 0, 0, width, height, color);
  }

    public final void drawOne(Image img, int color) {
      createBuffer(114, 20, color);
      Graphics gfx = buffer.getGraphics();
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (6, 6) is the image's top-left corner.
      gfx.drawImage(img, 6, 6, 20);
    }

    public final void drawTwo(Image first, Image second, int color) {
      createBuffer(114, 20, color);
      Graphics gfx = buffer.getGraphics();
      gfx.drawImage(first, 6, 6, 20);
      gfx.drawImage(second, 62, 6, 20); }

    public final void drawThree(Image first, Image second, Image third, int color) {
      // The taller 28-pixel panel leaves room for the second and third images, stacked in the
      // right column at y 5 and y 15.
      createBuffer(114, 28, color);
      Graphics gfx = buffer.getGraphics();
      gfx.drawImage(first, 6, 10, 20);
      gfx.drawImage(second, 62, 5, 20);
      gfx.drawImage(third, 63, 15, 20);
    } }
