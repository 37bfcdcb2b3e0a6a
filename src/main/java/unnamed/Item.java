package unnamed;

/**
 * Item data read from one CSV line.
*/
public final class Item {

  public String name;  // Item name
  public byte cost;
  public byte power;
  public byte range;
  public byte cooldown;
  public short[] stats = new short[4];  // Four stat values
  public String note;  // Description text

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
    cost = (byte) Integer.parseInt( strLine.substring( begin, bonkers ) );

    begin = bonkers + 1;
    bonkers = strLine.indexOf( ",", begin );
    power = (byte) Integer.parseInt( strLine.substring( begin, bonkers ) );

    begin = bonkers + 1;
    bonkers = strLine.indexOf( ",", begin );
    range	= (byte) Integer.parseInt( strLine.substring( begin, bonkers ) );

    begin = bonkers + 1;
    bonkers = strLine.indexOf( ",", begin );
    cooldown = (byte) Integer.parseInt( strLine.substring( begin, bonkers ) );

    // The stat values go into a fixed length array
    begin = bonkers + 1;
    for( int i = 0; i < 4; ++i ){
      bonkers = strLine.indexOf( ",", begin );
      stats[ i ] = (short) Integer.parseInt( strLine.substring( begin, bonkers ) );
      begin = bonkers + 1;
    }

    bonkers = strLine.indexOf( ",", begin );
    if( bonkers == -1 ) bonkers = strLine.length();  // Last column
    note = strLine.substring( begin, bonkers );

    return true;
  }
}
