package org.ellaria.hipchat.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.hipchat.cli.objects.DateSelection;
import org.ellaria.hipchat.cli.HipchatClient;
import org.ellaria.hipchat.cli.objects.RemoteHistory;
import org.ellaria.hipchat.cli.objects.RemoteRoom;
import org.ellaria.hipchat.cli.objects.RemoteSimpleUser;
import org.ellaria.hipchat.cli.objects.RemoteUser;

public class HistoryHelper extends Helper {

	public final static int RECENT_COUNT = 75;
	public final static int PAGE_SIZE = 100;
	public final static int MAX_RESULT_SIZE = 1000;
	
	
	public HistoryHelper(HipchatClient newClient) {
		super(newClient);
	}

	public String getRoomHistoryList(
			String startDate,
			String endDate,
			boolean accending,
			int limit)
		throws
			CliClient.ClientException,
			CliClient.RemoteRestException {
		String room = client.getRequiredString("room");
		int outputFormat = client.getInteger("outputFormat");
		List<RemoteHistory> list = getHistoryList(
				RemoteRoom.getRequestForHistory(room),
				startDate,
				endDate,
				client.getDateFormatHelper(),
				accending,
				limit,
				client.getRegexPattern(),
				true);
		StringBuilder sb = new StringBuilder();
		// When appending to an existing file the header is left out so it appears only once.
		if (!client.isExistingFileWithAppend()) {
			sb.append("\"Room\",");
			sb.append(RemoteHistory.getCsvHeader(outputFormat));
			sb.append('\n');
		}

		// Each row repeats the room name so appended output from several rooms stays
		// distinguishable.
		for (RemoteHistory item : list) {
			CliUtils.appendDoubleQuoteStringWithComma(sb, room);
			item.appendCsv(sb, outputFormat, client.getDateFormatHelper());
			sb.append('\n');
		}
		
		String outputMessage = list.size() + " history entries in list";
		return client.standardFinishNew(
				outputMessage,
				list.size() > 0,
				sb);
	}

	public String getUserHistoryList(
			String startDate,
			String endDate,
			boolean accending,
			int limit)
		throws
			CliClient.ClientException,
			CliClient.RemoteRestException {
		// History is requested by numeric user id, whatever form of user the parameters gave.
		RemoteSimpleUser user = client.getUserHelper().getUser(client.getUserHelper().getRequiredUserFromParameters());
		int outputFormat = client.getInteger("outputFormat");
		List<RemoteHistory> list = getHistoryList(
				RemoteUser.getRequestForHistory(Long.toString(user.getId())),
				startDate,
				endDate,
				client.getDateFormatHelper(),
				accending,
				limit,
				client.getRegexPattern(),
				false);
		StringBuilder sb = new StringBuilder();
		if (!client.isExistingFileWithAppend()) {
			sb.append(RemoteSimpleUser.getCsvHeader());
			sb.append(",");
			sb.append(RemoteHistory.getCsvHeader(outputFormat));
			sb.append('\n');
		}

		for (RemoteHistory item : list) {
			user.appendCsv(sb);
			sb.append(",");
			item.appendCsv(sb, outputFormat, client.getDateFormatHelper());
			sb.append('\n');
		}
		
		String outputMessage = list.size() + " history entries in list";
		return client.standardFinishNew(
				outputMessage,
				list.size() > 0,
				sb);
	}

