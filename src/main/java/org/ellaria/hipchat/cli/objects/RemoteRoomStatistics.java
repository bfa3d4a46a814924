/*
 * Holds a room's message count and last-active time read from a statistics JSON object and writes
 * them as labelled lines or as the two trailing CSV columns of a room row. RemoteRoom calls
 * appendCsvHeader and appendCsv so that these columns follow its own, and the header and row
 * methods must keep the same order.
 */
package org.ellaria.hipchat.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * Hipchat room statistics json entity
 */
public class RemoteRoomStatistics
{
    protected Integer messagesSent;
    protected String lastActive;
    
    /**
     * Reads messages_sent as an Integer and last_active as its raw string; formatting happens only
     * on output.
     */
    public RemoteRoomStatistics(JSONObject json) throws CliClient.RemoteRestException
    {
        messagesSent = JsonUtils.getInteger(json, "messages_sent");
        lastActive = JsonUtils.getString(json, "last_active");
    }
    
    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateFormatHelper) throws CliClient.ClientException
    {
        PrettyUtils.appendLine(builder, "Message count", getMessagesSent());
        PrettyUtils.appendLine(builder, "Last active", getLastActive(dateFormatHelper));
    }
    
    public static String getCsvHeader()
    {
        StringBuilder builder = new StringBuilder();
        appendCsvHeader(builder);
        return builder.toString();
    }
    
    public static void appendCsvHeader(StringBuilder builder)
    {
        builder.append("\"Message Count\",\"Last Active\"");
    }
    
    /**
     * The message count is written with a comma after it and last active without one, so this pair
     * closes whatever row it is appended to.
     */
    public void appendCsv(StringBuilder builder, DateFormatHelper dateFormatHelper) throws CliClient.ClientException
    {
        CliUtils.appendDoubleQuoteStringWithComma(builder, Integer.toString(getMessagesSent()));     
        CliUtils.appendDoubleQuoteString(builder, getLastActive(dateFormatHelper));     
    }  

    public Integer getMessagesSent()
    {
        return messagesSent;
    }

    public void setMessagesSent(Integer messagesSent)
    {
        this.messagesSent = messagesSent;
    }

    public String getLastActive()
    {
        return lastActive;
    }
    
    /**
     * Formats the stored timestamp through DateFormatHelper with the flag set to true, the same
     * call RemoteRoom uses for its created date.
     */
    public String getLastActive(DateFormatHelper dateFormatHelper)
    {
        return dateFormatHelper.getJsonDateAsString(getLastActive(), true);
    }

    public void setLastActive(String lastActive)
    {
        this.lastActive = lastActive;
    }
}
