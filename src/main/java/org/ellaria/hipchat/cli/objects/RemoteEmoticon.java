/*
 * Holds one emoticon read from a JSON object. The constructor copies the shortcut and url, then
 * tries to add creator, height and width through setDetails, and keeps the basic fields if that
 * step throws. The same fields feed two renderers: a labelled text block, and a CSV row whose
 * columns depend on outputFormat and must match getCsvHeader for the same value. Static helpers
 * build the request path for the emoticon list or for one emoticon.
 */
package org.ellaria.hipchat.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * Emoticon object built from its JSON representation.
 *
 */
public class RemoteEmoticon extends RemoteSimpleEntity {

    /**
     * TYPE of emoticon: GLOBAL admin (for all groups), GROUP admin (group specific);
     */
    public enum TYPE {

        GLOBAL,
        GROUP,
        ALL;

        public static String getListOfValues() {
            return "all, global, group";
        }

        /**
         * Upper-cases the input before valueOf, so "Group" gives GROUP. An unknown name or a null
         * string throws inside the try and yields null instead of an exception.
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
            // Lower-cased names match getListOfValues, so toType(t.toString()) returns t again.
            return name().toLowerCase();
        }

        public static TYPE getDefault() {
            return ALL;
        }
    }

    //Schema
    //id: Emoticon's unique identifier.
    protected String name;      //shortcut: Emoticon's unique shortcut.
    protected String imageUrl;  //url: Emoticon's image URL.
    protected RemoteUser creator;   //creator: Emoticon creator.
    protected Long height;  //height: Emoticon's height
    protected Long width;   //width: Emoticon's width

    public RemoteEmoticon(final JSONObject json) {
        super(json);

        this.name = JsonUtils.getString(json, "shortcut");
        this.imageUrl = JsonUtils.getString(json, "url");

        try {
            // If setDetails throws, the exception is dropped and the emoticon keeps only its id,
            // name and image URL.
            setDetails(json);
        } catch (CliClient.RemoteRestException e) {
            //Don't set details
        }
    }

    public void setDetails(final JSONObject json) throws CliClient.RemoteRestException {
        // The creator is parsed first. If that throws, the height and width lines never run, so
        // all three fields stay null together.
        this.creator = new RemoteUser(JsonUtils.getJson(JsonUtils.getString(json, "creator")));
        this.height = JsonUtils.getLongOrNull(json, "height");
        this.width = JsonUtils.getLongOrNull(json, "width");
    }

    public String getFormattedOutput() {
        final StringBuilder builder = new StringBuilder();
        PrettyUtils.appendLine(builder, "Id", getId());
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Image URL", getImageUrl());
        // Height and width are printed only inside this branch, so an emoticon with no creator
        // shows just the first three lines.
        if (getCreator() != null) {
            PrettyUtils.appendLine(builder, "Creator", getCreator().getName());
            PrettyUtils.appendLine(builder, "Creator mention name", getCreator().getMentionName());
            PrettyUtils.appendLine(builder, "Height", getHeight());
            PrettyUtils.appendLine(builder, "Width", getWidth());
        }

        return builder.toString();
    }

    public static String getCsvHeader(final int outputFormat) {
        final StringBuilder builder = new StringBuilder();

        builder.append("\"Id\",\"Name\",\"Image URL\"");

        // Any value above 1 adds the four detail columns. For example, outputFormat 1 gives 3
        // columns and 2 gives 7, which matches what appendCsv writes for the same value.
        if (outputFormat > 1) {
            builder.append(",");
            builder.append("\"Creator\",\"Creator Mention Name\",\"Height\",\"Width\"");
        }

        return builder.toString();
    }

    public void appendCsv(final StringBuilder builder, final int outputFormat) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        // The third field has no trailing comma, so a basic row ends cleanly. The extended branch
        // adds its own separator first.
        CliUtils.appendDoubleQuoteString(builder, getImageUrl());

        if (outputFormat > 1) {
            builder.append(",");
            // A missing creator is written as empty quoted fields, which keeps the extended row at
            // 7 columns.
            CliUtils.appendDoubleQuoteStringWithComma(builder, getCreator() == null ? "" : getCreator().getName());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getCreator() == null ? "" : getCreator().getMentionName());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getHeight());
            CliUtils.appendDoubleQuoteString(builder, getWidth());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String url) {
        this.imageUrl = url;
    }

    public RemoteUser getCreator() {
        return creator;
    }

    public void setCreator(RemoteUser creator) {
        this.creator = creator;
    }

    public Long getHeight() {
        return height;
    }

    public void setHeight(Long height) {
        this.height = height;
    }

    public Long getWidth() {
        return width;
    }

    public void setWidth(final Long width) {
        this.width = width;
    }

    public static String getRequestBase() {
        return "/emoticon";
    }

    public static String getRequest(final String key) {
        return getRequestBase() + '/' + key;
    }

    /**
     * getRequest(42) returns "/emoticon/42". The String overload builds the same shape from a key.
     */
    public static String getRequest(final long id) {
        return getRequestBase() + '/' + id;
    }

}
