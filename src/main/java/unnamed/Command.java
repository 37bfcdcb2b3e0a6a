/*
 * Holds one action definition read from a comma-separated text line: parse skips the first column,
 * takes the second as the name, and reads the remaining ten columns as integers narrowed into byte
 * or short fields, in the order of the field declarations.
 */
package unnamed;

public final class Command
{
    public String name;
    public byte actionType;
    public byte trigger;
    public byte chance;
    
    public byte pattern;
    public byte speed;
    public byte effect;

    public short cost;
    public short value;
    public byte delay;
    public byte aiType;

	public Command()
	{
	}

	/**
	 * Every column must be present: a missing comma makes indexOf return -1 and substring throw,
	 * and a non-numeric column throws NumberFormatException; when it returns, it returns true.
	 */
	public final boolean parse(String s)
	{
		// the first column is skipped
		int idx = s.indexOf(",");
		int previous = idx + 1;

		idx = s.indexOf(",", previous);
		name = s.substring(previous, idx);
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		// The casts keep only the low bits, so a column of 300 read into a byte becomes 44.
		actionType = (byte)Integer.parseInt(s.substring(previous, idx));
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		trigger = (byte)Integer.parseInt(s.substring(previous, idx));
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		chance = (byte)Integer.parseInt(s.substring(previous, idx));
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
		cost = (short)Integer.parseInt(s.substring(previous, idx));
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		value = (short)Integer.parseInt(s.substring(previous, idx));
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		delay = (byte)Integer.parseInt(s.substring(previous, idx));
		previous = idx + 1;

		idx = s.indexOf(",", previous);
		if (idx == -1)
		{
			// last column has no trailing comma
			idx = s.length();
		}
		aiType = (byte)Integer.parseInt(s.substring(previous, idx));
                return true;
	}
}
