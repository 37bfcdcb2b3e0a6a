/*
 * Serializes primitives and strings into paged storage and reads them back in the same order.
 * Writes advance writePos and grow the storage a page at a time through ensureCapacity, while
 * reads advance readPos independently. Each single-value method wraps its argument in a
 * one-element scratch array and delegates to an array helper. A caller writes a sequence of
 * values, calls reset, then reads the same types in the same order.
 */
package unnamed;

// Growable little-endian byte buffer stored in pages of 1024 bytes (at most 100 pages)
public final class PagedBuffer
{
  /**
   * Byte offset p lives at pages[p / 1024][p % 1024] for both positions.
   */
  public int readPos;
  public int writePos;
  /**
   * Equals the number of allocated pages times 1024; it only grows, and reset leaves it alone.
   */
  public int capacity;
  public byte[][] pages;
  /**
   * Shared scratch arrays let each public single-value call reuse the array-based helpers without
   * allocating.
   */
  private int[] intBuf = new int[1];
  private char[] charBuf = new char[1];
  private byte[] byteBuf = new byte[1];
  private boolean[] boolBuf = new boolean[1];
  private short[] shortBuf = new short[1];

  public PagedBuffer() {
    this.readPos = 0;
    this.writePos = 0;
    this.capacity = 1024;
    this.pages = new byte[100][];
    this.pages[0] = new byte[1024];
  }

  public final boolean writeBytes(byte[] data) {
    // Capacity for the whole array is checked before any byte is copied, so a refused write leaves
    // writePos unchanged.
    if (!ensureCapacity(data.length)) return false;

    for (int i = 0; i < data.length; i++) {

      // For example, writePos 1030 maps to page 1, offset 6.
      int pageIndex = this.writePos / 1024;
      int pageOffset = this.writePos % 1024;
      this.writePos++;
      this.pages[pageIndex][pageOffset] = data[i];
    }
    return true;
  }

  public final boolean writeByte(byte value) {
    this.byteBuf[0] = value;
    return writeBytes(this.byteBuf);
  }

  private boolean readBytes(byte[] buffer) {
    // The bound is capacity, not writePos, so reading past written data returns whatever the
    // allocated pages hold, which is zero for bytes never written.
    if (buffer.length + this.readPos > this.capacity) return false;

    for (int i = 0; i < buffer.length; i++) {

      int pageIndex = this.readPos / 1024;
      int pageOffset = this.readPos % 1024;
      this.readPos++;
      buffer[i] = this.pages[pageIndex][pageOffset];
    }
    return true;
  }

  public final byte readByte() {
    // When the read is refused, readBytes leaves the buffer untouched, so the 0 set here is
    // returned.
    this.byteBuf[0] = 0;
    readBytes(this.byteBuf);
    return this.byteBuf[0];
  }

  private boolean writeInts(int[] data) {
    if (!ensureCapacity(data.length * 4)) return false;

    for (int i = 0; i < data.length; i++) {

      int v = data[i];
      for (int b = 0; b < 4; b++) {

        int pageIndex = this.writePos / 1024;
        int pageOffset = this.writePos % 1024;
        this.writePos++;
        // Low byte first: 0x12345678 is stored as 78 56 34 12.
        this.pages[pageIndex][pageOffset] = (byte)(v & 0xFF);
        v >>= 8;
      }
    }
    return true;
  }

  public final boolean writeInt(int value) {
    this.intBuf[0] = value;
    return writeInts(this.intBuf);
  }

  private boolean readInts(int[] data) {
    if (data.length * 4 + this.readPos > this.capacity) return false;

    for (int i = 0; i < data.length; i++) {

      int result = 0;
      for (int b = 0; b < 4; b++) {

        int pageIndex = this.readPos / 1024;
        int pageOffset = this.readPos % 1024;
        this.readPos++;
        int byteValue = this.pages[pageIndex][pageOffset];
        // Java bytes are signed, so 0xFF reads as -1; adding 256 makes it 255 so the OR below sets
        // only these eight bits.
        if (byteValue < 0) byteValue += 256;
        // Bytes 78 56 34 12 rebuild 0x12345678.
        result |= byteValue << b * 8;
      }
      data[i] = result;
    }
    return true;
  }

  public final int readInt() {
    this.intBuf[0] = 0;
    readInts(this.intBuf);
    return this.intBuf[0];
  }

  private boolean writeChars(char[] data) {
    if (!ensureCapacity(data.length * 2)) return false;

    for (int i = 0; i < data.length; i++) {

      int v = data[i];
      for (int b = 0; b < 2; b++) {

        int pageIndex = this.writePos / 1024;
        int pageOffset = this.writePos % 1024;
        this.writePos++;
        this.pages[pageIndex][pageOffset] = (byte)(v & 0xFF);
        v >>= 8;
      }
    }
    return true;
  }

