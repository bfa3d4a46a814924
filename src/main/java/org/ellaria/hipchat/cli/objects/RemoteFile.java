package org.ellaria.hipchat.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * File attached to a message built from its JSON representation.
 */
public class RemoteFile {

    protected String name;    //name
    protected String url;    //url

    /**
     * Reads the "name" and "url" keys; RemoteImage reuses this constructor unchanged.
     */
    public RemoteFile(final JSONObject json) {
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
