/*
 * Retrieves chat history for a room or a user and writes it as CSV. Both front ends resolve the
 * target, call getHistoryList, and put the room name or the user columns before each entry.
 * getHistoryList may first fetch the 75 most recent entries, which gives it the date to send to
 * the API and a set of message ids already seen. It then requests more entries, filtered by date
 * range, regex and unseen id, until maxMessages is reached or the data runs out, and sorts the
 * result by date. Room requests page through results with start-index, while user requests make a
 * single request.
 */
package org.ellaria.hipchat.cli;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.hipchat.cli.objects.DateSelection;
import org.ellaria.hipchat.cli.objects.RemoteHistory;
import org.ellaria.hipchat.cli.objects.RemoteRoom;
import org.ellaria.hipchat.cli.objects.RemoteSimpleUser;
import org.ellaria.hipchat.cli.objects.RemoteUser;

public class HistoryHelper extends Helper {
    /**
     * Size of the most-recent fetch, and the max-results value used whenever the API date is
     * "recent".
     */
    public static final int RECENT_COUNT = 75;
    /**
     * Page size for paginated room requests.
     */
    public static final int PAGE_SIZE = 100;
    /**
     * Upper bound on max-results for any request. It is also the request size when a regex is
     * given, since matches may be sparse.
     */
    public static final int MAX_RESULT_SIZE = 1000;

    public HistoryHelper(HipchatClient client) {
        super(client);
    }

    protected String getRoomHistoryList(String fromDate, String toDate,
                                        boolean sortAsc, int maxMessages)
            throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        String roomName = client.getRequiredString("room");
        int outputFormat = client.getInteger("outputFormat");
        String dateFormat = client.getString("dateFormat");

        // The raw, possibly blank, dateFormat is passed to the date parsing. The default below
        // applies only to formatting the output.
        List<RemoteHistory> historyList = getHistoryList(RemoteRoom.getRequestForHistory(roomName),
                fromDate, toDate, dateFormat, sortAsc, maxMessages, client.getRegexPattern(), true);

        if (StringUtils.isBlank(dateFormat)) {
            dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        }

        StringBuilder output = new StringBuilder();

        // The header is a quoted "Room" column followed by the history columns, and is skipped
        // when appending to an existing file.
        if (!client.isExistingFileWithAppend()) {
            output.append("\"").append("Room").append("\",");
            output.append(RemoteHistory.getCsvHeader(outputFormat)).append('\n');
        }

        for (RemoteHistory currHistory : historyList) {
            CliUtils.appendDoubleQuoteStringWithComma(output, roomName);
	    	currHistory.appendCsv(output, outputFormat, dateFormat);
	    	output.append('\n');
        }

        String message = historyList.size() + " history entries in list";
        
