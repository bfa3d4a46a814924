/*
 * Holds one chat room parsed from a REST JSON reply and turns it into labelled text, CSV rows and
 * request paths. The constructor reads scalar fields straight from the JSON. It takes the members,
 * participants, webhooks and statistics URLs from nested links objects through the getLink helpers
 * inherited from RemoteSimpleEntity, and turns the owner into a RemoteSimpleUser. Statistics are
 * not parsed here; they stay null until setStatistics is called, and both output methods then
 * append the RemoteRoomStatistics fields after the room fields. The static getRequest methods
 * build API paths under /room from a room name without needing an instance.
 */
package org.ellaria.hipchat.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.hipchat.cli.helpers.Helper;

/**
 * Hipchat room json entity
 */
public class RemoteRoom extends RemoteSimpleEntity
{
    /**
     * Room privacy as read from the JSON privacy value; the constants are upper case while the
     * text going in and out is lower case.
     */
    public static enum ACCESS
    {
        PUBLIC,
        PRIVATE;
        
        /**
         * Hand-written list for help text; nothing derives it from values(), so it has to be kept
         * in step with the constants by hand.
         */
        public static String getListOfValues()
        {
            return "public, private";
        }
        
        /**
         * Case-insensitive lookup, so "Private" becomes PRIVATE. A null string throws inside
         * toUpperCase and an unknown word makes valueOf throw; both are caught, so the caller gets
         * null rather than an exception.
         */
        public static ACCESS toAccess(String string)
        {
            try
            {
                return ACCESS.valueOf(string.toUpperCase());
            }
            catch (Exception exp)
            {
                return null;
            }
        }
        
        /**
         * Lower-case form, so PUBLIC prints as "public", matching getListOfValues and the words
         * toAccess accepts.
         */
        @Override
        public String toString()
        {
            return name().toLowerCase();
        }
        
        public static ACCESS getDefault()
        {
            return ACCESS.PUBLIC;
        }
    }
    
    protected String name;
    protected String topic;
    protected String created;
    protected String xmppId;
    protected ACCESS access;
    protected RemoteSimpleUser owner;
    /**
     * membersUrl, participantsUrl and webhooksUrl come from the room's own links object,
     * statisticsUrl from the links of its nested statistics object, and guestAccessUrl from a
     * top-level key.
     */
    protected String membersUrl;
    protected String participantsUrl;
    protected String guestAccessUrl;
    protected String statisticsUrl;
    protected String webhooksUrl;
    protected Boolean guestAccess;
    protected Boolean archived;
    
    /**
     * Not set by the constructor; it is null until setStatistics is called, and
     * appendFormattedOutput skips it while null.
     */
    protected RemoteRoomStatistics statistics;

    /**
     * Any RemoteRestException raised by the owner parse or by getLink propagates out, so no partly
     * built room is returned.
     */
    public RemoteRoom(JSONObject json) throws CliClient.RemoteRestException
    {
        super(json);
        name = JsonUtils.getString(json, "name");
        
        topic = JsonUtils.getString(json, "topic");
        created = JsonUtils.getString(json, "created");
        xmppId = JsonUtils.getString(json, "xmpp_jid");
        // Becomes null when the privacy text is not public or private in any letter case, because
        // toAccess returns null.
        access = ACCESS.toAccess(JsonUtils.getString(json, "privacy"));
        // The owner entry is fetched as a string and parsed back into a JSONObject before
        // RemoteSimpleUser reads id, name and mention name from it.
        owner = new RemoteSimpleUser(JsonUtils.getJson(JsonUtils.getString(json, "owner")));
        guestAccessUrl = JsonUtils.getString(json, "guest_access_url");
        
        membersUrl = getLink(json, "members");
        participantsUrl = getLink(json, "participants");
        webhooksUrl = getLink(json, "webhooks");
        // The three-argument getLink reads json.statistics.links.self, the self link of the nested
        // statistics object, not a key of this room's own links.
        statisticsUrl = getLink(json, "statistics", "self");
        
        guestAccess = JsonUtils.getBoolean(json, "is_guest_accessible");
        archived = JsonUtils.getBoolean(json, "is_archived");
    }
    