  public final boolean writeChar(char value) {
    this.charBuf[0] = value;
    return writeChars(this.charBuf);
  }

  private boolean readChars(char[] data) {
    if (data.length * 2 + this.readPos > this.capacity) return false;

    for (int i = 0; i < data.length; i++) {

      int result = 0;
      for (int b = 0; b < 2; b++) {

        int pageIndex = this.readPos / 1024;
        int pageOffset = this.readPos % 1024;
        this.readPos++;
        int byteValue = this.pages[pageIndex][pageOffset];
        if (byteValue < 0) byteValue += 256;
        result |= byteValue << b * 8;
      }
      data[i] = (char)result;
    }
    return true;
  }

  public final char readChar() {
    this.charBuf[0] = Character.MIN_VALUE;
    readChars(this.charBuf);
    return this.charBuf[0];
  }

  /**
   * Layout is a 4-byte length followed by 2 bytes per char, so "ab" takes 4 + 4 = 8 bytes.
   */
  public final boolean writeString(String str) {
    char[] data = str.toCharArray();
    this.intBuf[0] = data.length;
    if (!writeInts(this.intBuf)) return false;
    return writeChars(data);
  }

  public final String readString() {
    boolean ok = readInts(this.intBuf);
    // Null is returned only when the length prefix cannot be read.
    if (!ok) return null;
    char[] data = new char[this.intBuf[0]];
    readChars(data);
    return new String(data);
  }

  private boolean writeBooleans(boolean[] data) {
    for (int i = 0; i < data.length; i++) {

      this.byteBuf[0] = (byte)(data[i] ? 1 : 0);
      if (!writeBytes(this.byteBuf)) return false;
    }
    return true;
  }

  public final boolean writeBoolean(boolean value) {
    this.boolBuf[0] = value;
    return writeBooleans(this.boolBuf);
  }

  private boolean readBooleans(boolean[] data) {
    for (int i = 0; i < data.length; i++) {

      if (!readBytes(this.byteBuf)) return false;
      // Only the byte value 1 reads as true, and any other value reads as false.
      data[i] = (this.byteBuf[0] == 1);
    }
    return true;
  }

  public final boolean readBoolean() {
    readBooleans(this.boolBuf);
    return this.boolBuf[0];
  }

  private boolean writeShorts(short[] data) {
    if (!ensureCapacity(data.length * 2)) return false;

    for (int i = 0; i < data.length; i++) {

      int v = data[i];
      for (int b = 0; b < 2; b++) {

        int pageIndex = this.writePos / 1024;
        int pageOffset = this.writePos % 1024;
        this.writePos++;
        this.pages[pageIndex][pageOffset] = (byte)(v & 0xFF);
        v >>= 8;
      }
    }
    return true;
  }

  public final boolean writeShort(short value) {
    this.shortBuf[0] = value;
    return writeShorts(this.shortBuf);
  }

  private boolean readShorts(short[] data) {
    if (data.length * 2 + this.readPos > this.capacity) return false;

    for (int i = 0; i < data.length; i++) {

      int result = 0;
      for (int b = 0; b < 2; b++) {

        int pageIndex = this.readPos / 1024;
        int pageOffset = this.readPos % 1024;
        this.readPos++;
        int byteValue = this.pages[pageIndex][pageOffset];
        if (byteValue < 0) byteValue += 256;
        result |= byteValue << b * 8;
      }
      // The cast restores the sign, so bytes FF FF give 65535 and then -1.
      data[i] = (short)result;
    }
    return true;
  }

  public final short readShort() {
    readShorts(this.shortBuf);
    return this.shortBuf[0];
  }

  private boolean ensureCapacity(int byteCount) {
    // Example: with capacity 1024, writePos 1020 and byteCount 10, end is 1030 and pagesToAlloc is
    // (1030 - 1024 - 1) / 1024 + 1 = 1, so pages[1] is allocated and capacity becomes 2048.
    int end = this.writePos + byteCount;
    if (end > this.capacity) {

      // Pages are filled in order from 0, so the next free page index follows from capacity.
      int i = this.capacity / 1024;
      for (int pagesToAlloc = (end - this.capacity - 1) / 1024 + 1; pagesToAlloc > 0; pagesToAlloc--) {

        // The cap is 100 pages, or 102400 bytes, and pages added earlier in this loop stay
        // allocated when false is returned.
        if (i >= 100) return false;
        this.pages[i] = new byte[1024];
        if (this.pages[i] == null) return false;
        i++;
        this.capacity += 1024;
      }
    }

    return true;
  }

  /**
   * Counts allocated pages, including any that have not been written yet.
   */
  public final int getPageCount() {
    return this.capacity / 1024;
  }

  /**
   * Pages and capacity are kept, so earlier bytes stay readable until they are overwritten.
   */
  public final void reset() {
    this.readPos = 0;
    this.writePos = 0;
  }
}
