/*
 * Accumulates a report variable as text: each value is appended to the running string after a
 * space, or after a line separator once the current last line would exceed
 * JRStringIncrementerFactory.maxLength bytes. When JRStringIncrementerFactory.rowsPerElement is
 * above one, each value is split into that many rows padded to a common width, and the rows are
 * attached side by side to the last rows of the running text, so successive values form columns.
 * Both settings are static fields read on every increment, and one shared instance serves all
 * calculations.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.util.StringUtilities;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.fill.AbstractValueProvider;
import net.sf.jasperreports.engine.fill.JRAbstractExtendedIncrementer;
import net.sf.jasperreports.engine.fill.JRCalculable;

/**
 * Concatenates string values, starting a new line when maxLength is exceeded
 * and placing multi-row values side by side.
 */
class JRStringIncrementer extends JRAbstractExtendedIncrementer
{
	/**
	 * Shared by all calculations; the class has no instance fields, so one object suffices.
	 */
	private static JRStringIncrementer instance = new JRStringIncrementer();
	/**
	 * Line breaks are found in values and in the running text, and written into it, with the
	 * platform separator.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");

    public static JRStringIncrementer getInstance() {
        return instance;
    }

    /**
     * Accumulation starts from empty text.
     */
    public Object initialValue()
	{
		return "";
	}