        return client.standardFinish(message, (historyList.size() > 0), output.toString(), 
        		client.getString("encoding"), 
        		client.getJsapResult().userSpecified("append"));
    }


    protected String getUserHistoryList(String fromDate, String toDate,
                                        boolean sortAsc, int maxMessages)
            throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // The user is resolved from the parameters before any history request, because the user's
        // numeric id forms the request path.
        RemoteSimpleUser user = client.getUserHelper().getUser(client.getUserHelper().getRequiredUserFromParameters());
        int outputFormat = client.getInteger("outputFormat");
        String dateFormat = client.getString("dateFormat");

        List<RemoteHistory> historyList = getHistoryList(RemoteUser.getRequestForHistory(Long.toString(user.getId())), fromDate,
                toDate, dateFormat, sortAsc, maxMessages, client.getRegexPattern(), false);

        if (StringUtils.isBlank(dateFormat)) {
            dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        }

        StringBuilder output = new StringBuilder();

        if (!client.isExistingFileWithAppend()) {
            output.append(RemoteSimpleUser.getCsvHeader()).append(",");
            output.append(RemoteHistory.getCsvHeader(outputFormat)).append('\n');
        }

        for (RemoteHistory currHistory : historyList) {
            // Each row repeats the same user columns before the history columns.
            user.appendCsv(output);
            output.append(",");
            currHistory.appendCsv(output, outputFormat, dateFormat);
            output.append('\n');
        }

        String message = historyList.size() + " history entries in list";
        
        return client.standardFinish(message, (historyList.size() > 0), output.toString(), 
        		client.getString("encoding"), 
        		client.getJsapResult().userSpecified("append"));
    }

    /**
     * Returns up to maxMessages entries that fall within the date range, match the pattern and
     * have unique message ids, sorted by date. It may call itself to get recent entries, with
     * blank dates, no pattern and RECENT_COUNT as the limit. That limit is not greater than
     * RECENT_COUNT, so only needMostRecent can make the inner call probe again.
     */
    protected List<RemoteHistory> getHistoryList(String request, String fromDate, String toDate,
    		String dateFormat, boolean sortAsc, int maxMessages, Pattern pattern, boolean paginate) 
    				throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        List<RemoteHistory> historyList = new ArrayList<RemoteHistory>();

        DateSelection dateSelection = new DateSelection(fromDate, toDate, dateFormat,
        		(client.getDebug() ? client.getOut() : null));
        dateSelection.initialize();
        
        Set<String> idSet = new HashSet<String>();
        
        // Fetch the most recent entries first to establish the date used for further requests
        boolean done = false;
        // The recent-entry probe runs when the date selection asks for it, or when maxMessages is
        // between 76 and Integer.MAX_VALUE - 1. Integer.MAX_VALUE itself is excluded.
        if (dateSelection.needMostRecent() || ((maxMessages > RECENT_COUNT) && (maxMessages < Integer.MAX_VALUE))) {
        	historyList = getHistoryList(request, "", "", "", false, RECENT_COUNT, null, paginate);
        	if (historyList.size() > 0) {
        		// The first entry's date becomes the API date. The id set is built from the
        		// unfiltered probe, so later requests skip every probed entry, including those the
        		// filter dropped.
        		dateSelection.setApiDate(historyList.get(0).getDate());
        		idSet = getMessageIdSet(historyList);
            	historyList = getFilteredList(historyList, dateSelection, maxMessages, pattern);
        	}
        	// If fewer than 75 probe entries survive filtering, nothing more is requested; for
        	// example, 40 kept entries end retrieval. An empty probe also ends it here.
        	if (historyList.size() < RECENT_COUNT) {
        		done = true;
        	}
        }

        if (!done && (maxMessages > 0)) {
            // Without a pattern the request asks for maxMessages, and with one it asks for 1000. A
            // "recent" API date forces 75 with no paging, and paging uses 100. For example,
            // maxMessages 5000 with no pattern and no paging is capped to 1000.
            int maxResults = (pattern == null) ? maxMessages : MAX_RESULT_SIZE;
            boolean pageRequest = paginate;
            if (dateSelection.getApiDate().equals("recent")) {
            	pageRequest = false;
            	maxResults = RECENT_COUNT;
            } else if (pageRequest) {
            	maxResults = PAGE_SIZE;
            }
            if (maxResults > MAX_RESULT_SIZE) {
                maxResults = MAX_RESULT_SIZE;
            }

            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("max-results", Integer.toString(maxResults));
            parameters.put("date", dateSelection.getApiDate());

            if (paginate) {
            	parameters.put("reverse", "false");
            }

            String startDate = dateSelection.getStartCompareDate();
            String endDate = dateSelection.getEndCompareDate();
            // The count starts from the entries kept from the probe, so the remaining quota
            // accounts for them.
            int historyFound = historyList.size();
            int startIndex = 0;

            jsonRequests:
            while (historyFound < maxMessages) {
            	JSONObject json = null;
                if (pageRequest) {
                    parameters.put("start-index", Integer.toString(startIndex));
                }

                try {
                	restRequest(AbstractRestClient.RequestType.GET, AbstractRestClient.RequestContentType.JSON,
                			request, parameters, "");
                	json = client.getResponseJson();
                } catch (AbstractRemoteClient.RemoteRestException e) {
                	// A "chat did not exist" error ends retrieval quietly with whatever has been
                	// collected; any other error is passed on.
                	if (!e.toString().contains("chat did not exist")) {
                		throw e;
                	} else {
                		break jsonRequests;
                	}
                }

                List<JSONObject> jsonMessages = CliUtils.getJsonArray(json, "items");

                if (jsonMessages.size() > 0) {
                    for (JSONObject jsonHistory : jsonMessages) {
                    	RemoteHistory remoteHistory = new RemoteHistory(jsonHistory);

                        // Both date bounds are inclusive, and a null bound leaves that side open.
                        // Entries whose id is already in the set are skipped, which removes
                        // overlap with the probe and between pages.
                        if (((startDate == null) || (dateSelection.compareDateToHistoryDate(startDate, remoteHistory) <= 0)) &&
                            ((endDate == null) || (dateSelection.compareDateToHistoryDate(endDate, remoteHistory) >= 0)) &&
                            ((pattern == null) || pattern.matcher(remoteHistory.getMessage()).matches()) &&
                            !idSet.contains(remoteHistory.getMessageId())) {

                        	historyFound++;
                        	historyList.add(remoteHistory);
                        	idSet.add(remoteHistory.getMessageId());
                        }

                        // Breaking mid-page keeps the list from ever exceeding maxMessages.
                        if (historyFound >= maxMessages) {
                            break;
                        }
                    }
                } else {
                    // An empty page ends retrieval.
                    break;
                }
                // Without paging only one request is made, even if it returned fewer entries than
                // maxMessages.
                if (!pageRequest) {
                	break;
                }
                // start-index advances by the page size, for example 0, 100, 200.
                startIndex += maxResults;
            }
        }

        sortHistoryList(historyList, sortAsc);
        return historyList;
    }

    /**
     * Ascending order puts the oldest first; descending swaps the operands so the newest comes
     * first.
     */
    protected void sortHistoryList(List<RemoteHistory> historyList, boolean sortAsc) {
        if (sortAsc) {
            Collections.sort(historyList, new Comparator<RemoteHistory>() {
                public int compare(RemoteHistory o1, RemoteHistory o2) {
                    return (o1.getDate().compareTo(o2.getDate()));
                }
            });
        } else {
            Collections.sort(historyList, new Comparator<RemoteHistory>() {
                public int compare(RemoteHistory o1, RemoteHistory o2) {
                    return (o2.getDate().compareTo(o1.getDate()));
                }
            });
        }
    }

    /**
     * Keeps entries that fall within the inclusive date bounds and match the pattern, stopping
     * once maxResults entries are kept. Entries outside the range are skipped without being
     * counted.
     */
    protected List<RemoteHistory> getFilteredList(List<RemoteHistory> inList, DateSelection dateSelection,
    		int maxResults, Pattern pattern)
            throws CliClient.ClientException {
        List<RemoteHistory> outList = new ArrayList<RemoteHistory>();

        String startDate = dateSelection.getStartCompareDate();
        String endDate = dateSelection.getEndCompareDate();
        int historyFound = 0;

        for (RemoteHistory remoteHistory : inList) {
            if (((startDate != null) && (dateSelection.compareDateToHistoryDate(startDate, remoteHistory) > 0)) ||
                ((endDate != null) && (dateSelection.compareDateToHistoryDate(endDate, remoteHistory) < 0))) {
                continue;
            }
            if ((pattern == null) || pattern.matcher(remoteHistory.getMessage()).matches()) {
            	historyFound++;
                outList.add(remoteHistory);
            }

            if (historyFound >= maxResults) {
                break;
            }
        }

        return outList;
    }

    /**
     * Duplicate ids in the input collapse to one entry in the set.
     */
    protected Set<String> getMessageIdSet(List<RemoteHistory> historyList) {
        Set<String> idSet = new HashSet<String>();

        for (RemoteHistory entry : historyList) {
            idSet.add(entry.getMessageId());
        }

        return idSet;
    }
}
