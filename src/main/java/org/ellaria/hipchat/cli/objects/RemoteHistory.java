/*
 * Represents one entry of a room's history, parsed from a JSON object into typed fields and nested
 * objects, and renders it as a CSV row. The constructor reads the scalar fields and maps type,
 * format and color to enums, which yield null for any unrecognised value. The sender, mentions,
 * links and file are each parsed in their own try block, so one failure leaves only that part
 * unset. getCsvHeader and appendCsv must stay aligned: nine message and sender columns, followed
 * by the three link columns from appendMessageLinkCsvHeader and appendMessageLinkCsv.
 */
package org.ellaria.hipchat.cli.objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;

/**
 * History object built from its JSON representation.
 *
 */
public class RemoteHistory {

    /**
     * TYPE of object that was appended to a room
     */
    public enum TYPE {

        MESSAGE,
        GUEST_ACCESS,
        TOPIC,
        NOTIFICATION;

        public static String getListOfValues() {
            return "message, guest_access, topic, notification";
        }

        /**
         * Upper-cases before valueOf, so "guest_access" maps to GUEST_ACCESS. Unknown or null
         * input is caught and returns null, which the constructor stores unchanged.
         */
        public static TYPE toType(final String string) {
            try {
                return TYPE.valueOf(string.toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    /**
     * Format of message
     */
    public enum MESSAGE_FORMAT {
        TEXT,
        HTML;

        public static String getListOfValues() {
            return "text, html";
        }

        /**
         * Uses the same lenient parse as TYPE.toType: "html" or "HTML" gives HTML. Anything
         * unrecognised gives null rather than the default TEXT.
         */
        public static MESSAGE_FORMAT toMessageFormat(final String string) {
            try {
                return MESSAGE_FORMAT.valueOf(string.toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return name().toLowerCase();
        }

        public static MESSAGE_FORMAT getDefault() {
            return TEXT;
        }
    }

    /**
     * Message color
     */
    public enum COLOR {
        YELLOW,
        GREEN,
        RED,
        PURPLE,
        GRAY,
        RANDOM;

        public static String getListOfValues() {
            return "yellow, green, red, purple, gray, random";
        }

        /**
         * An unlisted color such as "blue" returns null, not the default YELLOW.
         */
        public static COLOR toColor(final String string) {
            try {
                return COLOR.valueOf(string.toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return name().toLowerCase();
        }

        public static COLOR getDefault() {
            return YELLOW;
        }
    }

    //Schema
    protected String messageId;                 //id: The id of the message that was sent.
    protected String message;                   //message: The message sent.
    protected TYPE type;                        //type: The class type of the message.
    protected String date;                      //date: The date and time the message was sent.
    protected RemoteSimpleUser fromUser;        //from: The message's sender, when given as a user object.
    protected List<RemoteSimpleUser> mentions;  //mentions: Users mentioned in the message.
    protected List<RemoteMessageLink> messageLinks; //message_links: Links contained in the message.
    protected RemoteFile file;                  //file: File attached to the message.
    protected String fromAddon;                 //from: The sender's name, when not given as a user object.
    protected MESSAGE_FORMAT messageFormat;     //message_format: Format of the message - html or text.
    protected COLOR color;                      //color: The color of the message.

    public RemoteHistory(final JSONObject json) {
        this.messageId = JsonUtils.getString(json, "id");
        this.message = JsonUtils.getString(json, "message");
        this.type = TYPE.toType(JsonUtils.getString(json, "type"));
        this.date = JsonUtils.getString(json, "date");
        final String from = JsonUtils.getString(json, "from");
        // The from value is either a nested user object or a plain sender name. When getJsonOrNull
        // yields an object, the sender becomes fromUser; otherwise the raw string is kept in
        // fromAddon, so at most one of the two is set.
        final JSONObject fromJson = JsonUtils.getJsonOrNull(from);
        if (fromJson != null) {
            try {
                this.fromUser = new RemoteSimpleUser(fromJson);
            } catch (CliClient.RemoteRestException e) {
                // If the user object cannot be parsed, the trace is printed and both fromUser and
                // fromAddon stay null. appendCsv then writes an empty sender name.
                e.printStackTrace();
            }
        } else {
            this.fromAddon = from;
        }
        final String mentionsString = JsonUtils.getStringOrNull(json, "mentions");
        if (mentionsString != null) {
            try {
                final JSONArray mentions = JsonUtils.getJsonArray(mentionsString);
                if (mentions != null) {
                    // Entries are collected in a local list that is assigned only after the loop
                    // finishes. A failure in any entry therefore leaves mentions null rather than
                    // partly filled. Entries that are not JSON objects are skipped.
                    final List<RemoteSimpleUser> list = new ArrayList<>();
                    for (final Object entry : mentions) {
                        if (entry instanceof JSONObject) {
                            final RemoteSimpleUser user = new RemoteSimpleUser((JSONObject)entry);
                            list.add(user);
                        }
                    }
                    this.mentions = list;
                }
            } catch (CliClient.RemoteRestException e) {
                e.printStackTrace();
            }

        }
        final String messageLinksString = JsonUtils.getStringOrNull(json, "message_links");
        if (messageLinksString != null) {
            try {
                final JSONArray messageLinks = JsonUtils.getJsonArray(messageLinksString);
                if (messageLinks != null) {
                    // Follows the same all-or-nothing rule as mentions: one link whose constructor
                    // throws discards every link of this entry.
                    final List<RemoteMessageLink> list = new ArrayList<>();
                    for (final Object entry : messageLinks) {
                        if (entry instanceof JSONObject) {
                            final RemoteMessageLink link = new RemoteMessageLink((JSONObject)entry);
                            list.add(link);
                        }
                    }
                    this.messageLinks = list;
                }
            } catch (CliClient.RemoteRestException e) {
                e.printStackTrace();
            }
        }

        final String fileString = JsonUtils.getStringOrNull(json, "file");
        if (fileString != null) {
            try {
                final JSONObject fileJson = JsonUtils.getJson(fileString);
                if (fileJson != null) {
                    this.file = new RemoteFile(fileJson);
                }
            } catch (CliClient.RemoteRestException e) {
                e.printStackTrace();
            }
        }

        // Missing or unknown values become null here, because the enum defaults are not applied.
        this.messageFormat = MESSAGE_FORMAT.toMessageFormat(JsonUtils.getString(json, "message_format"));
        this.color = COLOR.toColor(JsonUtils.getString(json, "color"));
    }

    /**
     * outputFormat is not used. The header always has 12 columns: the 9 listed here plus Link
     * Name, Link URL and Link Type.
     */
    public static String getCsvHeader(final int outputFormat) {
        final StringBuilder builder = new StringBuilder();

        builder.append("\"Message Id\",\"Date\",\"Type\",\"Message Format\",\"Message Color\",\"Message\",\"From Id\",\"From Name\",\"From Mention Name\"");
        builder.append(",");
        RemoteHistory.appendMessageLinkCsvHeader(builder);

        return builder.toString();
    }

    public void appendCsv(final StringBuilder builder, final int outputFormat, final DateFormatHelper dateFormatHelper) throws CliClient.ClientException {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getMessageId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getDateWithFormat(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.cleanString(getType()));
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.cleanString(getMessageFormat()));
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.cleanString(getColor()));
        CliUtils.appendDoubleQuoteStringWithComma(builder, getMessage());
        // The sender takes three columns: From Id, From Name and From Mention Name. For a
        // plain-name sender, the else branch writes an empty id, the name and an empty mention
        // name. Its last field has no trailing comma, so the separator below serves both branches.
        if (getFromUser() != null) {
            getFromUser().appendCsv(builder);
        } else {
            CliUtils.appendDoubleQuoteStringWithComma(builder, "");
            CliUtils.appendDoubleQuoteStringWithComma(builder, getFromAddon());
            CliUtils.appendDoubleQuoteString(builder, "");
        }
        builder.append(",");
        appendMessageLinkCsv(builder);
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(final String messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(final TYPE type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public Date getDateAsDate(final DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getDateFromValue(getDate(), dateFormatHelper.getJsonDateFormat(), true);
    }

    public String getDateWithFormat(final DateFormatHelper dateFormatHelper) throws CliClient.ClientException {
        // Here the helper decides the output format, unlike the pattern overload below.
        return dateFormatHelper.getJsonDateAsString(getDate(), true);
    }

    /**
     * The date in a SimpleDateFormat pattern, in UTC.
     */
    public String getDateWithFormat(final String pattern) throws CliClient.ClientException {
        // The stored string is parsed with the JSON date format, then rendered with the caller's
        // pattern. No DateFormatHelper instance is involved.
        return CliUtils.getCalendarAsString(CliUtils.getCalendar(getDate(), DateFormatHelper.JSON_DATE_FORMAT), pattern, DateSelection.UTC);
    }

    public void setDate(final String date) {
        this.date = date;
    }

    public RemoteSimpleUser getFromUser() {
        return fromUser;
    }

    public void setFromUser(final RemoteSimpleUser fromUser) {
        this.fromUser = fromUser;
    }

    public List<RemoteSimpleUser> getMentions() {
        return mentions;
    }

    public void setMentions(final List<RemoteSimpleUser> mentions) {
        this.mentions = mentions;
    }

    public List<RemoteMessageLink> getMessageLinks() {
        return messageLinks;
    }

    public void setMessageLinks(final List<RemoteMessageLink> messageLinks) {
        this.messageLinks = messageLinks;
    }

    public RemoteFile getFile() {
        return file;
    }

    public void setFile(final RemoteFile file) {
        this.file = file;
    }

    public String getFromAddon() {
        return fromAddon;
    }

    public void setFromAddon(final String fromAddon) {
        this.fromAddon = fromAddon;
    }

    public MESSAGE_FORMAT getMessageFormat() {
        return messageFormat;
    }

    public void setMessageFormat(final MESSAGE_FORMAT messageFormat) {
        this.messageFormat = messageFormat;
    }

    public COLOR getColor() {
        return color;
    }

    public void setColor(final COLOR color) {
        this.color = color;
    }

    public static void appendMessageLinkCsvHeader(final StringBuilder builder) {
        builder.append("\"Link Name\",\"Link URL\",\"Link Type\"");
    }

    /**
     * Fills the three link columns from at most one source: the first message link if any exist,
     * otherwise the attached file, otherwise three empty fields.
     */
    public void appendMessageLinkCsv(final StringBuilder builder) {
        String name = "";
        String url = "";
        String type = "";
        // Only messageLinks.get(0) is used, so later links never reach the CSV.
        if (messageLinks != null && messageLinks.size() > 0) {
            final RemoteMessageLink messageLink = messageLinks.get(0);
            // Payloads are tried in a fixed order: link, image, video, Twitter user, then Twitter
            // status. The first non-null one supplies the name and URL.
            if (messageLink.getLink() != null) {
                name = messageLink.getLink().getTitle();
                url = messageLink.getLink().getUrl();
            } else if (messageLink.getImage() != null) {
                name = messageLink.getImage().getName();
                url = messageLink.getImage().getUrl();
            } else if (messageLink.getVideo() != null) {
                name = messageLink.getVideo().getTitle();
                // For a video, the URL column holds the thumbnail URL.
                url = messageLink.getVideo().getThumbnailUrl();
            } else if (messageLink.getTwitterUser() != null) {
                name = messageLink.getTwitterUser().getName();
                url = messageLink.getTwitterUser().getProfileImageUrl();
            } else if (messageLink.getTwitterStatus() != null && messageLink.getTwitterStatus().getTwitterUser() != null) {
                // A Twitter status yields only the user's name, and the URL column stays empty.
                name = messageLink.getTwitterStatus().getTwitterUser().getName();
            }

            // The type comes from the link itself, so it is filled even when no payload matched
            // and the name and URL stay empty.
            type = CliUtils.cleanString(messageLink.getType());
        } else if (file != null) {
            name = this.getFile().getName();
            url = this.getFile().getUrl();
            // The literal "file" marks rows taken from an attachment, since no link type applies.
            type = "file";
        }

        CliUtils.appendDoubleQuoteStringWithComma(builder, name);
        CliUtils.appendDoubleQuoteStringWithComma(builder, url);
        CliUtils.appendDoubleQuoteString(builder, type);
    }

}
