package org.ellaria.hipchat.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * Twitter user of a message link built from its JSON representation.
 */
public class RemoteTwitterUser {

    protected String name;    //name
    protected String profileImageUrl;    //profileImageUrl

    public RemoteTwitterUser(final JSONObject json) {
        this.name = JsonUtils.getString(json, "name");
        // The key is camel-case "profileImageUrl", unlike RemoteVideo's snake-case
        // "thumbnail_url".
        this.profileImageUrl = JsonUtils.getString(json, "profileImageUrl");
    }

    public String getName() {
        return name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }
}
