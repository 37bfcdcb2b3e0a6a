/*
 * Keeps up to 64 byte entries with a cursor, laid out as rows of four for a grid menu. Each setter
 * clears the list, fills it from a different source and pulls the cursor back inside the new
 * length; column, hasPageAbove and hasPageBelow derive the cursor's place in that grid.
 */
package unnamed;

public final class SelectionList
{

    public byte bytes[];
    public int cursor;
    private int length;

    public SelectionList()
    {
        bytes = new byte [64];
    }

    /**
     * Zeroes all 64 slots, not just the used ones, so no entry from an earlier fill remains.
     */
    private void clear()
    {
        length = 0;
        for (int i = 0; i < 64; i++)
        {
            bytes[i] = 0;
        }
    }

    public final void setBytes(byte list[], int length2)
    {
        clear();
        for (int i = 0; i < length2; i++)
        {
            bytes[length++] = list[i];
        }
        // On an empty list this clamp sets cursor to -1.
        if (cursor >= length)
        {
            cursor = length - 1;
        }
    }

    /**
     * Stores the 1-based positions of nonzero flags: {0, 5, 0, 2} becomes {2, 4}.
     */
    public final void setFlags(byte list[], int length2)
    {
        clear();
        for (int i = 0; i < length2; i++)
        {
            if (list[i] != (byte)0)
            {
                bytes[length++] = (byte)(i + 1);
            }
        }
        if (cursor >= length)
        {
            cursor = length - 1;
        }
    }

    /**
     * Stores each pet's id narrowed to a byte.
     */
    public final void setCells(Pet list[], int length2)
    {
        clear();
        for (int i = 0; i < length2; i++)
        {
            bytes[i] = (byte)list[i].id;
            length++;
        }
        if (cursor >= length)
        {
            cursor = length - 1;
        }
    }

    public final void moveBack()
    {
        cursor--;
        if (cursor < 0)
        {
            cursor = 0;
        }
    }

    public final void moveForward()
    {
        cursor++;
        if (cursor >= length)
        {
            cursor = length - 1;
        }
    }

    public final int column()
    {
        return cursor % 4;
    }

    public final boolean isEmpty()
    {
        return length == 0;
    }

    public final int current()
    {
        return bytes[cursor];
    }

    public final boolean hasPageAbove()
    {
        return (cursor / 4) != 0;
    }

    /**
     * Compares the cursor's row with the last entry's row: with 10 entries and cursor 5, row 1
     * differs from row 2, so it returns true.
     */
    public final boolean hasPageBelow()
    {
        return (cursor / 4) !=
                (length - 1) / 4;
    }

    public final void reset()
    {
        cursor = 0;
    }
}
