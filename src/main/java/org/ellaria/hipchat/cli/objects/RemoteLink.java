package org.ellaria.hipchat.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * Web page of a message link built from its JSON representation.
 */
public class RemoteLink {

    protected String title;    //title
    protected String url;    //url

    /**
     * Reads "title" and "url"; a page is named by its title, unlike RemoteFile's "name" key.
     */
    public RemoteLink(final JSONObject json) {
        this.title = JsonUtils.getString(json, "title");
        this.url = JsonUtils.getString(json, "url");
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
