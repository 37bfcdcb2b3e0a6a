package unnamed;

/** One way point information */

public final class Waypoint {

  public short posX;  // X coordinates
  public short posY;  // Y coordinates
  public String[] labels = new String[3];

    /**
     * Parses one CSV line
    */
    public final boolean parse(String strLine)
    {
        int begin = 0;
        int bonkers = 0;

        // The first column is skipped
        begin = 0;
        bonkers = strLine.indexOf( ",", begin );

        begin = bonkers + 1;
        bonkers = strLine.indexOf( ",", begin );
        posX = (short) Integer.parseInt( strLine.substring( begin, bonkers ) );

        begin = bonkers + 1;
        bonkers = strLine.indexOf( ",", begin );
        posY = (short) Integer.parseInt( strLine.substring( begin, bonkers ) );

        for( int i = 0; i < 3; ++i ){
            begin  = bonkers + 1;
            bonkers = strLine.indexOf( ",", begin );
            if( bonkers == -1 ) bonkers = strLine.length();
            labels[ i ] = strLine.substring( begin, bonkers );
        }

        return true;
    }

}
