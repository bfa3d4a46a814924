/*
 * Makes requests carry a bearer token instead of basic authentication, and pulls the nested error
 * message out of failed response bodies.
 */
package org.ellaria.hipchat.cli.helpers;

import java.net.URLConnection;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

public class RemoteHelper
	extends DefaultRemoteHelper {

	public RemoteHelper(DefaultRemoteClient newClient) {
		super(newClient);
	}
	
	/**
	 * Overridden with an empty body, so this helper adds no basic credentials.
	 */
	public void setBasicAuthentication(URLConnection connection) { }

	@Override
	public void setConnectionProperties(
			URLConnection connection,
			boolean useAuthorization)
		throws 
			CliClient.ClientException,
			CliClient.RemoteRestException {
		String token = client.getString("token");
		// An empty token, or a call made without authorization, leaves the header unset.
		if (!token.equals("") && useAuthorization) {
			connection.setRequestProperty("Authorization", "Bearer " + token);
		}
		super.setConnectionProperties(connection, useAuthorization);
	}

	protected void setErrorMessages(String data) {
		try {
			// Reads the message from the object under the body's error field; any failure is
			// swallowed and only printed in debug mode, so no message is added.
			JSONObject json = client.getJsonWithVerboseLogging(data);
			getErrorMessages().add(
					JsonUtils.getString(
							JsonUtils.getJson(JsonUtils.getString(json, "error")),
							"message"));
		}
		catch (Exception e) {
			if (client.getDebug()) {
				client.getOut().println("Ignoring exception: " + e.toString());
				e.printStackTrace();
			}
		}
	}
}
