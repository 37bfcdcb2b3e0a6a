package unnamed;

/**
 * Master data for a single item read from a CSV row.
 */
public final class ItemData
{
	public String name;
	public short action;
	public short price;
	public byte sold;
	public byte inBattle;
	public byte inField;
	public String[] descriptions = new String[2];
	
	/**
	 * Parses a CSV line containing item data and descriptions. The first
	 * column is skipped; the rest is name,action,price,sold,battle,field,text1,text2.
	 */
	public final boolean parseLine(String line)
	{
		// The first column is skipped; each field ends at the next comma.
		int pos = line.indexOf(",", 0) + 1;
		int pos2;
		pos2 = line.indexOf(",", pos);
		name = line.substring(pos, pos2);
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		action = (short) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		price = (short) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		sold = (byte) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		inBattle = (byte) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		inField = (byte) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;

		for (int i=0; i<2; i++)
		{
			pos2 = line.indexOf(",", pos);
			if (pos2 == -1)
				pos2 = line.length();
			descriptions[i] = line.substring(pos, pos2);
			// Clamping to the line length lets missing trailing fields come out as empty strings
			// instead of throwing.
			pos = Math.min(pos2 + 1, line.length());
		}
		
		return true;
	}
}
