package unnamed;

/**
 * Metadata for a skill entry read from a CSV row.
 */
public final class SkillData
{
	public String name;
	public byte element;
	public byte tier;
	public int cost;
	public int cooldown;
	public short power;
	public short range;
	public int color;
	
	/**
	 * Parses a CSV line describing a skill with a small manual parser. The
	 * first column is skipped; the rest is name,element,tier,cost,cooldown,
	 * power,range and r,g,b for color.
	 */
	public final boolean parseLine(String line)
	{
		int pos = line.indexOf(",", 0) + 1;
		int pos2;
		pos2 = line.indexOf(",", pos);
		name = line.substring(pos, pos2);
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		element = (byte) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		tier = (byte) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		cost = Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		cooldown = Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		power = (short) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		range = (short) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		color = 0;
		pos2 = line.indexOf(",", pos);
		color |= (Integer.parseInt(line.substring(pos, pos2)) << 16);
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		color |= (Integer.parseInt(line.substring(pos, pos2)) << 8);
		pos = pos2 + 1;
		if ((pos2 = line.indexOf(",", pos)) == -1)
			pos2 = line.length();
		color |= (Integer.parseInt(line.substring(pos, pos2)));
		
		return true;
	}
}
