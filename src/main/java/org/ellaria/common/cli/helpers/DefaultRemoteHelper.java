package org.ellaria.common.cli.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.cli.ServerInfo;
import org.json.simple.JSONObject;

/**
 * Makes REST requests to the client's server and keeps the last response.
 */
public class DefaultRemoteHelper
{
    /**
     * The names are sent as the HTTP method and are matched by CliUtils.getRequestType.
     */
    public enum RequestType
    {
        GET, POST, PUT, DELETE
    }

    public enum RequestContentType
    {
        JSON, MULTIPART_RELATED
    }

    /** Boundary of multipart/related post data, as Helper.getFilePostData writes it */
    public static final String MULTIPART_BOUNDARY = "boundary123456789";

    protected DefaultRemoteClient client;
    protected int responseCode;
    /**
     * Empty rather than null, so getResponseJson works before any request.
     */
    protected String responseData = "";
    /**
     * Cleared only when an error response arrives. After a successful request it still holds the
     * last error's messages.
     */
    protected List<String> errorMessages = new ArrayList<>();
    protected ServerInfo serverInfo;
    protected RequestContentType contentType;
    protected RequestContentType acceptType;

    public DefaultRemoteHelper(DefaultRemoteClient client)
    {
        this.client = client;
    }

    public String restRequest(RequestType type, RequestContentType contentType, String request, String parameters,
            String postData) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        return restRequest(type, contentType, request, parameters, postData, RequestContentType.JSON);
    }

    public String restRequest(RequestType type, RequestContentType contentType, String request, String parameters,
            String postData, RequestContentType acceptType) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        return restRequest(type, contentType, request, parameters, postData, acceptType, true);
    }

    /**
     * Send a request to the server plus the service extension plus the request.
     *
     * @param type             request method
     * @param contentType      type of the post data
     * @param request          path after the service extension
     * @param parameters       query string, without ?
     * @param postData         data sent with POST and PUT
     * @param acceptType       type of the response asked for, none when null
     * @param useAuthorization whether to send the credentials
     * @return response text
     * @throws CliClient.ClientException      if invalid parameter
     * @throws CliClient.RemoteRestException  if the server answers with an error or cannot be reached;
     *                                        RemoteResourceNotFoundException for 404
     */
    public String restRequest(RequestType type, RequestContentType contentType, String request, String parameters,
            String postData, RequestContentType acceptType, boolean useAuthorization)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String url = client.getServer() + client.getDefaultServiceExtension() + request
                + (StringUtils.isBlank(parameters) ? "" : "?" + parameters);
        this.contentType = contentType;
        this.acceptType = acceptType;
        // Reset first, so a request that cannot connect leaves code 0 and no data rather than the
        // previous response.
        responseCode = 0;
        responseData = "";
        if (client.getVerbose())
        {
            client.getOut().println(type + " " + url);
        }
        HttpURLConnection connection;
        try
        {
            // A URL that is not http or https gives a connection of another type, caught below as
            // a ClassCastException. A malformed URL is an IOException.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(type.name());
            // Comes after the fields are set, since it reads them, and before the output stream
            // opens, since headers cannot change once connected.
            setConnectionProperties(connection, useAuthorization);
            if (type == RequestType.POST || type == RequestType.PUT)
            {
                connection.setDoOutput(true);
                // The stream is closed before the response is read. Null post data sends an empty
                // body.
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(StringUtils.defaultString(postData).getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request and waits for the answer.
            responseCode = connection.getResponseCode();
            // For error codes the body is on the error stream, which may be null when there is no
            // body.
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            responseData = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        catch (IOException | ClassCastException | IllegalArgumentException exception)
        {
            throw new CliClient.RemoteRestException("Unable to connect to " + url + ". " + client.exceptionMessage(exception));
        }
        if (client.getVerbose())
        {
            client.getOut().println("response code: " + responseCode + ", data: " + responseData);
        }
        if (responseCode >= 400)
        {
            errorMessages.clear();
            setErrorMessages(responseData);
            // When the body gives no message, the status and URL make the message.
            String message = errorMessages.isEmpty() ? "Request failed with status " + responseCode + ": " + url
                    : StringUtils.join(errorMessages, "\n");
            // A 404 has its own exception so that callers can tell a missing resource from other
            // failures.
            if (responseCode == 404)
            {
                throw new CliClient.RemoteResourceNotFoundException(message);
            }
            throw new CliClient.RemoteRestException(message);
        }
        return responseData;
    }

    /**
     * Set the request's Content-Type and Accept headers.
     */
    public void setConnectionProperties(URLConnection connection, boolean useAuthorization)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        connection.setRequestProperty("Content-Type", contentType == RequestContentType.MULTIPART_RELATED
                ? "multipart/related; boundary=" + MULTIPART_BOUNDARY : "application/json; charset=UTF-8");
        // Any non-null acceptType asks for application/json.
        if (acceptType != null)
        {
            connection.setRequestProperty("Accept", "application/json");
        }
    }

    /**
     * Collect the error messages of an error response; here the whole response text.
     */
    protected void setErrorMessages(String data)
    {
        // A blank body adds nothing, which leads to the status message.
        if (StringUtils.isNotBlank(data))
        {
            errorMessages.add(data);
        }
    }

    public List<String> getErrorMessages()
    {
        // This is the live list, which later error responses change.
        return errorMessages;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    /**
     * The last response as an object; an empty object when it is empty or not an object.
     */
    public JSONObject getResponseJson()
    {
        // An array response also gives an empty object.
        JSONObject json = JsonUtils.getJsonOrNull(responseData);
        return json == null ? new JSONObject() : json;
    }

    /**
     * Make a request and give its response text after the client's find and replace.
     */
    public String renderRequest(RequestType type, String request, String parameters, String postData)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        restRequest(type, RequestContentType.JSON, request, parameters, postData);
        // Find and replace works on the raw response text.
        return client.standardFinishNew("", client.findReplace(responseData));
    }

    public void setServerInfo(ServerInfo serverInfo)
    {
        this.serverInfo = serverInfo;
    }

    /**
     * Labelled lines of the server information; the client's when none was set here, as in a
     * client that a run started, which reuses its parent's.
     */
    public String getServerInfoWithFormat() throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Fetched once and kept for later calls.
        if (serverInfo == null)
        {
            serverInfo = client.getRemoteServerInfo();
        }
        StringBuilder builder = new StringBuilder();
        PrettyUtils.appendLine(builder, "Product", serverInfo.getProduct());
        PrettyUtils.appendLine(builder, "Base URL", serverInfo.getBaseUrl());
        PrettyUtils.appendLine(builder, "Response time (ms)", serverInfo.getResponseTime());
        // Prints true or false.
        PrettyUtils.appendLine(builder, "Connector available", serverInfo.getConnectorAvailable());
        PrettyUtils.appendLine(builder, "License", serverInfo.getLicenseMessage());
        return client.standardFinishNew("Server information", builder.toString());
    }
}
