package org.ellaria.hipchat.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.hipchat.cli.HipchatClient;
import org.ellaria.hipchat.cli.objects.RemoteEmoticon;

/**
 * Contains most functions used for processing Emoticons.
 *
 * @see          org.ellaria.hipchat.cli.HipchatClient
 * @see          org.ellaria.hipchat.cli.objects.RemoteEmoticon
 * @see          org.ellaria.hipchat.cli.HipchatCommon
 */
public class EmoticonHelper extends Helper
{
    /**
     * Create helper to assist with emoticon processing.
     *
     * @param client    client to get information from
     */
    public EmoticonHelper(HipchatClient client)
    {
        super(client);
    }

    /**
     * Get results for printEmoticonList which returns a list of emoticon details
     *
     * @param typeString optional name of a RemoteEmoticon.TYPE value
     *                   indicating type of emoticons to search for
     * @param limit     the maximum number of emoticons to return
     * @return results in formattedResults object
     * @throws ClientException      if invalid parameter
     * @throws RemoteRestException  if error on remote side
     */
    public String getEmoticonList(String typeString, int limit) throws ClientException, RemoteRestException
    {
        List<RemoteEmoticon> emoticonList;
        RemoteEmoticon.TYPE type;

        if (StringUtils.isBlank(typeString))
        {
            type = RemoteEmoticon.TYPE.ALL;
        }
        else
        {
            // toType returns null for an unknown name, which is reported with the list of valid
            // types.
            type = RemoteEmoticon.TYPE.toType(typeString);
            if (type == null)
                throw new ParameterClientException("Invalid type. Valid types are " + RemoteEmoticon.TYPE.getListOfValues() + ".");
        }

        Pattern namePattern = client.getRegexPattern();

        if (type.equals(RemoteEmoticon.TYPE.ALL))
        {
            emoticonList = getEmoticonList(RemoteEmoticon.TYPE.GLOBAL, limit, namePattern);
            // GROUP gets only the limit left after GLOBAL; a limit of 100 with 40 global matches
            // leaves 60. The combined list is not sorted again, so global entries come before
            // group entries.
            emoticonList.addAll(getEmoticonList(RemoteEmoticon.TYPE.GROUP, limit - emoticonList.size(), namePattern));
        }
        else if (type.equals(RemoteEmoticon.TYPE.GLOBAL))
        {
            emoticonList = getEmoticonList(RemoteEmoticon.TYPE.GLOBAL, limit, namePattern);
        }
        else
        {
            emoticonList = getEmoticonList(RemoteEmoticon.TYPE.GROUP, limit, namePattern);
        }

        int outputFormat = client.getInteger("outputFormat");
        StringBuilder data = new StringBuilder();

        // Add header
        if (! client.isExistingFileWithAppend())
        {
            data.append(RemoteEmoticon.getCsvHeader(outputFormat)).append('\n');
        }

        for (RemoteEmoticon emoticon : emoticonList)
        {
            // Output formats above 1 make one extra request per emoticon to fetch its details.
            if (outputFormat > 1)
            {
                // Add additional detailed information
                emoticon.setDetails(getRemoteEmoticon(Long.toString(emoticon.getId())));
            }
            emoticon.appendCsv(data, outputFormat);
            data.append('\n');
        }

        String summary = emoticonList.size() + " emoticons in list";

        return client.standardFinishNew(summary, emoticonList.size() > 0, data);
    }

    /**
     * Get the list of emoticons.
     *
     * @param type     type of emoticons to search for
     * @param limit    the maximum number of emoticons to return
     * @param pattern  regular expression pattern emoticon names must match
     * @return list of emoticons that match the pattern
     * @throws ClientException      if invalid parameter
     * @throws RemoteRestException  if error on remote side
     */
    public List<RemoteEmoticon> getEmoticonList(RemoteEmoticon.TYPE type, int limit, Pattern pattern) throws ClientException, RemoteRestException
    {
        List<RemoteEmoticon> emoticonList = new ArrayList<RemoteEmoticon>();

        // A limit of zero or less makes no request and returns an empty list.
        if (limit > 0)
        {
            int increment = 250;
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("type", type.toString());
            parameters.put("max-results", Integer.toString(increment));
            boolean done = false;
            int count = 0;
            int startAt = 0;

            while (! done)
            {
                parameters.put("start-index", Integer.toString(startAt));

                this.restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON, RemoteEmoticon.getRequestBase(), parameters, "");
                List<JSONObject> itemsList = JsonUtils.getJsonArray(JsonUtils.getString(client.getRemoteHelper().getResponseJson(), "items"));

                if (itemsList.size() > 0)
                {
                    for (JSONObject emoticonJson : itemsList)
                    {
                        RemoteEmoticon emoticon = new RemoteEmoticon(emoticonJson);

                        // Filtering happens on the client, so every page is fetched until the
                        // limit is reached or a page comes back empty.
                        if (pattern == null || pattern.matcher(emoticon.getName()).matches())
                        {
                            count++;
                            emoticonList.add(emoticon);
                        }

                        if (count >= limit)
                        {
                            done = true;
                            break;
                        }
                    }

                    // Paging advances by the page size regardless of how many items matched; the
                    // loop ends on the first empty page.
                    startAt += increment;
                }
                else
                {
                    // No more results
                    done = true;
                }
            }
        }

        // Sorting by name happens after the limit is applied, so the result is the first matches
        // in server order, then sorted.
        Collections.sort(emoticonList, new Comparator<RemoteEmoticon>()
        {
            @Override
            public int compare(RemoteEmoticon emoticon1, RemoteEmoticon emoticon2)
            {
                return emoticon1.getName().compareTo(emoticon2.getName());
            }
        }
        );

        return emoticonList;
    }

    /**
     * Get results for getEmoticon which gets the details for a single emoticon
     *
     * @return results in formattedResults object
     * @throws ClientException      if invalid parameter
     * @throws RemoteRestException  if error on remote side
     */
    public String getEmoticon() throws ClientException, RemoteRestException
    {
        // The name is placed into the request path as given; getRequest decides any encoding.
        RemoteEmoticon emoticon = new RemoteEmoticon(getRemoteEmoticon(this.client.getRequiredString("name")));

        String summary = "Information for emoticon: " + emoticon.getName();

        return client.standardFinishNew(summary, emoticon.getFormattedOutput());
    }

    /**
     * Get a RemoteObject details for a specific Emoticon name
     *
     * @param emoticonName name of emoticon
     * @return details for an corresponding to Emoticon Name
     * @throws ClientException      if invalid parameter
     * @throws RemoteRestException  if error on remote side
     */
    public JSONObject getRemoteEmoticon(String emoticonName) throws ClientException, RemoteRestException
    {
        this.restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON, RemoteEmoticon.getRequest(emoticonName), "", "");

        if(this.client.getVerbose())
        {
            this.client.getOut().println("json: " + this.client.getRemoteHelper().getResponseJson());
        }

        return this.client.getRemoteHelper().getResponseJson();
    }

}
