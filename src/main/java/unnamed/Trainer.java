package unnamed;

/**
 * Trainer data read from one CSV line.
*/
public final class Trainer {

  public String name;  // Trainer name
  public byte image;
  public byte palette;
  public byte element;
  public byte level;
  public short[] monsters = new short[4];  // Monster ids, -1 where there is none
  public String note;  // Line said at the start of the battle

  /** Parses one CSV line */
  public final boolean parse(String strLine)
  {
    int begin = 0;
    int bonkers = 0;

    // The first column is skipped
    begin = 0;
    bonkers = strLine.indexOf( ",", begin );

    begin = bonkers + 1;
    bonkers = strLine.indexOf( ",", begin );
    name = strLine.substring( begin, bonkers );

    begin = bonkers + 1;
    bonkers = strLine.indexOf( ",", begin );
    // Each number is cut to a byte, so a value above 127 turns negative.
    image = (byte) Integer.parseInt( strLine.substring( begin, bonkers ) );

    begin = bonkers + 1;
    bonkers = strLine.indexOf( ",", begin );
    palette = (byte) Integer.parseInt( strLine.substring( begin, bonkers ) );

    begin = bonkers + 1;
    bonkers = strLine.indexOf( ",", begin );
    element	= (byte) Integer.parseInt( strLine.substring( begin, bonkers ) );

    begin = bonkers + 1;
    bonkers = strLine.indexOf( ",", begin );
    level = (byte) Integer.parseInt( strLine.substring( begin, bonkers ) );

    // The monster ids go into a fixed length array
    begin = bonkers + 1;
    // Exactly four monster columns must follow, each closed by a comma, with -1 in an empty slot.
    for( int i = 0; i < 4; ++i ){
      bonkers = strLine.indexOf( ",", begin );
      monsters[ i ] = (short) Integer.parseInt( strLine.substring( begin, bonkers ) );
      begin = bonkers + 1;
    }

    bonkers = strLine.indexOf( ",", begin );
    // The note may end the line with or without a trailing comma.
    if( bonkers == -1 ) bonkers = strLine.length();  // Last column
    note = strLine.substring( begin, bonkers );

    return true;
  }
}
