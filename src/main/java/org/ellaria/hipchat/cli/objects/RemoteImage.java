package org.ellaria.hipchat.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * Image of a message link built from its JSON representation.
 */
public class RemoteImage {

    protected String name;    //name
    protected String url;    //url

    public RemoteImage(final JSONObject json) {
        this.name = JsonUtils.getString(json, "name");
        this.url = JsonUtils.getString(json, "url");
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
