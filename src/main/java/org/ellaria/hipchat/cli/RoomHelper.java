/*
 * Implements the room commands of a command-line client for a chat service's REST API: creating,
 * updating, reading and deleting rooms, posting messages, links and files, inviting users,
 * changing membership, and listing rooms or their users as CSV. Each action reads its options from
 * the shared client, builds a JSON or multipart body, sends it through restRequest, and then reads
 * the reply back from client.getResponseJson(), so a response must be consumed before the next
 * request replaces it. The two list methods page through results and filter them with the client's
 * regex. runFromRoomList repeats a file of action lines once per listed room, using the client's
 * replace map to pass the current room into each line.
 */
package org.ellaria.hipchat.cli;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient.RemoteRestException;
import org.ellaria.common.cli.AbstractRestClient.RequestContentType;
import org.ellaria.common.cli.AbstractRestClient.RequestType;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.hipchat.cli.objects.RemoteHistory;
import org.ellaria.hipchat.cli.objects.RemoteRoom;
import org.ellaria.hipchat.cli.objects.RemoteRoomStatistics;
import org.ellaria.hipchat.cli.objects.RemoteSimpleUser;

public class RoomHelper extends Helper {
	protected boolean fileDeleted = false;
	protected File watchFile = null;
	
	public RoomHelper(HipchatClient client) {
		super(client);
	}

	/////////////////////////////////////////
	// Create
	/////////////////////////////////////////
	protected String createRoom() throws ClientException, RemoteRestException {
		String name = client.getRequiredString("room", "name");
		String topic = client.getString("topic");
		String owner = client.getString("owner");
		String access = client.getString("access");

		JSONObject json = new JSONObject();
		json.put("name", name);
		// Optional fields are sent only when they hold non-whitespace text, so blank options leave
		// the server defaults in place.
		if (StringUtils.isNotBlank(topic)) json.put("topic", topic);
		if (StringUtils.isNotBlank(owner)) json.put("owner", owner);
		if (StringUtils.isNotBlank(access)) json.put("privacy", access);
		
		// Guest access is true only when the guestAccess flag is given, so it is sent as false
		// when the flag is absent.
		json.put("guest_access", client.getJsapResult().userSpecified("guestAccess"));

		restRequest(RequestType.POST, 
					RequestContentType.JSON,
					RemoteRoom.getRequestBase(), "", json.toString());
		
		// Check to see if returning with an id.
		JSONObject jsonResponse = client.getResponseJson();
		long id = CliUtils.getLong(jsonResponse, "id");
		
		// Replace tag, if it exists.
		client.getReplaceMap().put("roomId", Long.toString(id));
		client.getReplaceMap().put("roomName", name);
	
		return "Room created with name '" + name + "' and id: " + id + ".";
	}

	/////////////////////////////////////////
	// Update
	/////////////////////////////////////////
	protected String updateRoom() throws ClientException, RemoteRestException {
		// Get current value so not to override with a null
		final RemoteRoom remoteRoom = getRoom(client.getRequiredString("room"));

		// Every field is sent, each falling back to the room's current value, so options the user
		// left out keep their present settings instead of being cleared.
		JSONObject json = new JSONObject();
		json.put("name", client.getJsapResult().userSpecified("name") ?
								client.getString("name") : remoteRoom.getName());
		
		json.put("topic", client.getJsapResult().userSpecified("topic") ?
								client.getString("topic") : remoteRoom.getTopic());
		
		if (client.getJsapResult().userSpecified("owner")) {
			// An owner given on the command line is resolved to a user first, because the body
			// carries the owner's id JSON and not the raw option text.
			RemoteSimpleUser owner = client.getUserHelper().getUser(client.getString("owner"));
			json.put("owner", owner.getIdAsJson());
		} else {
			json.put("owner", remoteRoom.getOwner().getIdAsJson());
		}
		
		json.put("privacy", client.getJsapResult().userSpecified("access") ?
								client.getString("access") : remoteRoom.getAccess().toString());
		
		// The enabling flag wins, the disabling flag forces false, and otherwise the current value
		// is kept; for example, with neither flag and a room that is guest accessible, the result
		// is true. The archive flags below resolve the same way.
		json.put("is_guest_accessible", client.getJsapResult().userSpecified("guestAccess") ||
									  (!client.getJsapResult().userSpecified("disableGuestAccess") &&
						 					remoteRoom.getGuestAccess()));
		
		json.put("is_archived", client.getJsapResult().userSpecified("archive") ||
								(!client.getJsapResult().userSpecified("unarchive") &&
									remoteRoom.getArchived()));

		// The PUT is addressed by the room's current name from the lookup, so a rename in the body
		// still reaches the existing room.
		restRequest(RequestType.PUT, 
					RequestContentType.JSON,
					RemoteRoom.getRequest(remoteRoom.getName()), "", json.toString());

		return "Room updated.";
	}
	
