package unnamed;

/**
 * Data of one place on the world map, read from a CSV row.
 */
public final class Place
{
	public String name;
	public byte badge;
	public byte kind;
	public int x;
	public int y;
	public short map;
	public short hall;
	public int color;
	
	/**
	 * Parses a CSV line describing a place with a small manual parser. The
	 * first column is skipped; the rest is name,badge,kind,x,y,
	 * map,hall and r,g,b for color.
	 */
	public final boolean parseLine(String line)
	{
		int pos = line.indexOf(",", 0) + 1;
		int pos2;
		pos2 = line.indexOf(",", pos);
		name = line.substring(pos, pos2);
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		badge = (byte) Integer.parseInt(line.substring(pos, pos2));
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
		map = (short) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		hall = (short) Integer.parseInt(line.substring(pos, pos2));
		pos = pos2 + 1;
		color = 0;
		pos2 = line.indexOf(",", pos);
		// Packs r, g, b as 0xRRGGBB: 255,128,0 gives 0xFF8000. A component above 255 spills into
		// the next byte.
		color |= (Integer.parseInt(line.substring(pos, pos2)) << 16);
		pos = pos2 + 1;
		pos2 = line.indexOf(",", pos);
		color |= (Integer.parseInt(line.substring(pos, pos2)) << 8);
		pos = pos2 + 1;
		// The last column may end the line without a trailing comma.
		if ((pos2 = line.indexOf(",", pos)) == -1)
			pos2 = line.length();
		color |= (Integer.parseInt(line.substring(pos, pos2)));
		
		return true;
	}
}
