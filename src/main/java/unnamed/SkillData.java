package unnamed;

/**
 * Metadata for a skill entry read from a CSV row.
 */
public final class SkillData
{
	public String name;
	public byte tag;
	public byte kind;
	public int x;
	public int y;
	public short type;
	public short nextScene;
	public int color;
	
	/**
	 * Parses a CSV line describing a skill with a small manual parser. The
	 * first column is skipped; the rest is name,tag,kind,x,y,
	 * type,nextScene and r,g,b for color.
	 */
	public final boolean parseLine(String line)
	{
		int pos = line.indexOf(",", 0) + 1;
		int pos2;
		pos2 = line.indexOf(",", pos);
		name = line.substring(pos, pos2);
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		tag = (byte) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		kind = (byte) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		x = Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		y = Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		type = (short) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		nextScene = (short) Integer.parseInt(line.substring(pos, pos2));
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