    public Object increment(
        JRCalculable calculable, Object countValue, AbstractValueProvider valueProvider)
                throws JRException {
        int countMaxSize;
        String[] rows = null;
        String countStr = null;
        String s = (String)calculable.getIncrementedValue();
        // A null value adds nothing: the running text is kept, or null is returned when the
        // calculable reports it is initialized.
        if (countValue == null)
		{
			if (calculable.isInitialized())
			{
				return null;
			}
			return s;
		}
		else if (s == null || calculable.isInitialized())
		{
			// An initialized calculable restarts the text, so this value becomes the first one.
			s = "";
		}
		String countString = countValue.toString();
        // Multi-row mode splits the value at line separators into exactly rowsPerElement rows;
        // text past the last row is dropped and missing rows become blank padding.
        if (JRStringIncrementerFactory.rowsPerElement > 1)
		{
			rows = new String[JRStringIncrementerFactory.rowsPerElement];
			for (int i = 0; i < rows.length; i++ )
			{
				rows[i] = "";
			}
			countMaxSize = 0;
			int lineStartIndex = 0;
			int lineSeparatorIndex = -1;
			int rowsSize = 0;
			int i = 0;
            for (; i < rows.length; i++) {
                if ( (lineSeparatorIndex = countString.indexOf(lineSeparator,
                        lineStartIndex)) >= 0)
				{
					rows[i] = countString.substring(lineStartIndex, lineSeparatorIndex);
				}
				else
				{
					rows[i] = countString.substring(lineStartIndex);
                }
                // Widths are byte lengths in the default charset, the same measure the line limit
                // below uses.
                countMaxSize = Math.max(rows[i].getBytes().length,
                                        countMaxSize);
				lineStartIndex = lineSeparatorIndex + lineSeparator.length();
				if (lineSeparatorIndex < 0)
				{
					break;
				}
			}
			boolean countEmpty = true;
			for (i = 0; i < rows.length; i++ )
			{
				byte[] b = rows[i].getBytes();
				rowsSize = b.length;
                countEmpty = countEmpty && (rowsSize == 0);
                if (rowsSize > countMaxSize) {
                    rows[i] = new String(b, 0, countMaxSize);
                } else if (rowsSize < countMaxSize) {
					// Pads every row to the widest one, e.g. rows "ab" and "c" give width 2 and
					// "c" becomes "c ".
					rows[i] += StringUtilities.stringOfChar(' ', countMaxSize - rowsSize );
				}
			}
			// A value whose rows are all empty leaves the running text unchanged, as an empty
			// value does in single-row mode.
			if (countEmpty)
			{
				return s;
			}
		}
		else
		{
			if (countString.length() == 0)
			{
				return s;
			}
			else
			{
				countStr = countString;
				countMaxSize = countString.getBytes().length;
			}
		}
        if (JRStringIncrementerFactory.rowsPerElement <= 1) {
			int newLineStartIndex = -1;
			newLineStartIndex = s.lastIndexOf(lineSeparator);
			int lineStartIndex = 0;
			if (newLineStartIndex >= 0)
			{
				lineStartIndex = newLineStartIndex + lineSeparator.length();
			}
			if (s.length() - lineStartIndex > 0)
			{
				int columnsCount = s.substring(lineStartIndex).getBytes().length;
                // With maxLength 10 and last line "abc def" (7 bytes), a 4-byte value needs
                // 1+4+7=12 and starts a new line, while a 2-byte value needs 10 and joins with a
                // space; a value wider than maxLength always joins with a space.
                if ( (1 + countMaxSize + columnsCount) >
                    JRStringIncrementerFactory.maxLength &&
                    countMaxSize <=
                    JRStringIncrementerFactory.maxLength) {
					countStr = lineSeparator + countStr;
				}
				else
				{
					countStr = " " + countStr;
				}
			}
			return s + countStr;
		}
		else
		{
			int newLineStartIndex = -1;
			int i = 0;
			int lineStartIndex = 0;
			// Starting from empty text, seed rowsPerElement-1 separators so there are
			// rowsPerElement empty lines to extend and no prefix is added.
			if (s.length() == 0)
			{
				for (i = 0; i < (JRStringIncrementerFactory.rowsPerElement - 1); i++)
				{
					s += lineSeparator;
				}
				lineStartIndex = s.length();
			}
			else
			{
				newLineStartIndex = s.lastIndexOf(lineSeparator);
				if (newLineStartIndex >= 0)
				{
					lineStartIndex = newLineStartIndex + lineSeparator.length();
				}
			}
            boolean unshifted = false;
            if (s.length() - lineStartIndex > 0)
			{
				int columnsCount = s.substring(lineStartIndex).getBytes().length;
                if ( (1 + countMaxSize + columnsCount) >
                    JRStringIncrementerFactory.maxLength &&
                    countMaxSize <= JRStringIncrementerFactory.maxLength) {
					// When the block does not fit, each row gets a leading separator and the rows
					// are appended below the existing text.
					unshifted = true;
					for (i = 0; i < rows.length; i++)
					{
						rows[i] = lineSeparator + rows[i];
					}
				}
				else
				{
					for (i = 0; i < rows.length; i++)
					{
						rows[i] = " " + rows[i];
					}
				}
			}
			int stringMaxCharIndexArr[] = new int[rows.length];
            int maxIndex = s.length();
            // Records the end index of each of the last rows.length lines of s, bottom line last,
            // and 0 for lines above its start; with the separator as \n, s "a\nb" and two rows
            // give [1, 3].
            for (i = stringMaxCharIndexArr.length - 1; i >= 0; i--) {
                if (maxIndex >= 0) {
                    stringMaxCharIndexArr[i] = maxIndex;
                    maxIndex = s.lastIndexOf(lineSeparator, maxIndex - 1);
                } else {
                    stringMaxCharIndexArr[i] = 0;
                }
            }
			StringBuffer sbuff = new StringBuffer(s);
			if (unshifted)
			{
				for (i = 0; i < rows.length; i++)
				{
					sbuff.append(rows[i]);
				}
			}
			else
			{
				// Inserts each row at the end of its line; offset adds the lengths already
				// inserted because each insert shifts later indices, so rows " x" and " y" into
				// "a\nb" give "a x\nb y".
				int offset = 0;
				for (i = 0; i < stringMaxCharIndexArr.length; i++)
				{
					sbuff.insert(stringMaxCharIndexArr[i] + offset, rows[i] );
					offset += rows[i].length();
				}
			}
			return sbuff.toString();
		}
	}
}
