/*
 * Holds the short user form, an id plus name and mention name, that appears embedded in other
 * replies such as a room's owner. It prints as labelled lines, optionally with a label prefix, or
 * as three CSV columns, and it builds /user request paths. RemoteUser extends it with the full
 * profile.
 */
package org.ellaria.hipchat.cli.objects;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * Simple user json entity
 */
public class RemoteSimpleUser extends RemoteSimpleEntity
{
    protected String name;
    protected String mentionName;
    
    public RemoteSimpleUser(JSONObject json) throws CliClient.RemoteRestException
    {
        super(json);
        name = JsonUtils.getString(json, "name");
        mentionName = JsonUtils.getString(json, "mention_name");
    }
    
    public void appendFormattedOutput(StringBuilder builder)
    {
        PrettyUtils.appendLine(builder, "Id", getId());
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Mention name", getMentionName());
    }
    
    /**
     * A blank or null prefix falls back to the plain labels. The prefix "Owner" yields "Owner id",
     * "Owner name" and "Owner mention name".
     */
    public void appendFormattedOutput(StringBuilder builder, String prefix)
    {
        if (StringUtils.isBlank(prefix))
        {
            appendFormattedOutput(builder);
        }
        else
        {
            PrettyUtils.appendLine(builder, prefix + " id", getId());
            PrettyUtils.appendLine(builder, prefix + " name", getName());
            PrettyUtils.appendLine(builder, prefix + " mention name", getMentionName());
        }
    }
    
    public static String getCsvHeader()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("\"Id\",\"Name\",\"Mention Name\"");
        return builder.toString();
    }
    
    /**
     * The last column has no trailing comma, so a caller that adds more columns after it must
     * write the separator itself, as RemoteRoom.appendCsv does.
     */
    public void appendCsv(StringBuilder builder)
    {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteString(builder, getMentionName());
    }
    
    /**
     * Builds a one-key object {"id": id} holding the id as a long.
     */
    public JSONObject getIdAsJson()
    {
        JSONObject json = new JSONObject();
        json.put("id", getId());
        return json;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getMentionName()
    {
        return mentionName;
    }

    public void setMentionName(String mentionName)
    {
        this.mentionName = mentionName;
    }
    
    public static String getRequestBase()
    {
        return "/user";
    }
    
    /**
     * The user string is appended as given, without the name encoding that RemoteRoom.getRequest
     * applies.
     */
    public static String getRequest(String user)
    {
        return getRequestBase() + '/' + user;
    }

}
