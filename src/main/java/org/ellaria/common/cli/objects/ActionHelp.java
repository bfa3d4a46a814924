/*
 * Holds the help text for one command-line action and renders it as an indented block. The block
 * is a "name - description" heading, then the required and optional parameter lines, and an output
 * formats line only when formats are given.
 */
package org.ellaria.common.cli.objects;

import org.apache.commons.lang.StringUtils;

/**
 * Help for one action: its name, description, required and optional parameters and output
 * formats.
 */
public class ActionHelp
{
    protected String name;
    protected String description;
    protected String required;
    protected String optional;
    protected String outputFormats;

    public ActionHelp(String name, String description, String required, String optional)
    {
        // Passes an empty string for the output formats, so toString leaves that line out for
        // actions built with this constructor.
        this(name, description, required, optional, "");
    }

    public ActionHelp(String name, String description, String required, String optional, String outputFormats)
    {
        this.name = name;
        this.description = description;
        this.required = required;
        this.optional = optional;
        this.outputFormats = outputFormats;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(name).append(" - ").append(description).append('\n');
        builder.append("\t Required parameters: ").append(required).append('\n');
        builder.append("\t Optional parameters: ").append(optional).append('\n');
        // isNotBlank is false for null, empty and whitespace-only text, so any of these omits the
        // output formats line.
        if (StringUtils.isNotBlank(outputFormats))
        {
            builder.append("\t Output formats: ").append(outputFormats).append('\n');
        }
        return builder.toString();
    }
}
