package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class CsvReader
{
	/**
	 * Lightweight CSV loader: the first pass counts rows, the second pass
	 * reads them into a fixed-size array. Field separation is handled
	 * later by {@link #getCell(int, int)}.
	 */
	public InputStream input;
	public String[] rows;
	public int[] state;
	public int rowCount;
	public ByteArrayOutputStream buffer;

	public CsvReader()
	{
		this.input = null;
		this.buffer = null;
		this.state = new int[5];
	}

	/**
	 * Load a CSV row table from resources.
	 *
	 * Expected input is UTF-16LE text with CRLF row breaks; the first two
	 * bytes are skipped.
	 *
	 * Rows are materialized into {@link #rows}. Cell parsing is deferred to
	 * {@link #getCell(int, int)}.
	 */
	public final void load(String name)
	{
		// Starts at 1 so a last row with no trailing CRLF still gets a slot. A trailing CRLF
		// leaves the last slot null.
		rowCount = 1;
		int readBuffer = 0;
		byte[] tempBuff = null;
		char[] charBuff = null;
		buffer = new ByteArrayOutputStream(300);

		final String filename = new StringBuffer().append("/").append(name).append(".csv").toString();

		try 
		{
			input = getClass().getResourceAsStream(filename);

			// Pass 1: count rows by watching CRLF boundaries.
			while((state[0] = input.read()) != -1)
				if(state[0] == 13)
				{
					// A UTF-16LE CR LF is the bytes 13 0 10 0. This pass counts once 13 0 10 is
					// seen.
					state[0] = input.read();
					if(state[0] == 0)
					{
						state[0] = input.read();
						if(state[0] == 10)
							rowCount++;
					}
				}

			input.close();
			rows = new String[rowCount];

			// Pass 2: collect the bytes of each row and decode them as UTF-16LE;
			// rowCount now counts the rows decoded.
			input = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".csv").toString());
			input.skip(2);
			rowCount = 0;

			while((state[0] = input.read()) != -1 || buffer.size() > 0)
			{
				// state[4] is how many bytes of state[] go into the row if no break completes, so
				// the bytes of a partial CR LF match are kept as row data.
				state[4] = 1;
					if(state[0] == 13)
					{ 
						state[4] = 2;
						state[1] = input.read();
						if(state[1] == 0) 
						{
							state[4] = 3;
							state[2] = input.read();
							if(state[2] == 10)
							{
								state[4] = 4;
								state[3] = input.read();
								if(state[3] == 0)
									state[4] = 0;
							}
						}
					}
					// a row break, or the end of a last row that has none
					if(state[4] == 0 || state[0] == -1)
					{
						state[4] = 0;
						// With an odd byte count, the last byte is dropped.
						readBuffer = buffer.toByteArray().length;
						tempBuff = buffer.toByteArray();
						charBuff = new char[readBuffer / 2];

						for(int z=0; z<charBuff.length; z++)
						{
							int fd = tempBuff[(2 * z)];
							int sd = tempBuff[(2 * z) + 1];

							if(fd < 0)
								fd += 256;
							if(sd < 0)
								sd += 256;

							// The low byte comes first, so bytes 0x41 0x00 give 'A'.
							charBuff[z] = (char)(fd + (sd * 256));
						}

						rows[rowCount] = new String(charBuff);
						buffer.reset();
						rowCount++;
					}
				for(int i=0; i<state[4]; i++)
					buffer.write(state[i]);
			}
		} catch(Exception e) 
		{
			// Any exception, including a missing resource, ends loading without reporting it.
			return;
		} finally
		{
			try
			{
				input.close();
			} catch(Exception e)
			{
			}
		}
	}
	
	public final String getRow(int index)
	{
		if (index >= rowCount || index < 0)
			return null;
		return rows[index];
	}

	/**
	 * Return a single cell by row/column index by scanning the row for commas.
	 */
	public final String getCell(int rowIndex, int cellIndex)
	{
		if (rowIndex < rowCount && rowIndex >= 0 && cellIndex >= 0) 
		{
			int start = 0;
			int end = 0;
			while (true)
			{
				// Quotes are not treated specially, so every comma splits. For "a,,b", cell 1 is
				// "" and cell 3 is null.
				if((end = rows[rowIndex].indexOf(",", start)) == -1)
					end = rows[rowIndex].length();
						
				if(cellIndex == 0)
					return rows[rowIndex].substring(start, end);
				else
				{
					cellIndex-=1;
					if (end == rows[rowIndex].length())
						return null;
					else
						start = end + 1;
					}
			}
		}
		return null;
	}
}
