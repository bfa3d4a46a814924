/*
 * Parses one link attached to a chat message. The type string selects which single nested payload
 * (image, video, plain link, Twitter user or Twitter status) is read from the JSON and stored, and
 * the other payload fields stay null. Readers such as the history CSV writer test the payload
 * getters for null to find which one is set. Parse failures are not caught here; they propagate
 * out of the constructor.
 */
package org.ellaria.hipchat.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;

/**
 * MessageLink object built from its JSON representation.
 *
 */
public class RemoteMessageLink extends RemoteSimpleEntity {

    /**
     * TYPE of link
     */
    public enum TYPE {
        IMAGE,
        VIDEO,
        LINK,
        TWITTER_USER,
        TWITTER_STATUS;

        public static String getListOfValues() {
            return "image, video, link, twitter_user, twitter_status";
        }

        /**
         * Upper-cases first, so "twitter_user" maps to TWITTER_USER. Any unknown or null value
         * returns null.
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

    //Schema
    protected TYPE type;                    //type: Type of message link
    protected String url;                   //url: URL referenced by the message link.
    protected RemoteTwitterUser twitterUser;        //twitter_user: set when type is twitter_user
    protected RemoteTwitterStatus twitterStatus;    //twitter_status: set when type is twitter_status
    protected RemoteImage image;            //image: set when type is image
    protected RemoteVideo video;            //video: set when type is video
    protected RemoteLink link;              //link: set when type is link

    /**
     * Throws RemoteRestException when the payload for the given type cannot be read, so a caller
     * building a list of links must handle it.
     */
    public RemoteMessageLink(final JSONObject json) throws CliClient.RemoteRestException {
        super(json);
        this.type = TYPE.toType(JsonUtils.getString(json, "type"));
        this.url = JsonUtils.getString(json, "url");

        // A null type, from a missing or unrecognised value, skips the switch. No payload is read,
        // and among this class's own fields only url is set.
        if (type != null) {
            switch (type) {
                // Each case reads the key named after its type. For example, type "image" reads
                // the "image" object into a RemoteImage.
                case IMAGE:
                    this.image = new RemoteImage(JsonUtils.getJson(JsonUtils.getString(json, "image")));
                    break;
                case VIDEO:
                    this.video = new RemoteVideo(JsonUtils.getJson(JsonUtils.getString(json, "video")));
                    break;
                case LINK:
                    this.link = new RemoteLink(JsonUtils.getJson(JsonUtils.getString(json, "link")));
                    break;
                case TWITTER_USER:
                    this.twitterUser = new RemoteTwitterUser(JsonUtils.getJson(JsonUtils.getString(json, "twitter_user")));
                    break;
                case TWITTER_STATUS:
                    this.twitterStatus = new RemoteTwitterStatus(JsonUtils.getJson(JsonUtils.getString(json, "twitter_status")));
                    break;
                default:
                    break;
            }
        }
    }

    public TYPE getType() {
        return type;
    }

    public void setType(final TYPE type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public RemoteTwitterUser getTwitterUser() {
        return twitterUser;
    }

    public void setTwitterUser(final RemoteTwitterUser twitterUser) {
        this.twitterUser = twitterUser;
    }

    public RemoteTwitterStatus getTwitterStatus() {
        return twitterStatus;
    }

    public void setTwitterStatus(final RemoteTwitterStatus twitterStatus) {
        this.twitterStatus = twitterStatus;
    }

    public RemoteImage getImage() {
        return image;
    }

    public void setImage(final RemoteImage image) {
        this.image = image;
    }

    public RemoteVideo getVideo() {
        return video;
    }

    public void setVideo(final RemoteVideo video) {
        this.video = video;
    }

    public RemoteLink getLink() {
        return link;
    }

    public void setLink(final RemoteLink link) {
        this.link = link;
    }
}