	/**
	 * Recursive call with empty dates, no regex and RECENT_COUNT always takes the recent branch
	 * once and returns, because that limit is not above RECENT_COUNT.
	 */
	protected List<RemoteHistory> getHistoryList(
			String apiUrl,
			String startDate,
			String endDate,
			DateFormatHelper formatHelper,
			boolean accending,
			int limit,
			Pattern pattern,
			boolean isRoomList)
		throws
			CliClient.ClientException,
			CliClient.RemoteRestException {
		List<RemoteHistory> list = new ArrayList<>();
		// Debug output is passed only when debugging; otherwise null keeps the date selection
		// silent.
		DateSelection dates = new DateSelection(startDate, endDate, formatHelper.getDateFormat1().toPattern(), client.getDebug() ? client.getOut() : null);
		dates.initialize();
		Set<String> messageIdSet = new HashSet<>();
		boolean complete = false;
		// Start from the most recent entries when no dates are set or the limit is larger than RECENT_COUNT
		if (dates.needMostRecent() || (limit > RECENT_COUNT && limit < Integer.MAX_VALUE)) {
			// Get most recent entries (stored on server) so we do not need to loop the entire dataset if we find the limit
			list = getHistoryList(
					apiUrl,
					"",
					"",
					formatHelper,
					false,
					RECENT_COUNT,
					null,
					isRoomList);
			// The first recent entry supplies the API date used by the follow-up query, and its
			// message ids are recorded so the paged pass skips duplicates.
			if (list.size() > 0) {
				// Generally if expected dates are within RECENT_COUNT, we don't need to loop through the entire dataset.
				// However, if the limit is greater than the expected total number, and the start date is set,
				// we should still loop through and get everything.
				dates.setApiDate(list.get(0).getDate());
				messageIdSet = getMessageIdSet(list);
				list = getFilteredList(list, dates, limit, pattern);
			}
			// Fewer than RECENT_COUNT matches means the recent window held everything wanted; a
			// full count means more may exist beyond it.
			if (list.size() < RECENT_COUNT) {
				complete = true;
			}
		}
		// If we don't have a complete data set, get all data for this date and filter the list
		if (!complete && limit > 0) {
			// Without a regex the page size can match the limit, but with one many entries are
			// dropped, so up to MAX_RESULT_SIZE are fetched per request to reach the limit in
			// fewer calls.
			int maxResults = pattern == null ? limit : MAX_RESULT_SIZE;
			boolean checkPaging = isRoomList;
			// A "recent" date returns at most RECENT_COUNT entries in one response, so paging is
			// switched off and the page size fixed at that count.
			if (dates.getApiDate().equals(DateSelection.RECENT)) {
				checkPaging = false;
				maxResults = RECENT_COUNT;
			}
			else if (checkPaging) {
				maxResults = PAGE_SIZE;
			}
			// The cap still applies when the limit itself is large, e.g. a limit of 5000 with no
			// regex requests only 1000 entries per call.
			if (maxResults > MAX_RESULT_SIZE) {
				maxResults = MAX_RESULT_SIZE;
			}
			Map<String, String> parameters = new HashMap<>();
			parameters.put("max-results", Integer.toString(maxResults));
			parameters.put("date", dates.getApiDate());
			if (isRoomList) {
				parameters.put("reverse", "false");
			}
			String startCompareDate = dates.getStartCompareDate();
			String endCompareDate = dates.getEndCompareDate();
			int startIndex = 0;
			int currentCount = list.size();
			// currentCount starts from the entries already kept from the recent call, so those
			// count toward the limit and are not fetched twice.
			while (currentCount < limit) {
				if (checkPaging) {
					parameters.put("start-index", Integer.toString(startIndex));
				}
				try {
					restRequest(
							DefaultRemoteHelper.RequestType.GET,
							DefaultRemoteHelper.RequestContentType.JSON,
							apiUrl,
							parameters,
							"");
				}
				catch (CliClient.RemoteRestException e) {
					// A room or user with no chat yet is reported as an error, and it is treated
					// as an empty history rather than a failure.
					boolean noHistory = e.toString().contains("chat did not exist");
					if (noHistory) {
						break;
					}
					else {
						throw e;
					}
				}
				List<JSONObject> items = JsonUtils.getJsonArray(client.getRemoteHelper().getResponseJson(), "items");
				if (items.size() > 0) {
					for (JSONObject jsonObject : items) {
						RemoteHistory history = new RemoteHistory(jsonObject);
						// Because we may be doing paging, we need to check both dates
						if ((startCompareDate != null && compareDateToHistoryDate(startCompareDate, history, dates) > 0) ||
								(endCompareDate != null && compareDateToHistoryDate(endCompareDate, history, dates) < 0)) {
	// Date is not within the range, but we don't want to break out of the processing loop because the dates can be out of order
						}
	// Make sure the message matches any regex
						else if (pattern != null && !(pattern.matcher(history.getMessage()).matches())) {
						}
	// Make sure that we have NOT already included this message
						else if (messageIdSet.contains(history.getMessageId())) {
						}
						else {
							++currentCount;
							list.add(history);
							messageIdSet.add(history.getMessageId());
						}
						if (currentCount >= limit) {
							break;
						}
					}
				}
	// If no entries, assume complete and exit loop
				if (items.size() <= 0) {
					break;
				}
	// If we are not paging, we must have gotten everything, so break out of loop
				if (!checkPaging) {
					break;
				}
				// Advancing by maxResults keeps pages contiguous, e.g. with PAGE_SIZE 100 the
				// indexes are 0, 100, 200.
				startIndex += maxResults;
			}
		}
		// Entries gathered from the recent call and from the paged calls are not in one order
		// until this sort.
		sortHistoryList(list, accending);
		return list;
	}
	
	protected void sortHistoryList(List<RemoteHistory> list, boolean accending) {
		if (accending) {
			Collections.sort(
					list,
					new Comparator<RemoteHistory>() {
						@Override
						public int compare(RemoteHistory a, RemoteHistory b) {
							return a.getDate().compareTo(b.getDate());
						}
					});
		}
		else {
			Collections.sort(
					list,
					new Comparator<RemoteHistory>() {
						@Override
						public int compare(RemoteHistory a, RemoteHistory b) {
							return b.getDate().compareTo(a.getDate());
						}
					});
		}
	}

	protected List<RemoteHistory> getFilteredList(
			List<RemoteHistory> sourceList,
			DateSelection dates,
			int limit,
			Pattern pattern)
		throws
			CliClient.ClientException {
		List<RemoteHistory> list = new ArrayList<>();
		String startCompareDate = dates.getStartCompareDate();
		String endCompareDate = dates.getEndCompareDate();
		int currentCount = 0;
		for (RemoteHistory history : sourceList) {
// Skip entries outside the date range
			if ((startCompareDate != null && compareDateToHistoryDate(startCompareDate, history, dates) > 0) ||
				(endCompareDate != null && compareDateToHistoryDate(endCompareDate, history, dates) < 0)) {
				continue;
			}
			// Make sure the message matches any regex
			else if (pattern != null && !(pattern.matcher(history.getMessage()).matches())) {
			}
			else {
				++currentCount;
				list.add(history);
			}
			// The limit is checked after every entry, including skipped ones, so a limit of 0
			// stops after the first entry is examined.
			if (currentCount >= limit) {
				break;
			}
		}
		return list;
	}

	/**
	 * The result is positive when the given compare date is after the history date, which is how
	 * callers treat a start date later than the entry as out of range.
	 */
	public int compareDateToHistoryDate(
			String compareDate,
			RemoteHistory history,
			DateSelection dates)
		throws
			CliClient.ClientException {
		return client.getDateFormatHelper().compare(
				compareDate,
				history.getDate(),
				null,
				client.getDateFormatHelper().getJsonDateFormat());
	}

	protected Set<String> getMessageIdSet(List<RemoteHistory> list) {
		Set<String> set = new HashSet<>();
		for (RemoteHistory history : list) {
			set.add(history.getMessageId());
		}
		return set;
	}
}
