/*
 * Lists and looks up chat emoticons through the client held by the base helper, and turns the
 * results into CSV or formatted text for the command line. The list entry point checks the
 * requested type and collects global and/or group emoticons through the paged fetch method. For
 * higher output formats it makes one more request per emoticon for its details, then passes the
 * text to the client's standardFinish. Each REST call goes through restRequest, and its result is
 * read from client.getResponseJson() straight after the request.
 */
package org.ellaria.hipchat.cli;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.hipchat.cli.objects.RemoteEmoticon;

public class EmoticonHelper extends Helper {

    public EmoticonHelper(HipchatClient client) {
        super(client);
    }

    public String getEmoticonList(String emoticonType, int maxResults)
            throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

        // ALL is the default when no type is given. A non-blank value that toType does not
        // recognise is rejected, and the error lists the valid values.
        RemoteEmoticon.TYPE type = RemoteEmoticon.TYPE.ALL;
        if (StringUtils.isNotBlank(emoticonType)) {
            type = RemoteEmoticon.TYPE.toType(emoticonType);
            if (type == null) {
                throw new CliClient.ParameterClientException("Invalid type. Valid types are " +
                        RemoteEmoticon.TYPE.getListOfValues() + ".");
            }
        }

        Pattern pattern = client.getRegexPattern();

        List<RemoteEmoticon> emoticonList;
        // For ALL, global emoticons are fetched first and group ones only fill the remaining
        // quota. For example, maxResults 10 with 7 global matches asks for 3 group items; if the
        // global fetch already reached the limit, the group call gets 0 and returns an empty list
        // without a request. The result is two separately name-sorted blocks rather than one
        // sorted list.
        if (type.equals(RemoteEmoticon.TYPE.ALL)) {
            emoticonList = getEmoticonList(RemoteEmoticon.TYPE.GLOBAL, maxResults, pattern);
            List<RemoteEmoticon> additions = getEmoticonList(RemoteEmoticon.TYPE.GROUP,
                    (maxResults - emoticonList.size()), pattern);
            emoticonList.addAll(additions);
        } else if (type.equals(RemoteEmoticon.TYPE.GLOBAL)) {
            emoticonList = getEmoticonList(RemoteEmoticon.TYPE.GLOBAL, maxResults, pattern);
        } else {
            emoticonList = getEmoticonList(RemoteEmoticon.TYPE.GROUP, maxResults, pattern);
        }
        int outputFormat = client.getInteger("outputFormat");

        StringBuilder output = new StringBuilder();

        // The header is skipped when appending to an existing file, so it is not repeated in the
        // middle of the data.
        if (!client.isExistingFileWithAppend()) {
            output.append(RemoteEmoticon.getCsvHeader(outputFormat)).append('\n');
        }

        for (RemoteEmoticon currEmoticon : emoticonList) {
            // Higher output formats need the full details of each emoticon
            if (outputFormat > 1) {
                // This costs one extra request per listed emoticon, on top of the list pages.
                JSONObject details = getRemoteEmoticon(Long.toString(currEmoticon.getId()));
                currEmoticon.setDetails(details);
            }
            currEmoticon.appendCsv(output, outputFormat);
            output.append('\n');
        }

        String message = emoticonList.size() + " emoticons in list";
        
        // The second argument is true only when at least one emoticon was found.
        return client.standardFinish(message, (emoticonList.size() > 0), output.toString(), 
        		client.getString("encoding"), 
        		client.getJsapResult().userSpecified("append"));
    }

    /**
     * Collects up to itemsToFind emoticons of one type, counting only those whose name matches the
     * pattern. It stops when the count is reached or a page comes back empty, and returns the list
     * sorted by name. A count of zero or less returns an empty list without any request.
     */
    public List<RemoteEmoticon> getEmoticonList(RemoteEmoticon.TYPE type, int itemsToFind, Pattern pattern)
            throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        List<RemoteEmoticon> emoticonList = new ArrayList<RemoteEmoticon>();

        if (itemsToFind > 0) {
            // The page size is fixed, and start-index advances by it on each loop: 0, 250, 500 and
            // so on.
            int maxResults = 250;

            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("type", type.toString());
            parameters.put("max-results", Integer.toString(maxResults));
            int itemCount = 0;
            int startIndex = 0;

            while (itemCount < itemsToFind) {
                parameters.put("start-index", Integer.toString(startIndex));

                restRequest(AbstractRestClient.RequestType.GET, AbstractRestClient.RequestContentType.JSON,
                        RemoteEmoticon.getRequestBase(), parameters, "" );

                List<JSONObject> emoticons = CliUtils.getJsonArray(CliUtils.getString(
                        client.getResponseJson(), "items"));

                if (emoticons.size() > 0) {
                    for (JSONObject currJson : emoticons) {
                        RemoteEmoticon currEmoticon = new RemoteEmoticon(currJson);

                        // A null pattern accepts every emoticon. matches() requires the whole name
                        // to match, not just a substring.
                        if ((pattern == null) || pattern.matcher(currEmoticon.getName()).matches()) {
                            itemCount++;
                            emoticonList.add(currEmoticon);
                        }

                        // Breaking mid-page keeps the list from ever exceeding itemsToFind.
                        if (itemCount >= itemsToFind) {
                            break;
                        }
                    }
                } else {
                    // An empty page ends paging; this is the only exit when the server runs out
                    // before the count is reached.
                    break;
                }
                startIndex += maxResults;
            }
        }

        // The order comes from String.compareTo, so it is case-sensitive and uppercase names sort
        // before lowercase ones.
        Collections.sort(emoticonList, new Comparator<RemoteEmoticon>() {
            public int compare(RemoteEmoticon o1, RemoteEmoticon o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        return emoticonList;
    }

    public String getEmoticon() throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // The required name parameter is used directly as the lookup key for a single emoticon.
        JSONObject json = getRemoteEmoticon(client.getRequiredString("name"));

        RemoteEmoticon remoteEmoticon = new RemoteEmoticon(json);

        String message = "Information for emoticon: " + remoteEmoticon.getName();
        return client.standardFinish(message, remoteEmoticon.getFormattedOutput(),
        		client.getString("encoding"), 
        		client.getJsapResult().userSpecified("append"));	
    }

    /**
     * The lookup key may be a name or, as the list method passes, a numeric id turned into a
     * string. In verbose mode the raw JSON response is also printed.
     */
    public JSONObject getRemoteEmoticon (String emoticon)
            throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        restRequest(AbstractRestClient.RequestType.GET, AbstractRestClient.RequestContentType.JSON,
                RemoteEmoticon.getRequest(emoticon), "", "");

        if (client.getVerbose()) {
        	client.getOut().println("json: " + client.getResponseJson());
        }

        return client.getResponseJson();
    }

}
