/*
 * Holds the full user profile from a user JSON reply. It adds contact, role and activity fields
 * plus a RemotePresence to the id, name and mention name that RemoteSimpleUser parses.
 * getFormattedOutput prints the inherited lines first, then the profile, then presence when it is
 * set, while CSV output keeps the parent's three columns. The static methods build API paths for
 * one user under /user, plus a fixed invite path.
 */
package org.ellaria.hipchat.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * Hipchat user json entity
 */
public class RemoteUser extends RemoteSimpleUser
{
    protected String email;
    protected String created;
    protected String title;
    protected String timeZone;
    protected String xmppId;
    /**
     * The date fields here stay as raw strings from the JSON; unlike RemoteRoom, this class does
     * not format them through DateFormatHelper.
     */
    protected String lastActive;
    protected String photoUrl;
    
    protected RemotePresence presence;
    
    /**
     * isAdmin comes from the is_group_admin key. The three flags are Boolean objects rather than
     * primitives and are printed through CliUtils.getYesNo.
     */
    protected Boolean isAdmin;
    protected Boolean isGuest;
    protected Boolean isDeleted;

    /**
     * super reads the id, self link, name and mention_name first, then this constructor reads the
     * profile keys; any RemoteRestException from the presence parse propagates.
     */
    public RemoteUser(JSONObject json) throws CliClient.RemoteRestException
    {
        super(json);
        
        email = JsonUtils.getString(json, "email");
        title = JsonUtils.getString(json, "title");
        created = JsonUtils.getString(json, "created");
        timeZone = JsonUtils.getString(json, "timezone");
        lastActive = JsonUtils.getString(json, "last_active");
        photoUrl = JsonUtils.getString(json, "photo_url");
        xmppId = JsonUtils.getString(json, "xmpp_jid");
        
        // The presence entry is fetched as a string and parsed back into a JSONObject for
        // RemotePresence, the same way RemoteRoom reads its owner.
        presence = new RemotePresence(JsonUtils.getJson(JsonUtils.getString(json, "presence")));

        isAdmin = JsonUtils.getBoolean(json, "is_group_admin");
        isGuest = JsonUtils.getBoolean(json, "is_guest");
        isDeleted = JsonUtils.getBoolean(json, "is_deleted");
    }

    /**
     * Calls the parent's no-prefix appendFormattedOutput, so the first lines are labelled Id, Name
     * and Mention name. Created and Last active print exactly as received.
     */
    public String getFormattedOutput()
    {
        StringBuilder builder = new StringBuilder();
        super.appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "Email", getEmail());
        PrettyUtils.appendLine(builder, "Title", getTitle());
        PrettyUtils.appendLine(builder, "Created", getCreated());
        PrettyUtils.appendLine(builder, "Time zone", getTimeZone());
        PrettyUtils.appendLine(builder, "Administrator", CliUtils.getYesNo(getIsAdmin()));
        PrettyUtils.appendLine(builder, "Guest", CliUtils.getYesNo(getIsGuest()));
        PrettyUtils.appendLine(builder, "Deleted", CliUtils.getYesNo(getIsDeleted()));
        PrettyUtils.appendLine(builder, "Last active", getLastActive());
        PrettyUtils.appendLine(builder, "Photo URL", getPhotoUrl());
        PrettyUtils.appendLine(builder, "XMPP id", getXmppId());
        
        // Presence lines are skipped while presence is null, for example after setPresence(null).
        if (getPresence() != null) getPresence().appendFormattedOutput(builder);
        
        builder.append('\n');
        return builder.toString();
    }
    
    /**
     * Gives the same three columns as RemoteSimpleUser.getCsvHeader, matching appendCsv below; the
     * profile fields are not written to CSV.
     */
    public static String getCsvHeader()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("\"Id\",\"Name\",\"Mention Name\"");
        return builder.toString();
    }
    
    /**
     * Writes the same columns in the same order as the inherited method, the last one without a
     * trailing comma.
     */
    @Override
    public void appendCsv(StringBuilder builder)
    {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteString(builder, getMentionName());
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getCreated()
    {
        return created;
    }

    public void setCreated(String created)
    {
        this.created = created;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTimeZone()
    {
        return timeZone;
    }

    public void setTimeZone(String timeZone)
    {
        this.timeZone = timeZone;
    }

    public String getXmppId()
    {
        return xmppId;
    }

    public void setXmppId(String xmppId)
    {
        this.xmppId = xmppId;
    }

    public String getLastActive()
    {
        return lastActive;
    }

    public void setLastActive(String lastActive)
    {
        this.lastActive = lastActive;
    }

    public String getPhotoUrl()
    {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl)
    {
        this.photoUrl = photoUrl;
    }

    public RemotePresence getPresence()
    {
        return presence;
    }

    public void setPresence(RemotePresence presence)
    {
        this.presence = presence;
    }

    public Boolean getIsAdmin()
    {
        return isAdmin;
    }

    public void setIsAdmin(Boolean isAdmin)
    {
        this.isAdmin = isAdmin;
    }

    public Boolean getIsGuest()
    {
        return isGuest;
    }

    public void setIsGuest(Boolean isGuest)
    {
        this.isGuest = isGuest;
    }

    public Boolean getIsDeleted()
    {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted)
    {
        this.isDeleted = isDeleted;
    }

    /**
     * Static methods are hidden, not overridden, so the class named in the call decides which
     * getRequestBase runs; both return /user.
     */
    public static String getRequestBase()
    {
        return "/user";
    }
    
    /**
     * The name is appended unencoded; for example, getRequestForPhoto("42") gives /user/42/photo.
     */
    public static String getRequest(String name)
    {
        return getRequestBase() + '/' + name;
    }
    
    public static String getRequestForPhoto(String name)
    {
        return getRequest(name) + "/photo";
    }
    
    public static String getRequestForMessage(String name)
    {
        return getRequest(name) + "/message";
    }
    
    /**
     * A user's history path ends in /history/latest, while the room history path ends at /history.
     */
    public static String getRequestForHistory(String name)
    {
        return getRequest(name) + "/history/latest";
    }
    
    public static String getRequestForShareLink(String name)
    {
        return getRequest(name) + "/share/link";
    }
    
    public static String getRequestForShareFile(String name)
    {
        return getRequest(name) + "/share/file";
    }
    
    /**
     * A fixed path with no user segment, unlike the other builders here.
     */
    public static String getRequestForInvite()
    {
        return "/invite/user";
    }
}
