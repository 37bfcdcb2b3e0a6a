/*
 * Tracks a walking character's pixel position on a 16-pixel cell grid, its facing direction and a
 * walk-cycle frame counter, and draws the matching cell of sprite sheet 22 through
 * GameCanvas.drawClippedSprite. The position is the top-left of a 16 by 8 body box, and the 24 by
 * 24 image is shifted up and left so that the box falls in its lower part. saveState and loadState
 * move the state through the owner's buffer.
 */
package unnamed;

public final class Sprite
  {
    public int x;
    public int y;
    public byte width;
    public byte height;
    public byte cellSize;
    public byte bodyWidth;
    public byte bodyHeight;
    public byte step;
    public int direction;
    /**
     * This counter is advanced by nextFrame and turned into a frameSequence index by draw.
     */
    private byte frame;
    // Walk cycle: column index of the animation frame for each step phase
    private int[] frameSequence = new int[4];

    public GameCanvas owner;

    public Sprite(GameCanvas owner) {
      this.height = 24;
      this.width = 24;
      this.cellSize = 16;
      this.bodyWidth = 16;
      this.bodyHeight = 8;
      this.step = 4;
      this.frameSequence[0] = 0;
      this.frameSequence[1] = 1;
      this.frameSequence[2] = 0;
      this.frameSequence[3] = 2;
      this.x = 0;
      this.y = 0;
      this.owner = owner;
    }

    /**
     * Example: col 2, row 3 gives x = 32 with no x offset because the body width equals the cell
     * size, and y = 48 + (16 - 8) / 2 = 52.
     */
    public final void setPosition(int col, int row) {
      this.x = col * this.cellSize;
      this.y = row * this.cellSize;
      if (this.cellSize > this.bodyWidth)
      {
        this.x += (this.cellSize - this.bodyWidth) / 2;
      }
      if (this.cellSize > this.bodyHeight)
      {
        this.y += (this.cellSize - this.bodyHeight) / 2;
      }
      this.direction = 3;
      this.frame = 0;
    }

    public final void move(int direction) {
      // Each call moves 4 pixels. Codes 0 and 2 add to and subtract from y, and 1 and 3 subtract
      // from and add to x. Any other code moves nothing but still becomes the facing.
      if (direction == 0) {

        this.y += this.step;
      }
      else if (direction == 1) {

        this.x -= this.step;
      }
      else if (direction == 2) {

        this.y -= this.step;
      }
      else if (direction == 3) {

        this.x += this.step;
      }

      this.direction = direction;
    }

    public final void draw(int modX, int modY) {
      // Example: x = 100 with modX = 96 draws at 4 - 4 = 0, and with y the image top sits 24 - 4 -
      // 2 = 18 pixels above the body box.
      int drawX = this.x % modX - (this.width - this.bodyWidth >> 1);
      int drawY = this.y % modY - this.height + (this.bodyHeight >> 1) + 2;
      // The byte counter wraps to negative after 127 calls to nextFrame, and this clamps it back
      // to 0.
      if (this.frame < 0) this.frame = 0;
      // (frame + 3) >> 2 holds each phase for 4 frames, so frame 0 uses column 0, frames 1 to 4
      // use column 1 and frames 5 to 8 use column 0. The row is the direction times 24.
      GameCanvas.drawClippedSprite(22, drawX, drawY, this.width, this.height, this.frameSequence[(this.frame + 3 >> 2) % 4] * this.width, this.direction * this.height);
    }

    public final void resetFrame() {
      this.frame = 0;
    }

    public final void nextFrame() {
      this.frame = (byte)(this.frame + 1);
    }

    public final int getBottom() {
      // Last pixel row inside the body box, inclusive, hence the minus one.
      return this.y + this.bodyHeight - 1;
    }

    public final int getRight() {
      return this.x + this.bodyWidth - 1;
    }

    public final void saveState() {
      // Writes 13 bytes, three ints and one byte, and loadState must read them back in this same
      // order.
      this.owner.buffer.writeInt(this.x);
      this.owner.buffer.writeInt(this.y);
      this.owner.buffer.writeInt(this.direction);
      this.owner.buffer.writeByte(this.frame);
    }

    public final void loadState() {
      this.x = this.owner.buffer.readInt();
      this.y = this.owner.buffer.readInt();
      this.direction = this.owner.buffer.readInt();
      this.frame = this.owner.buffer.readByte();
    }
  }
