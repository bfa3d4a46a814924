package org.ellaria.common.cli;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.json.simple.JSONObject;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;

/**
 * Base of a client that works with a remote server through a DefaultRemoteHelper.
 */
public abstract class DefaultRemoteClient extends CliClient
{
    private DefaultRemoteHelper defaultRemoteHelper;

    /**
     * Create the helper that makes this client's requests.
     */
    protected abstract DefaultRemoteHelper getNewRemoteHelper();

    /**
     * Register the credential parameters, like a token.
     */
    protected abstract void addParametersForCredentials();

    /**
     * Path added to the server address before each request, like /v2.
     */
    public abstract String getDefaultServiceExtension();

    /**
     * Information about the remote server.
     */
    public abstract ServerInfo getRemoteServerInfo() throws ClientException, RemoteRestException;

    /**
     * Adds the server and credential parameters. These may be given more than once and the
     * first wins, so an action line's own server and token win over those a run appends.
     */
    @Override
    protected void addParameters()
    {
        super.addParameters();
        // Options from this index on are the server and credential ones; the base class's options
        // keep single declarations.
        int first = parameterList.size();
        parameterList.add(new FlaggedOption("server", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 's', "server",
                "Server URL."));
        addParametersForCredentials();
        // The sublist is a view of parameterList, which the loop does not change.
        for (Object parameter : parameterList.subList(first, parameterList.size()))
        {
            // Only flagged options take multiple declarations; switches and unflagged options are
            // skipped.
            if (parameter instanceof FlaggedOption)
            {
                ((FlaggedOption) parameter).setAllowMultipleDeclarations(true);
            }
        }
    }

    /**
     * Server address without a trailing slash.
     */
    public String getServer()
    {
        return StringUtils.stripEnd(getString("server"), "/");
    }

    public void verifyRequiredServer() throws ParameterClientException
    {
        verifyRequired("server");
    }

    public void verifyRequiredToken() throws ParameterClientException
    {
        verifyRequired("token");
    }

    public DefaultRemoteHelper getRemoteHelper()
    {
        // Made once and reused, so the helper's last response and server information last for the
        // life of this client.
        if (defaultRemoteHelper == null)
        {
            defaultRemoteHelper = getNewRemoteHelper();
        }
        return defaultRemoteHelper;
    }

    public DefaultRemoteHelper getAppfireRemoteHelper()
    {
        return getRemoteHelper();
    }

    /**
     * Server parameter of a client for an action line, or an empty string.
     */
    public String lineAugmentsForServer(DefaultRemoteClient client)
    {
        return lineAugment("server", client);
    }

    /**
     * Token parameter of a client for an action line, or an empty string.
     */
    public String lineAugmentsForToken(DefaultRemoteClient client)
    {
        return lineAugment("token", client);
    }

    protected static String lineAugment(String name, DefaultRemoteClient client)
    {
        String value = client.getString(name);
        // The leading space lets the result be appended straight to a line; a blank value adds
        // nothing.
        return StringUtils.isBlank(value) ? "" : " --" + name + " " + quoteForLine(value);
    }

    /**
     * Parse JSON text, printing it when verbose.
     */
    public JSONObject getJsonWithVerboseLogging(String text) throws RemoteRestException
    {
        if (getVerbose())
        {
            // Printed before parsing, so text that is not valid JSON still shows.
            getOut().println("json: " + text);
        }
        return JsonUtils.getJson(text);
    }

    /**
     * Before a run: get the server information once, so an unreachable server stops the run
     * early and the child clients reuse it.
     */
    protected void runFromSetUp() throws ClientException, RemoteRestException
    {
        // The result is not kept here.
        getRemoteServerInfo();
    }
}
