package unnamed;

/** One speech of the dialogue box */

public final class Speech {

  public short portrait;  // Portrait number
  public short next;  // Number of the speech that follows, -1 for none
  public String[] lines = new String[3];

    /**
     * Parses one CSV line
    */
    public final boolean parse(String strLine)
    {
        int begin = 0;
        int bonkers = 0;

        // The first column is skipped
        begin = 0;
        // The first column is never read. None of the columns after it is checked, so a malformed
        // line throws instead of returning false.
        bonkers = strLine.indexOf( ",", begin );

        begin = bonkers + 1;
        bonkers = strLine.indexOf( ",", begin );
        portrait = (short) Integer.parseInt( strLine.substring( begin, bonkers ) );

        begin = bonkers + 1;
        bonkers = strLine.indexOf( ",", begin );
        next = (short) Integer.parseInt( strLine.substring( begin, bonkers ) );

        for( int i = 0; i < 3; ++i ){
            begin  = bonkers + 1;
            bonkers = strLine.indexOf( ",", begin );
            // A missing comma takes the rest of the line. Only the third text column may end the
            // line this way, because a shorter line makes the next substring start past the end
            // and throw.
            if( bonkers == -1 ) bonkers = strLine.length();
            lines[ i ] = strLine.substring( begin, bonkers );
        }

        return true;
    }

}
