package org.ellaria.hipchat.cli.helpers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.FileUtilities;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.hipchat.cli.HipchatClient;

/**
 * Base class for all Helper classes
 *
 * @see org.ellaria.hipchat.cli.HipchatClient
 * @see org.ellaria.hipchat.cli.helpers.RoomHelper
 * @see org.ellaria.hipchat.cli.helpers.UserHelper
 * @see org.ellaria.hipchat.cli.helpers.EmoticonHelper
 */
public class Helper
{
    /** Instance of HipchatClient to be used by helpers */
    protected HipchatClient client;

    /** Maximum number of retries when waiting on the rate limit */
    protected static int MAX_COUNT = 25;

    /**
     * Constructor which allows Helper to talk to client.
     *
     * @param client instance of client for helpers to use
     */
    Helper(HipchatClient client)
    {
        this.client = client;
    }

    /**
     * Gets the HipchatClient being used by this Helper instance
     *
     * @return HipchatClient being used by this Helper instance
     */
    public HipchatClient getClient()
    {
        return client;
    }

    /**
     * Submit a REST request to the remote site.
     *
     * @param type     type of request (GET, POST, DELETE, PUT)
     * @param acceptType content type of the request
     * @param request  part of URL after base specific to this REST request
     * @param parameters   parameters to be added to URL
     * @param postData data to send with request (ignored unless type POST or PUT)
     * @throws ClientException      if invalid parameter
     * @throws RemoteRestException  if error on remote side
     */
    public void restRequest(DefaultRemoteHelper.RequestType type, DefaultRemoteHelper.RequestContentType acceptType,  String request, String parameters, String postData) throws ClientException, RemoteRestException
    {
        if (client.getDebug())
        {
            client.getOut().println("request: " + request);
        }

        if (client.getJsapResult().userSpecified("autoWait"))
        {
            int count = 0;
            boolean succeeded = false;
            boolean rateLimit;

            // The count is checked before the retry decision, so up to 26 attempts are made, about
            // 6 minutes of 15 second waits.
            while (! succeeded)
            {
                count++;

                try
                {
                    client.getRemoteHelper().restRequest(type, acceptType, request, parameters, postData, DefaultRemoteHelper.RequestContentType.JSON);
                    succeeded = true;
                }
                catch (RemoteRestException ree)
                {
                    if (count > MAX_COUNT)
                    {
                        throw ree;
                    }

                    rateLimit = client.getRemoteHelper().getResponseCode() == 429;

                    // Besides HTTP 429, a single error message mentioning the rate limit is also
                    // treated as retryable; any other error is thrown at once.
                    if (rateLimit || (client.getRemoteHelper().getErrorMessages().size() == 1 && client.getRemoteHelper().getErrorMessages().get(0).contains("exceeded the rate limit")))
                    {
                        client.getOut().println("Waiting 15 seconds to retry due to: " + (rateLimit ? "Exceeded the rate limit." : ree.getMessage()));

                        try
                        {
                            Thread.sleep(15000);
                        }
                        catch (InterruptedException ie)
                        {
                            // Ignored
                        }
                    }
                    else
                    {
                        throw ree;
                    }
                }
            }
        }
        else
        {
            try
            {
                client.getRemoteHelper().restRequest(type, acceptType, request, parameters, postData);
            }
            catch (RemoteRestException ree)
            {
                boolean rateLimit = client.getRemoteHelper().getResponseCode() == 429;

                if (rateLimit)
                {
                    // A 429 without autoWait becomes a ClientException telling the user how to
                    // proceed, instead of the raw remote error.
                    throw new ClientException("You have exceeded HipChat's rate limit for requests. Either use the *autoWait* parameter to allow the CLI to wait automatically or wait for a few minutes before trying your request again.");
                }

                throw ree;
            }
        }
    }

    /**
     * Submit a REST request to the remote site.
     *
     * @param type     type of request (GET, POST, DELETE, PUT)
     * @param acceptType content type of the request
     * @param request  part of URL after base specific to this REST request
     * @param parameters   map of parameters that may make up part or all of parameter string
     * @param postData data to send with request (ignored unless type POST or PUT)
     * @throws ClientException      if invalid parameter
     * @throws RemoteRestException  if error on remote side
     */
    public void restRequest(DefaultRemoteHelper.RequestType type, DefaultRemoteHelper.RequestContentType acceptType, String request, Map<String, String> parameters, String postData) throws ClientException, RemoteRestException
    {
        // A null map means no query parameters, sent as an empty string.
        this.restRequest(type, acceptType, request, parameters == null ? "" : CliUtils.generateParameterString(parameters, false), postData);
    }

    /**
     * Generate a UTF-8 encoded string for space separated name.
     *
     * @param name     to encode
     * @return UTF-8 encoded version of name where spaces are %20s (plus signs normally)
     */
    public static String getEncodedName(String name)
    {
        String encodedName;

        try
        {
            // URLEncoder uses form encoding, which turns spaces into plus signs; in a URL path
            // they must be %20, so "my room" becomes "my%20room".
            encodedName = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        }
        catch(UnsupportedEncodingException uee)
        {
            // Use name unencoded
            encodedName = name;
        }

        return encodedName;
    }

    /**
     * Generate multipart post data for a message with a file attachment.
     *
     * @param message   message to include
     * @param file      file for attachment
     * @param fileName  name for attachment or blank to use the file's name
     * @param contentType or blank to attempt to determine based on filename
     * @return post data string
     * @throws ClientException  if error reading data or generating post
     */
    protected String getFilePostData(String message, File file, String fileName, String contentType) throws ClientException
    {
        StringBuilder builder = new StringBuilder();
        // The whole file is read into memory and base64 encoded, so the post grows to about four
        // thirds of the file size.
        String content = new Base64().encodeToString(FileUtilities.getFileAsBytes(file));

        if (StringUtils.isBlank(fileName))
        {
            fileName = file.getName();
        }

        if (StringUtils.isBlank(contentType))
        {
            contentType = FileUtilities.getMimeTypeForFile(file);

            if (StringUtils.isBlank(contentType))
            {
                contentType = "text/plain";
            }
        }

        JSONObject json = new JSONObject();
        // This fixed string, dashes included, separates the parts; the content type sent with the
        // request has to name the matching boundary.
        String boundary = "--boundary123456789";

        json.put("message", message);

        // Start JSON part
        builder.append(boundary);
        builder.append('\n').append("Content-Type: ").append("application/json; charset=UTF-8");
        builder.append('\n').append("Content-Disposition: ").append("attachment; name=\"metadata\"");
        builder.append('\n');
        builder.append('\n').append(json.toString());

        // Start file part
        builder.append('\n').append(boundary);
        builder.append('\n').append("Content-Type: ").append(contentType);
        // The file name is inserted without escaping, so a name containing a double quote breaks
        // this header.
        builder.append('\n').append("Content-Disposition: ").append("attachment; name=\"file\"; filename=\"").append(fileName).append("\"");
        builder.append('\n').append("Content-Transfer-Encoding: base64");
        builder.append('\n');

        // File content
        builder.append('\n').append(content);

        // End file and the entire multipart message
        builder.append('\n').append(boundary).append("--");

        return builder.toString();
    }
}
