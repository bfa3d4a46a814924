package org.ellaria.common.cli;

/**
 * Labelled output lines.
 */
public class PrettyUtils
{
    /**
     * Append "label: value" and a new line; a null value is shown empty.
     */
    public static void appendLine(StringBuilder builder, String label, Object value)
    {
        // Values use toString, so a Boolean shows as true or false, not Yes or No.
        builder.append(label).append(": ").append(CliUtils.cleanString(value)).append('\n');
    }
}
