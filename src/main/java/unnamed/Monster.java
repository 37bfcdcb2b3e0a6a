/*
 * Parses one comma-separated monster record by walking the line with a cur/end pair: each field is
 * the text from cur up to the next comma, then cur moves past that comma. Field order is an unused
 * first column, then name, image, element, two single-character fields, drop item, an unused
 * number, gold, exp, drop rate, 4 stats, 4 affinities, 3 skills, 6 skill ids and 8 encounters.
 */
package unnamed;

public final class Monster
{
  public String name;
  public byte image;
  public byte element;
  public char growth;
  public char behaviour;
  public byte dropItem;
  public byte gold;
  public byte exp;
  public byte dropRate;
  public short[] stats = new short[4];
  public char[] affinities = new char[4];
  public short[] skills = new short[3];
  public short[] skillIds = new short[6];
  public short[] encounters = new short[8];

  public final boolean parseRecord(String line) {
    int cur = 0;
    int end = 0;
    // The first column is skipped and its value is never stored.
    end = line.indexOf(",", 0);
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.name = line.substring(cur, end);
    cur = end + 1;
    end = line.indexOf(",", cur);
    // The byte casts wrap values above 127 to negatives, for example 200 becomes -56.
    this.image = (byte)Integer.parseInt(line.substring(cur, end));
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.element = (byte)Integer.parseInt(line.substring(cur, end));
    cur = end + 1;
    end = line.indexOf(",", cur);
    // Only the first character of the field is kept, and an empty field would yield the comma
    // itself.
    this.growth = line.charAt(cur);
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.behaviour = line.charAt(cur);
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.dropItem = (byte)Integer.parseInt(line.substring(cur, end));
    cur = end + 1;
    end = line.indexOf(",", cur);
    // This value is parsed and thrown away, but a non-numeric field still throws
    // NumberFormatException.
    Integer.parseInt(line.substring(cur, end));
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.gold = (byte)Integer.parseInt(line.substring(cur, end));
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.exp = (byte)Integer.parseInt(line.substring(cur, end));
    cur = end + 1;
    end = line.indexOf(",", cur);
    this.dropRate = (byte)Integer.parseInt(line.substring(cur, end));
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

      this.affinities[j] = line.charAt(cur);
    }
    for (int k = 0; k < 3; k++)
    {
      cur = end + 1;
      end = line.indexOf(",", cur);
      // Two adjacent commas give an empty field, which is stored as 0.
      if (cur == end) {

        this.skills[k] = 0;
      }
      else {

        this.skills[k] = (short)Integer.parseInt(line.substring(cur, end));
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
      // Only the encounter fields allow a missing trailing comma, so the record must end with the
      // eighth encounter.
      if (end == -1) end = line.length();

      this.encounters[n] = (short)Integer.parseInt(line.substring(cur, end));
    }

    return true;
  }
}
