package unnamed;

/**
 * Master data for a single pet/enemy type read from a CSV row.
 */
public final class PetData
{
	public String name;
	public short hp;
	public short attack;
	public byte element;
	public byte rarity;
	public byte rank;
	public String[] descriptions = new String[2];
	
	/**
	 * Parses a CSV line containing pet metadata and descriptions. The first
	 * column is skipped; the rest is name,hp,atk,element,rarity,rank,desc1,desc2.
	 */
	public final boolean parseLine(String line)
	{
		int pos = line.indexOf(",", 0) + 1;
		int pos2;
		pos2 = line.indexOf(",", pos);
		name = line.substring(pos, pos2);
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		hp = (short) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		attack = (short) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		element = (byte) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		rarity = (byte) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		rank = (byte) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;

		for (int i=0; i<2; i++)
		{
			pos2 = line.indexOf(",", pos);
			if (pos2 == -1)
				pos2 = line.length();
			descriptions[i] = line.substring(pos, pos2);
			pos = Math.min(pos2 + 1, line.length());
		}
		
		return true;
	}
}
