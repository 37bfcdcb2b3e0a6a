package unnamed;

public final class LevelRecord
{
    public String name;
    public byte type;
    public byte level;
    public byte power;
    
    public byte pattern;
    public byte speed;
    public byte effect;

    public short x;
    public short y;
    public byte cost;
    public byte target;

	public LevelRecord()
	{
	}

	public final boolean parse(String s)
	{
		// the first column is skipped
		int idx = s.indexOf(",");
		int previous = idx + 1;

		idx = s.indexOf(",", previous);
		name = s.substring(previous, idx);
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		type = (byte)Integer.parseInt(s.substring(previous, idx));
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		level = (byte)Integer.parseInt(s.substring(previous, idx));
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		power = (byte)Integer.parseInt(s.substring(previous, idx));
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		pattern = (byte)Integer.parseInt(s.substring(previous, idx));
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		speed = (byte)Integer.parseInt(s.substring(previous, idx));
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		effect = (byte)Integer.parseInt(s.substring(previous, idx));
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		x = (short)Integer.parseInt(s.substring(previous, idx));
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		y = (short)Integer.parseInt(s.substring(previous, idx));
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		cost = (byte)Integer.parseInt(s.substring(previous, idx));
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		if (idx == -1)
		{
			// last column has no trailing comma
			idx = s.length();
		}
		target = (byte)Integer.parseInt(s.substring(previous, idx));
                return true;
	}
}
