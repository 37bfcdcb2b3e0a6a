package unnamed;

public final class Monster
{
  public String name;
  public byte level;
  public byte element;
  public char glyph;
  public char shape;
  public byte attack;
  public byte defense;
  public byte agility;
  public byte luck;
  public short[] stats = new short[4];
  public char[] glyphs = new char[4];
  public short[] resistances = new short[3];
  public short[] skillIds = new short[6];
  public short[] dropIds = new short[8];

  public final boolean parseRecord(String line) {
    int cur = 0;
    int end = 0;
    end = line.indexOf(",", 0);
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.name = line.substring(cur, end);
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.level = (byte)Integer.parseInt(line.substring(cur, end));
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.element = (byte)Integer.parseInt(line.substring(cur, end));
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.glyph = line.charAt(cur);
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.shape = line.charAt(cur);
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.attack = (byte)Integer.parseInt(line.substring(cur, end));
    cur = end + 1;
    end = line.indexOf(",", cur);
    Integer.parseInt(line.substring(cur, end));
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.defense = (byte)Integer.parseInt(line.substring(cur, end));
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.agility = (byte)Integer.parseInt(line.substring(cur, end));
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.luck = (byte)Integer.parseInt(line.substring(cur, end));
    for (int i = 0; i < 4; i++)
    {
      cur = end + 1;
      end = line.indexOf(",", cur);

      this.stats[i] = (short)Integer.parseInt(line.substring(cur, end));
    }
    for (int j = 0; j < 4; j++)
    {
      cur = end + 1;
      end = line.indexOf(",", cur);

      this.glyphs[j] = line.charAt(cur);
    }
    for (int k = 0; k < 3; k++)
    {
      cur = end + 1;
      end = line.indexOf(",", cur);
      if (cur == end) {

        this.resistances[k] = 0;
      }
      else {

        this.resistances[k] = (short)Integer.parseInt(line.substring(cur, end));
      }
    }  for (int m = 0; m < 6; m++)
    {
      cur = end + 1;
      end = line.indexOf(",", cur);
      if (cur == end) {

        this.skillIds[m] = 0;
      }
      else if (end - cur == 2 && line.charAt(cur + 1) > '9') {
        // Two-character code: packed into one value, first char in the high byte
        this.skillIds[m] = (short)(line.charAt(cur) << 8 | line.charAt(cur + 1));
      }
      else {

        this.skillIds[m] = (short)Integer.parseInt(line.substring(cur, end));
      }
    }  for (int n = 0; n < 8; n++)
    {
      cur = end + 1;
      end = line.indexOf(",", cur);
      if (end == -1) end = line.length();

      this.dropIds[n] = (short)Integer.parseInt(line.substring(cur, end));
    }

    return true;
  }
}