    /**
     * Gives the same text as appendFormattedOutput plus one closing newline.
     */
    public String getFormattedOutput(DateFormatHelper dateFormatHelper) throws CliClient.ClientException
    {
        StringBuilder builder = new StringBuilder();
        appendFormattedOutput(builder, dateFormatHelper);
        builder.append('\n');
        return builder.toString();
    }

    /**
     * The owner's lines appear between Created and Members URL, each label prefixed with "Owner".
     * Statistics lines come last and only when statistics were attached.
     */
    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateFormatHelper) throws CliClient.ClientException
    {
        PrettyUtils.appendLine(builder, "Id", getId());
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Topic", getTopic());
        PrettyUtils.appendLine(builder, "XMPP id", getXmppId());
        PrettyUtils.appendLine(builder, "Access", getAccess());
        PrettyUtils.appendLine(builder, "Created", getCreated(dateFormatHelper));
        owner.appendFormattedOutput(builder, "Owner");
        PrettyUtils.appendLine(builder, "Members URL", getMembersUrl());
        PrettyUtils.appendLine(builder, "Participants URL", getParticipantsUrl());
        PrettyUtils.appendLine(builder, "Statistics URL", getStatisticsUrl());
        PrettyUtils.appendLine(builder, "Guest access URL", getGuestAccessUrl());
        PrettyUtils.appendLine(builder, "Guest access", getGuestAccess());
        PrettyUtils.appendLine(builder, "Archived", getArchived());
        
        if (statistics != null) statistics.appendFormattedOutput(builder, dateFormatHelper);
    }
    
    /**
     * Only outputFormat exactly 1 gives the short four-column header. Every other value, including
     * 0, gives the full header with the two statistics columns appended. The column order must
     * match appendCsv.
     */
    public static String getCsvHeader(int outputFormat)
    {
        StringBuilder builder = new StringBuilder();
        if (outputFormat == 1)
        {
            builder.append("\"Id\",\"Name\",\"Members URL\",\"Participants URL\"");
        }
        else
        {
            builder.append("\"Id\",\"Name\",\"Topic\",\"XMPP Id\",\"Access\",\"Created\",\"Owner Id\",\"Owner Name\",\"Owner Mention Name\",\"Members URL\",\"Participants URL\",\"Statistics URL\",\"Guest Access URL\",\"Guest Access\",\"Archived\"");
            // Separator between the room columns and the statistics columns, since the fixed
            // string ends without a comma.
            builder.append(",");
            RemoteRoomStatistics.appendCsvHeader(builder);
        }
        return builder.toString();
    }

    /**
     * Writes one row without a line ending. With outputFormat 2 the order is id, name, topic, XMPP
     * id, access, created, the owner's three columns, members URL, participants URL, statistics
     * URL, guest access URL, guest access, archived, message count and last active, matching
     * getCsvHeader.
     */
    public void appendCsv(StringBuilder builder, int outputFormat, DateFormatHelper dateFormatHelper) throws CliClient.ClientException
    {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());

        if (outputFormat > 1)
        {
            CliUtils.appendDoubleQuoteStringWithComma(builder, getTopic());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getXmppId());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getAccess().toString());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getCreated(dateFormatHelper));
            // The owner's CSV ends without a comma, so one is added next.
            getOwner().appendCsv(builder);
            builder.append(",");
        }
        
        CliUtils.appendDoubleQuoteStringWithComma(builder, getMembersUrl());
        // No trailing comma here: in the short format this is the last column, and the full format
        // adds its own comma before the remaining columns.
        CliUtils.appendDoubleQuoteString(builder, getParticipantsUrl());

        if (outputFormat > 1)
        {
            builder.append(",");
            CliUtils.appendDoubleQuoteStringWithComma(builder, getStatisticsUrl());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getGuestAccessUrl());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getGuestAccess());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getArchived());
            // The statistics object appends the last two columns, the final one without a comma.
            statistics.appendCsv(builder, dateFormatHelper);
        }        
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getTopic()
    {
        return topic;
    }

    public void setTopic(String topic)
    {
        this.topic = topic;
    }
    
    public String getCreated()
    {
        return created;
    }
    
    /**
     * Passes the raw created string to DateFormatHelper.getJsonDateAsString with the flag set to
     * true and returns that text for display and CSV.
     */
    public String getCreated(DateFormatHelper dateFormatHelper)
    {
        return dateFormatHelper.getJsonDateAsString(getCreated(), true);
    }

    public void setCreated(String created)
    {
        this.created = created;
    }

    public String getXmppId()
    {
        return xmppId;
    }

    public void setXmppId(String xmppId)
    {
        this.xmppId = xmppId;
    }

    public ACCESS getAccess()
    {
        return access;
    }

    public void setAccess(ACCESS access)
    {
        this.access = access;
    }

    public RemoteSimpleUser getOwner()
    {
        return owner;
    }

    public void setOwner(RemoteSimpleUser owner)
    {
        this.owner = owner;
    }

    public String getMembersUrl()
    {
        return membersUrl;
    }

    public void setMembersUrl(String membersUrl)
    {
        this.membersUrl = membersUrl;
    }

    public String getParticipantsUrl()
    {
        return participantsUrl;
    }

    public void setParticipantsUrl(String participantsUrl)
    {
        this.participantsUrl = participantsUrl;
    }

    public String getGuestAccessUrl()
    {
        return guestAccessUrl;
    }

    public void setGuestAccessUrl(String guestAccessUrl)
    {
        this.guestAccessUrl = guestAccessUrl;
    }

    public String getStatisticsUrl()
    {
        return statisticsUrl;
    }

    public void setStatisticsUrl(String statisticsUrl)
    {
        this.statisticsUrl = statisticsUrl;
    }

    public String getWebhooksUrl()
    {
        return webhooksUrl;
    }

    public void setWebhooksUrl(String webhooksUrl)
    {
        this.webhooksUrl = webhooksUrl;
    }

    public Boolean getGuestAccess()
    {
        return guestAccess;
    }

    public void setGuestAccess(Boolean guestAccess)
    {
        this.guestAccess = guestAccess;
    }

    public Boolean getArchived()
    {
        return archived;
    }

    public void setArchived(Boolean archived)
    {
        this.archived = archived;
    }

    public RemoteRoomStatistics getStatistics()
    {
        return statistics;
    }

    public void setStatistics(RemoteRoomStatistics statistics)
    {
        this.statistics = statistics;
    }

    public static String getRequestBase()
    {
        return "/room";
    }
    
    /**
     * Every room path starts here. Only the room name goes through Helper.getEncodedName, so the
     * result is "/room/" followed by the encoded name.
     */
    public static String getRequest(String room)
    {
        return getRequestBase() + '/' + Helper.getEncodedName(room);
    }
    
    /**
     * The member argument here, and the user argument in getRequestForInvite, are appended as
     * given rather than passed through Helper.getEncodedName.
     */
    public static String getRequestForMember(String room, String member)
    {
        return getRequest(room) + "/member/" + member;
    }
    
    public static String getRequestForNotification(String room)
    {
        return getRequest(room) + "/notification";
    }
    
    public static String getRequestForMessage(String room)
    {
        return getRequest(room) + "/message";
    }
    
    public static String getRequestForShareLink(String room)
    {
        return getRequest(room) + "/share/link";
    }
    
    public static String getRequestForShareFile(String room)
    {
        return getRequest(room) + "/share/file";
    }
    
    public static String getRequestForInvite(String room, String user)
    {
        return getRequest(room) + "/invite/" + user;
    }
    
    public static String getRequestForMembers(String room)
    {
        return getRequest(room) + "/member";
    }
    
    public static String getRequestForParticipants(String room)
    {
        return getRequest(room) + "/participant";
    }
    
    public static String getRequestForStatistics(String room)
    {
        return getRequest(room) + "/statistics";
    }
    
    public static String getRequestForHistory(String room)
    {
        return getRequest(room) + "/history";
    }
}
