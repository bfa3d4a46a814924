package org.ellaria.common.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsing of comma separated values.
 */
public class CsvUtilities
{
    /**
     * Split comma separated entries. Single quotes group text holding commas and are removed; two
     * single quotes inside quotes give one. Entries are trimmed and blank ones dropped.
     *
     * @param data comma separated entries
     * @return entries
     */
    public static List<String> csvDataAsListWithSingleQuote(String data)
    {
        List<String> list = new ArrayList<>();
        StringBuilder entry = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < data.length(); i++)
        {
            char c = data.charAt(i);
            // Inside quotes, two single quotes give one. Outside quotes they open and close an
            // empty group and add nothing.
            if (c == '\'' && quoted && i + 1 < data.length() && data.charAt(i + 1) == '\'')
            {
                entry.append(c);
                i++;
            }
            else if (c == '\'')
            {
                // An unclosed quote keeps the rest of the text, commas included, in one entry.
                quoted = !quoted;
            }
            else if (c == ',' && !quoted)
            {
                addEntry(list, entry);
            }
            else
            {
                entry.append(c);
            }
        }
        // Adds the last entry, which no comma ends.
        addEntry(list, entry);
        return list;
    }

    private static void addEntry(List<String> list, StringBuilder entry)
    {
        // Trimming applies to quoted text too, so ' a ' gives a. Blank entries are dropped, so a,
        // ,b gives [a, b].
        if (entry.toString().trim().length() > 0)
        {
            list.add(entry.toString().trim());
        }
        entry.setLength(0);
    }

    /**
     * Rows of CSV text: double quotes group text holding commas, quotes or new lines, and two
     * double quotes inside quotes give one. Empty lines are skipped.
     *
     * @param data CSV text
     * @return rows of cells
     */
    public static List<List<String>> csvDataAsRows(String data)
    {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        boolean rowHasData = false;
        // Example: a,"b,""c"""\n\n1, gives [[a, b,"c"], [1, ""]], and the blank line adds no row.
        for (int i = 0; i < data.length(); i++)
        {
            char c = data.charAt(i);
            if (quoted)
            {
                if (c == '"' && i + 1 < data.length() && data.charAt(i + 1) == '"')
                {
                    cell.append(c);
                    i++;
                }
                else if (c == '"')
                {
                    // Text after a closing quote joins the same cell: "a"b gives ab.
                    quoted = false;
                }
                else
                {
                    cell.append(c);
                }
            }
            else if (c == '"')
            {
                quoted = true;
                // Marks the row so that a line holding only "" still gives a row with one empty
                // cell.
                rowHasData = true;
            }
            else if (c == ',')
            {
                row.add(cell.toString());
                cell.setLength(0);
                rowHasData = true;
            }
            else if (c == '\n')
            {
                // A line with no characters other than \r adds no row.
                if (rowHasData || cell.length() > 0)
                {
                    row.add(cell.toString());
                    rows.add(row);
                }
                row = new ArrayList<>();
                cell.setLength(0);
                rowHasData = false;
            }
            else if (c != '\r')
            {
                // Outside quotes \r is dropped, so CRLF lines parse like LF lines; inside quotes
                // it is kept.
                cell.append(c);
                rowHasData = true;
            }
        }
        // Keeps the last row when the text does not end with a new line; a trailing new line adds
        // no empty row.
        if (rowHasData || cell.length() > 0)
        {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }
}
