package org.ellaria.hipchat.cli.helpers;

import java.net.URLConnection;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.hipchat.cli.HipchatClient;

/**
 * Request helper for Hipchat that sets the bearer token authorization needed for Hipchat access.
 * 
 */
public class RequestHelper extends DefaultRequestHelper {

  protected static int MAX_COUNT = 25;
  protected HipchatClient client;

  /**
   * Constructor used to set the related client and enable authorization on requests.
   * 
   * @param client the related client.
   */
  public RequestHelper(HipchatClient client) {

    super(client);
    this.client = client;
    setUseAuthorization(true);
  }

  // token authorization is used instead of basic authentication
  public void setBasicAuthentication(URLConnection connection) {

  }

  @Override
  public void setConnectionProperties(URLConnection connection, boolean useAuthorization)
      throws CliClient.ClientException, CliClient.RemoteRestException {

    // set the token for Hipchat access

    String token = client.getString("token");
    // The header is added only when a non-empty token is set and authorization is requested for
    // this connection.
    if (!token.equals("") && useAuthorization) {
      connection.setRequestProperty("Authorization", "Bearer " + token);
    }

    // The bearer header is set before the parent's connection properties are applied.
    super.setConnectionProperties(connection, useAuthorization);
  }

  protected void setErrorMessages(String errorData) {

    try {

      // attempt to parse json from the error data

      JSONObject jsonResponse = client.getJsonWithVerboseLogging(errorData);
      // Expects error data of the form {"error":{"message":...}}; any parse failure adds no error
      // and is shown only in debug mode.
      addError(JsonUtils.getString(
          JsonUtils.getJson(JsonUtils.getString(jsonResponse, "error")), "message"));
    } catch (Exception ignore) {
      if (client.getDebug()) {
        client.getOut().println("Ignoring exception: " + ignore.toString());
        ignore.printStackTrace();
      }
    }
  }

  @Override
  public void makeUrlRequest(String url) throws CliClient.ClientException, CliClient.RemoteRestException {

    // With autoWait on, a rate-limited request is retried after a 15 second pause; the loop ends
    // only on success, on any other exception, or when the attempt count exceeds MAX_COUNT.
    if (client.doAutoWait()) {

      int count = 0;
      boolean result = false;
      while (!result) {
        count++;
        try {

          super.makeUrlRequest(url);
          result = true;
        } catch (CliClient.RemoteRateLimitException exception) {

          // check to see if max limit was hit

          if (count > MAX_COUNT) {
            throw exception;
          }

          client.getOut().println("Waiting 15 seconds to retry due to rate limit being exceeded.");
          try {
            // An interrupt during the pause is swallowed and the retry proceeds at once.
            Thread.sleep(15000);
          } catch (InterruptedException e) {}
        }
      }
    } else {

      // do standard request otherwise

      try {
        super.makeUrlRequest(url);
      } catch (CliClient.RemoteRateLimitException exception) {
        // Without autoWait, the rate limit failure becomes a client error that names the parameter
        // to use.
        throw new CliClient.ClientException("You have exceeded Hipchat's rate limit for requests. "
            + "Either use the *autoWait* parameter to allow the CLI to wait automatically or wait "
            + "for a few minutes before trying your request again.");
      }
    }
  }
}
