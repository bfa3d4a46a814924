package org.ellaria.hipchat.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * Client or application of a user's presence built from its JSON representation.
 */
public class RemoteClient {

    protected String type;      //type: The type of client
    protected String version;   //version: The client version

    public RemoteClient(final JSONObject json) {
        this.type = JsonUtils.getString(json, "type");
        this.version = JsonUtils.getString(json, "version");
    }

    /**
     * Writes into the caller's builder, one labelled line for the client type and one for its
     * version.
     */
    public void appendFormattedOutput(final StringBuilder builder) {
        PrettyUtils.appendLine(builder, "Client type", type);
        PrettyUtils.appendLine(builder, "Client version", version);
    }
}
