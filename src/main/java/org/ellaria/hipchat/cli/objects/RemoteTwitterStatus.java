package org.ellaria.hipchat.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;

/**
 * Twitter status of a message link built from its JSON representation.
 */
public class RemoteTwitterStatus {

    protected RemoteTwitterUser twitterUser;    //user: author of the status

    public RemoteTwitterStatus(final JSONObject json) throws CliClient.RemoteRestException {
        // The "user" value is read as text and parsed again as JSON; the declared
        // RemoteRestException comes from that lookup and parse.
        this.twitterUser = new RemoteTwitterUser(JsonUtils.getJson(JsonUtils.getString(json, "user")));
    }

    public RemoteTwitterUser getTwitterUser() {
        return twitterUser;
    }
}
