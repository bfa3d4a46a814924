/*
 * Holds a user's presence read from a JSON object and appends it to a text report. Status, idle
 * time, show status and the online flag are copied directly, and show goes through a lenient enum
 * parse that gives null for unknown values. The client object is optional: a failure to parse it
 * is swallowed and leaves client null, and appendFormattedOutput then omits the client lines.
 */
package org.ellaria.hipchat.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * Presence object built from its JSON representation.
 */
public class RemotePresence {

    /**
     * SHOW status
     */
    public enum SHOW {
        AWAY,
        CHAT,
        DND,
        XA;

        public static String getListOfValues() {
            return "away, chat, dnd, xa";
        }

        /**
         * Case-insensitive, so "dnd" or "DND" gives DND. Unknown or null input returns null.
         */
        public static SHOW toShow(final String string) {
            try {
                return SHOW.valueOf(string.toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    //Schema
    protected String status;    //status			Status message of this user
    protected Integer idle;     //idle			Idle time of this user, in seconds
    protected SHOW show;        //show			Show status of this user
    protected RemoteClient client;  //client			The client or application the user is using.
    protected Boolean isOnline;     //is_online		Whether or not this user is online

    public RemotePresence(final JSONObject json) {
        this.status = JsonUtils.getString(json, "status");
        this.idle = JsonUtils.getIntegerOrNull(json, "idle");
        this.show = SHOW.toShow(JsonUtils.getString(json, "show"));

        try {
            // Any RemoteRestException from reading the client object is ignored, so a presence
            // without a usable client still has its other fields.
            this.client = new RemoteClient(JsonUtils.getJson(JsonUtils.getString(json, "client")));
        } catch (CliClient.RemoteRestException e) {
            //Don't set client
        }

        // Read after the client block, so it is set whether or not the client parsed.
        this.isOnline = JsonUtils.getBooleanOrNull(json, "is_online");
    }

    public void appendFormattedOutput(final StringBuilder builder) {
        PrettyUtils.appendLine(builder, "Status message", getStatus());
        PrettyUtils.appendLine(builder, "Show status", CliUtils.cleanString(getShow()));
        PrettyUtils.appendLine(builder, "Idle time (in seconds)", getIdle());
        PrettyUtils.appendLine(builder, "Is online", CliUtils.getYesNo(getIsOnline()));
        // Client lines come last and appear only when a client exists. The four lines above are
        // always written, even when their values are null.
        if (getClient() != null) {
            client.appendFormattedOutput(builder);
        }
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public Integer getIdle() {
        return idle;
    }

    public void setIdle(final Integer idle) {
        this.idle = idle;
    }

    public SHOW getShow() {
        return show;
    }

    public void setShow(final SHOW show) {
        this.show = show;
    }

    public RemoteClient getClient() {
        return client;
    }

    public void setClient(final RemoteClient client) {
        this.client = client;
    }

    public Boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(final Boolean isOnline) {
        this.isOnline = isOnline;
    }
}