	/////////////////////////////////////////
	// Get
	/////////////////////////////////////////
	protected String getRoom() throws ClientException, RemoteRestException {
		final String dateFormat = client.getString("dateFormat", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		final RemoteRoom remoteRoom = getRoom(client.getRequiredString("room"));
		// Statistics are requested with the room's numeric id as text, which is known only after
		// the room lookup, so the two requests must run in this order.
		final RemoteRoomStatistics remoteStats = 
				getRoomStatistics(Long.toString(remoteRoom.getId()));
		remoteRoom.setStatistics(remoteStats);
		
		String message = "Information for room: " + remoteRoom.getName();
	
		return client.standardFinish(message, 
							   remoteRoom.getFormattedOutput(dateFormat), 
							   client.getString("encoding"), 
							   client.getJsapResult().userSpecified("append"));
	}

	protected RemoteRoom getRoom(String name) throws ClientException, RemoteRestException {
		restRequest(RequestType.GET, 
					RequestContentType.JSON,
				    RemoteRoom.getRequest(name), "", "");
		return new RemoteRoom(client.getResponseJson());
	}
	
	
	protected RemoteRoomStatistics getRoomStatistics(String name) 
			throws ClientException, RemoteRestException {
		restRequest(RequestType.GET, 
					RequestContentType.JSON,
				    RemoteRoom.getRequestForStatistics(name), "", "");
		return new RemoteRoomStatistics(client.getResponseJson());
	}
	
	/////////////////////////////////////////
	// Delete
	/////////////////////////////////////////
	protected String deleteRoom() throws ClientException, RemoteRestException {
		String name = client.getRequiredString("room", "name");
		
		restRequest(RequestType.DELETE, 
					RequestContentType.JSON,
				    RemoteRoom.getRequest(name), "", "");
	
		return "Room deleted.";
	}

	/////////////////////////////////////////
	// Send message to room
	/////////////////////////////////////////
	protected String sendMessage(String room, String inMessage, 
								 String file, String messageFormat, 
								 String color, boolean notify) 
									throws ClientException, RemoteRestException {
		String message = inMessage;
		// The file argument must not be null; an empty string means no file. When a file is given,
		// its content goes through placeholder substitution and is appended after the message
		// text.
		if (!file.equals("")) {
			String appendContent = client.getFileAsString(file, client.getString("encoding"));
			message += client.findReplace(appendContent);
		}
	
		sendMessage(room, message, messageFormat, color, notify);
		
		// Uses the same 10000-character threshold as the overload below, so the reply says "as a
		// file" exactly when the text was uploaded as a file and not posted.
		return "Message sent to '" + room + "'" + 
				(message.length() > 10000 ? " as a file" : "") + ".";
	}

	protected void sendMessage(String room, String message,
								String messageFormat, String color, 
								boolean notify) 
							   throws ClientException, RemoteRestException {
		// Text longer than 10000 characters is written to a temporary file and shared as
		// "message-content.txt", with an excerpt as the attached message, in place of a normal
		// notification.
		if (message.length() > 10000) {
			// Write message to file
			final File messageFile = HipchatCommon.generateTempFile(message);
			final String messageFileName = messageFile.getAbsolutePath();
			
			shareFile(room, messageFileName, 
					"message-content.txt", 
					HipchatCommon.getMessageExcerpt(message), "text/plain");
		} else {
			JSONObject json = new JSONObject();
			json.put("message", message);
			json.put("notify", notify);
			// When no format is given, the message is sent as plain text.
			json.put("message_format", StringUtils.isNotBlank(
					messageFormat) ? messageFormat : RemoteHistory.MESSAGE_FORMAT.TEXT.toString());
			if (StringUtils.isNotBlank(color)) json.put("color", color);
			
			restRequest(RequestType.POST, 
						RequestContentType.JSON,
						RemoteRoom.getRequestForNotification(room), "", json.toString());
		}
	}

	/////////////////////////////////////////
	// Share link with room
	/////////////////////////////////////////
	protected String shareLink(String room, String link, String message) 
						throws ClientException, RemoteRestException {
		// Messages over 1000 characters are rejected with a ClientException before any request is
		// sent.
		if (message.length() > 1000) {
			throw new ClientException(HipchatCommon.getShareMessageTooLongError());			
		}
		
		JSONObject json = new JSONObject();
		json.put("link",    link);
		if (StringUtils.isNotBlank(message)) {
			if (message.length() > 1000) {
				throw new ClientException(HipchatCommon.getShareMessageTooLongError());
			}
			json.put("message", message);
		}
		restRequest(RequestType.POST, 
					RequestContentType.JSON,
					RemoteRoom.getRequestForShareLink(room), "", json.toString());
	
		return "Link shared with room '" + room + "'.";
	}

	/////////////////////////////////////////
	// Share file with room
	/////////////////////////////////////////
	protected String shareFile(String room, String fileString,
							   String fileName, String message, String mimeType) 
						throws ClientException, RemoteRestException {
		
		// The 1000-character limit is checked before the file is read or posted, so an over-long
		// message fails without any upload.
		if (message.length() > 1000) {
			throw new ClientException(HipchatCommon.getShareMessageTooLongError());			
		}

		File file = new File(fileString);
		
		// The file is sent as a multipart body built from the message, the local file, the name it
		// should show under and its MIME type.
		restRequest(RequestType.POST, 
					RequestContentType.MULTIPART_RELATED,
					RemoteRoom.getRequestForShareFile(room), "", 
					getFilePostData(message, file, fileName, mimeType));
	
		return "File shared with room '" + room + "'.";
	}

	/////////////////////////////////////////
	// Invite user(s) to room
	/////////////////////////////////////////
	protected String inviteUsers(String room, String reasonMessage) 
			throws ClientException, RemoteRestException {
		final String participleVerb = "invited";
		final String preposition = " to ";
			
		// The name option is split as CSV on commas, with single quotes allowed around names that
		// contain commas.
		List<String> list = CsvUtilities.csvDataAsList(
				client.getRequiredString("name"), ",", '\'', '\n');
		
		int success = 0;
		int error = 0;
		for (String name : list) {
			Long id = null;
			try {
				// A name containing a space is treated as a full name and looked up to get a
				// numeric id. Other names are passed through as given. A ClientException from the
				// lookup is not caught and ends the whole loop.
				if (name.contains(" ")) id = client.getUserHelper().lookupUser(name).getId();
				
				// Check to see if there is a space. If there is, then might be first name/last. Do
				// lookup
				String message = inviteUser(room, id == null ? name : id.toString(), 
						reasonMessage);
				success++;
				if (client.getVerbose()) client.getOut().println(message);
			} catch (RemoteRestException e) {
				error++;
				client.getOut().println(name + " not " + participleVerb + ". Reason: " + e.getMessage());
			}
		}
		String message = success + " users " + participleVerb + preposition + "room. ";
		// A partial failure becomes an exception after all names are tried; for example, with
		// three names and one failure, the thrown message is "2 users invited to room. 1 were not
		// invited."
		if (error > 0) {
			message += error + " were not " + participleVerb + ".";
			throw new ClientException(message);
		}

		return message;
	}

	protected String inviteUser(String room, String user, String reasonMessage) 
				throws ClientException, RemoteRestException {
		
		JSONObject json = new JSONObject();
		if (StringUtils.isNotBlank(reasonMessage)) json.put("reason", reasonMessage);

		restRequest(RequestType.POST, 
				RequestContentType.JSON,
				RemoteRoom.getRequestForInvite(room, user), "", json.toString());

		return "'" + user + "' invited to room.";
	}

	/////////////////////////////////////////
	// Add/Remove multiple users from/to Room. 
	// Deal with partial errors.
	/////////////////////////////////////////
	protected String addOrRemoveRoomMembers(final boolean add) 
			throws ClientException, RemoteRestException {
		String name;
		final String room = client.getRequiredString("room");
		String participleVerb = add ? "added" : "removed";
		String preposition = add ? " to " : " from ";
		
		final List<String> names = CsvUtilities.csvDataAsList(client.getRequiredString("name"), ",", '\'', '\n');
		int success = 0;
		int error = 0;
		for (String tempName : names) {
			name = tempName;
			try {
				// Check to see if there is a space. If there is, then might be full name. 
				// Do lookup
				if (name.contains(" ")) {
					RemoteSimpleUser simpleUser = client.getUserHelper().lookupUser(name);
					name = "@" + simpleUser.getMentionName();
				}
	
				String message;
				if (add)
					message = addMember(room, name);
				else
					message = removeMember(room, name);
				
				success++;
				if (client.getVerbose()) client.getOut().println(message);
			} catch (RemoteRestException e) {
				error++;
				client.getOut().println(name + " not " + participleVerb + ". Reason: " + e.getMessage());
			}
		}
		String message = success + " members " + participleVerb + preposition + "room. ";
		if (error > 0) {
			message += error + " not " + participleVerb + ".";
			throw new ClientException(message);
		}
		return message;
	}

	protected String addMember(String room, String user) throws ClientException, RemoteRestException {
		restRequest(RequestType.PUT, 
					RequestContentType.JSON,
					RemoteRoom.getRequestForMember(room, user), "", "");
		return "'" + user + "' added to room.";
	}
		
	protected String removeMember(String room, String user) 
					throws ClientException, RemoteRestException {
		// Removal first resolves the given name to a numeric user id and puts that id in the
		// request path, while addMember uses the name as given.
		String id = Long.toString(client.getUserHelper().getUser(user).getId());
		restRequest(RequestType.DELETE,
					RequestContentType.JSON,
					RemoteRoom.getRequestForMember(room, id), "", "");
		return "'" + user + "' removed from room.";
	}

	/////////////////////////////////////////
	// Get room list
	/////////////////////////////////////////
	protected String getRoomList(int maxResults) throws ClientException, RemoteRestException {
		final int formatLevel = client.getInteger("outputFormat");
		final String dateFormat = client.getString("dateFormat", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");

		List<RemoteRoom> rooms = getRoomList(maxResults, client.getRegexPattern(), 
				client.getJsapResult().userSpecified("includePrivate"), 
				client.getJsapResult().userSpecified("includeArchived"));
		
		StringBuilder csvData = new StringBuilder();
		// The CSV header is written only when the output is not being appended to an existing
		// file, so appended runs do not repeat it.
		if (!client.isExistingFileWithAppend()) { 
			// if creating, include header
			csvData.append(RemoteRoom.getCsvHeader(formatLevel));
			csvData.append('\n');
		}
		for (RemoteRoom room : rooms) {
			// If need to get additional info, get room again and statistics
			if (formatLevel > 1) {
				room = getRoom(room.getName());
				room.setStatistics(getRoomStatistics(Long.toString(room.getId())));
			}
			room.appendCsv(csvData, formatLevel, dateFormat);
			csvData.append('\n');
		}
		
		String message = rooms.size() + " rooms in list";
		return client.standardFinish(message, 
							  rooms.size() > 0, csvData.toString(), 
							  client.getString("encoding"), client.getJsapResult().userSpecified("append"));
	}

	/**
	 * Runs the action lines of a file for each room in the list
	 * @return done message
	 */
	public String runFromRoomList(int maxResults) throws RemoteException, ClientException, RemoteRestException {
		String allLines = "";
		String fileName = client.getString("file");
		boolean fromFile = (!fileName.equals(""));
		if (fromFile) allLines = client.getFileAsString(fileName, client.getString("encoding")); 
		// With no file, allLines stays empty and the split yields one empty line, which is then
		// passed to isActionLine like any other line.
		String [] lines = allLines.split("\n");
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		boolean simulate = client.getJsapResult().userSpecified("simulate");
		boolean dontStopOnError = client.getJsapResult().userSpecified("continue");
		int goodCount = 0;
		int badCount = 0;
		
		List<RemoteRoom> rooms = getRoomList(maxResults, client.getRegexPattern(), 
				client.getJsapResult().userSpecified("includePrivate"), 
				client.getJsapResult().userSpecified("includeArchived"));
		for (RemoteRoom room : rooms) {
			// After the first failure, the remaining rooms are skipped unless the continue flag is
			// given. The check is made per room, so the rest of the current room's lines still
			// run.
			if ((badCount == 0) || dontStopOnError) {
				// The replace map is updated before the lines run, so placeholders for room and
				// roomId take the values of the room being processed.
				client.getReplaceMap().put("room", room.getName());
				client.getReplaceMap().put("roomId", Long.toString(room.getId()));
				for (String line : lines) {
					line = line.trim();
					// Substitution runs before the action check and again after the common options
					// are added, so placeholders added by updateLineWithCommon are also replaced.
					line = client.findReplace(line);
					if (client.isActionLine(line, quiet, !fromFile)) {
						line = client.updateLineWithCommon(line); 
						if (client.doSingleRunLine(client.findReplace(line), quiet, simulate))
							goodCount++;
						else
							badCount++;
					}
				}
			}
		}
		// When every action failed, the success count is left out; for example, 2 failures and 3
		// successes give "2 actions failed, 3 actions were successful ".
		String goodCountMessage = ((goodCount == 0) && (badCount != 0)) ? "" : goodCount + " actions were successful ";
		if (badCount > 0) {
			throw new ClientException(badCount + " actions failed" + (goodCount > 0 ? ", " : " ") + goodCountMessage);
		} else {
			return (quiet ? "" : "\n") + "Run completed successfully. " + goodCountMessage;
		}
	}
	
	protected List<RemoteRoom> getRoomList(int maxResults, 
								Pattern regexPattern,
								final boolean includePrivate, final boolean includeArchived) 
										throws ClientException, RemoteRestException {
		List<RemoteRoom> rooms = new ArrayList<RemoteRoom>();
		// A maxResults of zero or less returns an empty list without making any request.
		if (maxResults > 0) {
			int listSize = 1000;  
			Map<String, String> queryParameters = new HashMap<String, String>();
			queryParameters.put("max-results", Integer.toString(listSize));
			// Pages of 1000 are requested by moving start-index forward 1000 each time. The loop
			// ends when maxResults matches are collected or a page comes back empty. For example,
			// with maxResults 1500 and no regex, the first page adds 1000 rooms and the second
			// stops after 500.
			for (int startIndex = 0, resultCount = 0; resultCount < maxResults; startIndex += listSize) {
				queryParameters.put("start-index", Integer.toString(startIndex));
				JSONObject json = new JSONObject();
				// The private and archived options are sent as a JSON body on the GET, alongside
				// the paging query parameters.
				json.put("include_private", includePrivate);
				json.put("include_archived", includeArchived);
				restRequest(RequestType.GET, RequestContentType.JSON,
							RemoteRoom.getRequestBase(), queryParameters, json.toString());
				List<JSONObject> roomList = CliUtils.getJsonArray(client.getResponseJson(), "items");
				if (roomList.size() > 0) {
					for (JSONObject roomJson : roomList) {
						RemoteRoom room = new RemoteRoom(roomJson);
						// The regex must match the whole room name. Rooms that do not match do not
						// count toward maxResults, so a narrow pattern can page through the entire
						// listing.
						if ((regexPattern == null) || regexPattern.matcher(room.getName()).matches()) { 
							resultCount++;
							rooms.add(room);
						}
						// This break leaves only the page loop; the outer loop then stops because
						// resultCount is no longer below maxResults.
						if (resultCount >= maxResults) break; //for reached maxResults...
					}
				} else {
					break; // end loop if empty response from web page
				}
			}
		}
		return rooms;
	}

	/////////////////////////////////////////
	// Get room member list
	/////////////////////////////////////////
	protected String getRoomMemberList(boolean isParticipants, int maxResults) 
												throws ClientException, RemoteRestException {
		final String room = client.getRequiredString("room");
		
		List<RemoteSimpleUser> users = getRoomList(room, isParticipants, maxResults, client.getRegexPattern(), 
				client.getJsapResult().getBoolean("includeOffline"));
		
		StringBuilder csvData = new StringBuilder();
		// Each CSV row is prefixed with the quoted room name, so the header gets a matching "Room"
		// column first.
		if (!client.isExistingFileWithAppend()) { // if creating, include header
			csvData.append("\"Room\",");
			csvData.append(RemoteSimpleUser.getCsvHeader());
			csvData.append('\n');
		}
		for (RemoteSimpleUser user : users) {
			csvData.append(CliUtils.doubleQuoteString(room)).append(",");
			user.appendCsv(csvData);
			csvData.append('\n');
		}
		
		String message = users.size() + " users in list";
		return client.standardFinish(message, 
							  users.size() > 0, csvData.toString(), 
							  client.getString("encoding"), client.getJsapResult().userSpecified("append"));
	}

	/**
	 * Uses the same paging scheme as the room list, but with pages of 100 and no request body.
	 */
	protected List<RemoteSimpleUser> getRoomList(String room, boolean isParticipants, int maxResults, 
			Pattern regexPattern, boolean includeOffline) throws ClientException, RemoteRestException {
		List<RemoteSimpleUser> users = new ArrayList<RemoteSimpleUser>();
		if (maxResults > 0) {
			int listSize = 100;  
			Map<String, String> queryParameters = new HashMap<String, String>();
			queryParameters.put("max-results", Integer.toString(listSize));
			// The include-offline parameter is sent only for the participants request and not for
			// the members request.
			if (isParticipants)
				queryParameters.put("include-offline", Boolean.toString(includeOffline));
			for (int startIndex = 0, resultCount = 0; resultCount < maxResults; startIndex += listSize) {
				queryParameters.put("start-index", Integer.toString(startIndex));
				String request = isParticipants ? 
						RemoteRoom.getRequestForParticipants(room) : RemoteRoom.getRequestForMembers(room);
				restRequest(RequestType.GET, RequestContentType.JSON,
							request, queryParameters, null);
				List<JSONObject> userList = CliUtils.getJsonArray(client.getResponseJson(), "items");
				if (userList.size() > 0) {
					for (JSONObject userJson : userList) {
						RemoteSimpleUser user = new RemoteSimpleUser(userJson);
						// A user is kept when the regex fully matches either the display name or
						// the mention name.
						if ((regexPattern == null) || 
								regexPattern.matcher(user.getName()).matches() || 
								regexPattern.matcher(user.getMentionName()).matches()) { 
							resultCount++;
							users.add(user);
						}
						if (resultCount >= maxResults) break; //for reached maxResults...
					}
				} else 
					break; // end loop if empty response from web page
			}
		}
		return users;
	}
}
