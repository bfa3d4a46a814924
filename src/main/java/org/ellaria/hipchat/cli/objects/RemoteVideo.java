package org.ellaria.hipchat.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * Video of a message link built from its JSON representation.
 */
public class RemoteVideo {

    protected String title;    //title
    protected String thumbnailUrl;    //thumbnail_url

    public RemoteVideo(final JSONObject json) {
        this.title = JsonUtils.getString(json, "title");
        // The JSON key is snake-case "thumbnail_url" while the field is camel-case, so renaming
        // the field must keep the key.
        this.thumbnailUrl = JsonUtils.getString(json, "thumbnail_url");
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
