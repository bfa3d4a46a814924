/*
 * Command-line client for a HipChat server's v2 REST service. It builds on DefaultRemoteClient:
 * addParameters and addParametersForCredentials register the options, and handleRequest maps the
 * action name to an Action constant, checks that a server and token are set, and dispatches to
 * room, user, history and emoticon helpers or to HipchatCommon.sendFromFile. The helpers are
 * created lazily and kept per client instance, each bound to this client. Server information is
 * fetched once from the /capabilities endpoint and cached, and child clients reuse their parent's
 * copy.
 */
package org.ellaria.hipchat.cli;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;

import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.ServerInfo;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.hipchat.cli.helpers.EmoticonHelper;
import org.ellaria.hipchat.cli.helpers.HistoryHelper;
import org.ellaria.hipchat.cli.helpers.RemoteHelper;
import org.ellaria.hipchat.cli.helpers.RoomHelper;
import org.ellaria.hipchat.cli.helpers.UserHelper;
import org.ellaria.hipchat.cli.objects.RemoteEmoticon;
import org.ellaria.hipchat.cli.objects.RemotePresence;
import org.ellaria.hipchat.cli.objects.RemoteRoom;

/**
 * Subclass of DefaultRemoteClient that supplies the HipChat-specific actions, options, help text
 * and server lookup; helper objects are stored in fields so repeated actions in one client share
 * them.
 */
public class HipchatClient extends DefaultRemoteClient
	{
	/**
	 * Cache filled by getRemoteServerInfo or getServerInfoAlternate; null means the capabilities
	 * request has not yet been made by this client.
	 */
	protected ServerInfo serverInfo = null;
	protected RemoteHelper remoteHelper;
	protected RoomHelper roomHelper;
	protected UserHelper userHelper;
	protected HistoryHelper historyHelper;
	protected EmoticonHelper emoticonHelper;
	/**
	 * Path appended to the server address by the base client, returned through
	 * getDefaultServiceExtension.
	 */
	final static String DEFAULT_SERVICE = "/v2";

	/**
	 * Narrows the helper returned by the superclass; the cast throws ClassCastException if the
	 * stored helper is not a HipChat RemoteHelper, so any helper the superclass holds must come
	 * from getNewRemoteHelper.
	 */
	public RemoteHelper getRemoteHelper()
		{
		return (RemoteHelper)super.getRemoteHelper();
		}

	/**
	 * Factory for the HipChat remote helper; besides returning it, this stores it in remoteHelper
	 * so the field and the returned object are the same instance.
	 */
	protected RemoteHelper getNewRemoteHelper()
		{
		remoteHelper = new RemoteHelper(this);
		return remoteHelper;
		}

	public String getDefaultServiceExtension()
		{
		return DEFAULT_SERVICE;
		}


	/**
	 * With no arguments the client runs as if --help was given, so a bare invocation prints usage
	 * instead of failing on a missing action; the process exit status is the numeric value of the
	 * ExitCode from doWork.
	 */
	public static void main(String[] args)
		{
		if(args == null || args.length == 0) args = new String[] { "--help" };
		ExitCode code = new HipchatClient().doWork(args);
		System.exit(code.value());
		}

	/**
	 * Builds a fresh HipchatClient and passes this one to cloneClient, so nested runs get their
	 * own instance of this client type.
	 */
	public CliClient getNewClient()
		{
		HipchatClient client = new HipchatClient();
		client.cloneClient(this);
		return client;
		}

	/**
	 * Lazily creates the room helper on first call and returns the same instance afterwards; the
	 * same pattern holds for the user, history and emoticon helpers below.
	 */
	protected RoomHelper getRoomHelper()
		{
		if(roomHelper == null) roomHelper = new RoomHelper(this);
		return roomHelper;
		}

	public UserHelper getUserHelper()
		{
		if(userHelper == null) userHelper = new UserHelper(this);
		return userHelper;
		}

	protected HistoryHelper getHistoryHelper()
		{
		if(historyHelper == null) historyHelper = new HistoryHelper(this);
		return historyHelper;
		}


	protected EmoticonHelper getEmoticonHelper()
		{
		if(emoticonHelper == null) emoticonHelper = new EmoticonHelper(this);
		return emoticonHelper;
		}

	/**
	 * Adds the server and token arguments of the originating client to a command line, server
	 * first and token second. If fromClient is not a DefaultRemoteClient, including when it is
	 * null, the line is returned unchanged.
	 */
	protected String augmentLine(String line, CliClient fromClient)
			throws ClientException, RemoteRestException
		{
		if(fromClient instanceof DefaultRemoteClient)
			line = line + lineAugmentsForServer((DefaultRemoteClient)fromClient)
					+ lineAugmentsForToken((DefaultRemoteClient)fromClient);
		return line;
		}


	/**
	 * Action names accepted by handleRequest; NOTFOUND is the fallback for any name that matches
	 * no other constant.
	 */
	protected enum Action { GETCLIENTINFO, GETSERVERINFO, RENDERREQUEST, RUN,
				RUNFROMSQL, RUNFROMCSV, RUNFROMLIST, RUNFROMROOMLIST,
				GETROOMLIST, GETROOMMEMBERLIST, GETROOMPARTICIPANTLIST, GETROOMHISTORYLIST,
				GETEMOTICONLIST, GETUSERLIST, GETUSERHISTORYLIST, GETEMOTICON,
				CREATEROOM, UPDATEROOM, GETROOM, DELETEROOM, ADDROOMMEMBERS, REMOVEROOMMEMBERS,
				INVITEUSERS, SENDNOTIFICATION, SENDMESSAGE, SHARELINK, SHAREFILE,
				SENDNOTIFICATIONSFROMFILE, SENDMESSAGESFROMFILE,
				CREATEUSER, UPDATEUSER, DELETEUSER, GETUSER, SENDPRIVATEMESSAGE,
				SENDPRIVATEMESSAGESFROMFILE, UPDATEUSERPHOTO, DELETEUSERPHOTO,
				SHARELINKWITHUSER, SHAREFILEWITHUSER, INVITEUSERTOGROUP,
				NOTFOUND;
		
		/**
		 * Enum.valueOf is case-sensitive and needs the exact constant name, so "GETROOMLIST" gives
		 * GETROOMLIST while "getRoomList" gives NOTFOUND; a null string throws
		 * NullPointerException, which the catch also turns into NOTFOUND.
		 */
		private static Action toAction(String string)
			{
			Action action;
			try { action = valueOf(string); }
			catch(Exception exception) { action = Action.NOTFOUND; }
			return action;
			}
		}


	/**
	 * Runs one action and returns its output text. Checks run in a fixed order: getClientInfo
	 * needs nothing, renderRequest needs only a server, and every other action needs a server, a
	 * token and a base address that does not end in /chat. A name that matches no constant passes
	 * every check and then reaches the default branch, which throws InvalidActionClientException.
	 */
	public String handleRequest(String actionString)
			throws ClientException, RemoteRestException
		{
		Action action = Action.toAction(actionString);
		
		// Client information is returned before any server check, so it works with no connection
		// options at all.
		if(action.equals(Action.GETCLIENTINFO)) return getClientInfo();
		verifyRequiredServer();
		// renderRequest is returned here, before the token check, so it runs with only a server
		// set.
		if(action.equals(Action.RENDERREQUEST)) return renderRequest();

		verifyRequiredToken();
		if(getServer().endsWith("/chat") || getServer().endsWith("/chat/"))
			throw new ClientException("Server address is incorrect, it needs to be"
					+ " the base address (without /chat)");
		switch(action)
			{
			case GETSERVERINFO: return getServerInfo();
			case RENDERREQUEST: return renderRequest();
			// Each run variant calls runFromSetUp first and then passes the continue, quiet and
			// simulate switches as booleans.
			case RUN: runFromSetUp();
				return run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"),
							jsapResult.userSpecified("simulate"));
			case RUNFROMSQL: runFromSetUp(); return runFromSql(getDatabaseParameters(), jsapResult.userSpecified("continue"),
							jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNFROMCSV: runFromSetUp(); return runFromCsv(jsapResult.userSpecified("continue"),
							jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNFROMLIST: runFromSetUp(); return runFromList(jsapResult.userSpecified("continue"),
							jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNFROMROOMLIST: runFromSetUp();
				// The limit option defaults to Integer.MAX_VALUE in addParameters, so without
				// --limit the listing actions receive no practical cap.
				return getRoomHelper().runFromRoomList(jsapResult.getInt("limit"));
			case GETROOMMEMBERLIST:
				return getRoomHelper().getRoomMemberList(false, jsapResult.getInt("limit"));
			case GETROOMPARTICIPANTLIST:
				return getRoomHelper().getRoomMemberList(true, jsapResult.getInt("limit"));
			case GETROOMHISTORYLIST:
				return getHistoryHelper().getRoomHistoryList(getString("startDate"), getString("endDate"),
							jsapResult.userSpecified("accending"), jsapResult.getInt("limit"));
			case GETROOMLIST:
				return getRoomHelper().getRoomList(jsapResult.getInt("limit"));
			case GETUSERLIST:
				return getUserHelper().getUserList(jsapResult.getInt("limit"), getRegexPattern());
			case GETUSERHISTORYLIST:
				// Unlike the room history case, the user history list passes empty strings for
				// both dates, so the startDate and endDate options have no effect here.
				return getHistoryHelper().getUserHistoryList("", "",
							jsapResult.userSpecified("accending"), jsapResult.getInt("limit"));
			case GETEMOTICONLIST:
				return getEmoticonHelper().getEmoticonList(getString("type"), jsapResult.getInt("limit"));


			case GETEMOTICON: return getEmoticonHelper().getEmoticon();

			// Room API
			case CREATEROOM:
				return getRoomHelper().createRoom(jsapResult.userSpecified("continue"));
			case UPDATEROOM: return getRoomHelper().updateRoom();
			case GETROOM: return getRoomHelper().getRoom();
			case DELETEROOM: return getRoomHelper().deleteRoom();
			case ADDROOMMEMBERS:
				return getRoomHelper().addOrRemoveRoomMembers(true);
			case REMOVEROOMMEMBERS:
				return getRoomHelper().addOrRemoveRoomMembers(false);
			case SENDNOTIFICATION:
				// Applies verifyRequired to the message and file options before the room is read.
				verifyRequired("message", "file");
				return getRoomHelper().sendNotification(getRequiredString("room", "name"),
					getString("message"), getFileParameter(), getString("messageFormat"),
					getString("color", getString("colour")), jsapResult.userSpecified("notify"));
			case SENDNOTIFICATIONSFROMFILE:
				// The first argument is false here and true for the two message variants. The
				// notification form also passes format, color and notify, while the room message
				// form passes null for both and false for notify.
				return HipchatCommon.sendFromFile(false,
					getRoomHelper(), getRequiredString("room", "name"), getRequiredFileParameter(),
					getString("blockStartRegex"), getString("excludeRegex"), getRegexPattern(), getString("replacement"),
					getString("messageFormat"), getString("color", getString("colour")),
					jsapResult.userSpecified("notify"), getInteger("timeout"), getEncodingParameterWithDefault());
			case SENDMESSAGE:
				verifyRequired("message", "file");
				return getRoomHelper().sendMessage(getRequiredString("room", "name"),
					getString("message"), getFileParameter());

			case SENDMESSAGESFROMFILE:
				return HipchatCommon.sendFromFile(true, getRoomHelper(), getRequiredString("room", "name"),
					getRequiredFileParameter(), getString("blockStartRegex"), getString("excludeRegex"),
					getRegexPattern(), getString("replacement"),
					null, null, false, getInteger("timeout"), getEncodingParameterWithDefault());

			case INVITEUSERS:
				return getRoomHelper().inviteUsers(getRequiredString("room"), getString("message"));
			case INVITEUSERTOGROUP:
				return getUserHelper().inviteUserToGroup(getRequiredString("email"),
							getRequiredString("name"), getString("title"), getString("timeZone"));

			case SHARELINK:
				return getRoomHelper().shareLink(getRequiredString("room"), getRequiredString("link"), getString("message"));
			case SHAREFILE:
				return getRoomHelper().shareFile(getRequiredString("room"), getRequiredFileParameter(),
						getString("fileName"), getString("message"), getString("mimeType"));

			// User API
			case CREATEUSER: return getUserHelper().createUser();
			case UPDATEUSER: return getUserHelper().updateUser();
			case DELETEUSER: return getUserHelper().deleteUser();
			case GETUSER: return getUserHelper().getUser();
			case UPDATEUSERPHOTO: return getUserHelper().updatePhoto();
			case DELETEUSERPHOTO: return getUserHelper().deletePhoto();
				
			case SENDPRIVATEMESSAGE:
				// The target user is resolved through the user helper's
				// getRequiredUserFromParameters, which is also how the other private-message and
				// user share actions find their recipient.
				return getUserHelper().sendMessage(getUserHelper().getRequiredUserFromParameters(),
							getString("message"), getFileParameter(), getString("messageFormat"));
			case SENDPRIVATEMESSAGESFROMFILE:
				return HipchatCommon.sendFromFile(true, getUserHelper(),
					getUserHelper().getRequiredUserFromParameters(), getRequiredFileParameter(),
					getString("blockStartRegex"), getString("excludeRegex"), getRegexPattern(), getString("replacement"),
					getString("messageFormat"), getString("color", getString("colour")), jsapResult.userSpecified("notify"),
					getInteger("timeout"), getEncodingParameterWithDefault());
			case SHARELINKWITHUSER:
				return getUserHelper().shareLink(getUserHelper().getRequiredUserFromParameters(),
						getRequiredString("link"), getString("message"));
			case SHAREFILEWITHUSER:
				return getUserHelper().shareFile(getUserHelper().getRequiredUserFromParameters(),
						getRequiredFileParameter(), getString("fileName"), getString("message"),
						getString("mimeType"));
			default: throw new InvalidActionClientException("Invalid action specified: " + actionString
				+ ".  Use --help for more information.");
			}
		}

	/**
	 * Adds one help entry per Action constant in declaration order. NOTFOUND is also visited and,
	 * having no case in getActionHelp, contributes null.
	 */
	protected void addActionHelp(List<ActionHelp> list)
		{
		for(Action action : Action.values()) list.add(getActionHelp(action.toString()));
		}

	protected ActionHelp getActionHelp(String action)
		{
		// Action.toString gives the constant name, so names produced by addActionHelp map back to
		// the same constant; other spellings fall to NOTFOUND.
		return getActionHelp(Action.toAction(action));
		}

	/**
	 * Builds the ActionHelp for one action from its display name, description, required options
	 * and optional options. A fifth string, where given, lists outputFormat levels. Actions
	 * without a case, such as NOTFOUND, return null.
	 */
	protected ActionHelp getActionHelp(Action action)
		{
		// Extra optional parameters appended only to the runFromRoomList entry.
		String fileAndReplace = ", findReplace, findReplaceRegex, file, encoding";
		switch(action)
			{
			case GETCLIENTINFO: return actionHelpForGetClientInfo();

			// The levels listed here match getServerInfo, which switches to formatted output when
			// outputFormat is greater than 1.
			case GETSERVERINFO: return new ActionHelp("getServerInfo", "Get information about the HipChat server.",
				"", "dateFormat, file, append, encoding", "1 - basic, 2 - detail");
			case RENDERREQUEST:
				return new ActionHelp("renderRequest", "Render url based request. The response data"
					+ " modified by findReplace processing is returned.",
					"request", "requestParameters, file, encoding, findReplace, findReplaceRegex");

			case RUN: return actionHelpForRun();
			case RUNFROMSQL: return actionHelpForRunFromSql();
			case RUNFROMCSV: return actionHelpForRunFromCsv();
			case RUNFROMLIST: return actionHelpForRunFromList();
			case RUNFROMROOMLIST:
				return new ActionHelp("runFromRoomList", "Run an action for each room matching regex "
					+ "filtering on room name and other selection criteria.",
					"", "regex, includePrivate, includeArchived, limit, common, continue, simulate, "
					+ "clearFileBeforeAppend"
					+ fileAndReplace);
			case GETROOMMEMBERLIST:
				return new ActionHelp("getRoomMemberList", "Get a list of members for a room matching "
					+ "regex filtering on user name or mention name.",
					"room", "regex, limit, file, encoding, append");
			case GETROOMPARTICIPANTLIST:
				return new ActionHelp("getRoomParticipantList", "Get a list of participants for a room matching "
					+ "regex filtering on user name or mention name.",
					"room", "includeOffline, regex, limit, file, encoding, append");
			case GETROOMHISTORYLIST:
				return new ActionHelp("getRoomHistoryList", "Get a list of messages for a room matching "
					+ "regex filtering base on message text. By default, the most recent 75 entries are returned "
					+ "unless dates are provided or limit is explicitly set. Selection considers most recent "
					+ "entries first. Default order descending by date (most recent first). "
					+ "Date filtering is available by start and/or end dates specified in the dateFormat"
					+ " or some special values like 'today', -1d, -10h. See the documentation for more details.",
					"room", "startDate, endDate, accending, regex, dateFormat, limit, file, encoding, append");
			case GETROOMLIST:
				return new ActionHelp("getRoomList", "Get a list of room matching "
					+ "regex filtering on room name and other selection criteria.",
					"", "regex, includePrivate, includeArchived, limit, file, encoding, append",
							"1 - basic, 999 - all");
			case GETUSERLIST:
				return new ActionHelp("getUserList", "Get a list of users matching "
					+ "regex filtering criteria on user name or mention name.",
					"", "limit, regex, includeGuests, includeDeleted, file, encoding, append");
			case GETUSERHISTORYLIST:
				return new ActionHelp("getUserHistoryList", "Get a list of recent messages (maximum 75) for a user matching "
					+ "regex filtering based on message text. Selection considers most recent "
					+ "entries first. Default order descending by date (most recent first).",
					"name", "accending, regex, dateFormat, limit, file, encoding, append");
			case GETEMOTICONLIST:
				return new ActionHelp("getEmoticonList", "Get a list of emoticons matching "
					+ "regex filtering on emoticon name.",
					"", "type, regex, limit, file, encoding", "1 - basic, 2 - detail");
			case GETEMOTICON:
				return new ActionHelp("getEmoticon", "Get information about an emoticon by name or id.",
					"name", "regex, file, encoding");

			case CREATEROOM:
				return new ActionHelp("createRoom", "Create a new room. Specify continue to ignore already exists error.",
					"room", "topic, owner, access, guestAccess, continue");
			case UPDATEROOM:
				return new ActionHelp("updateRoom", "Update an existing room.", "room",
					"name, topic, owner, access, guestAccess, disableGuestAccess, archive, unarchive");
			case GETROOM:
				return new ActionHelp("getRoom", "Get room information by name or id.",
					"room", "file, encoding");
			case DELETEROOM:
				return new ActionHelp("deleteRoom", "Delete a room by name or id.", "room", "");

			case ADDROOMMEMBERS:
				return new ActionHelp("addRoomMembers", "Add one or more members to a room.", "room, name", "");
			case REMOVEROOMMEMBERS:
				return new ActionHelp("removeRoomMembers", "Remove one or more members to a room.", "room, name", "");
			case SENDNOTIFICATION: return new ActionHelp("sendNotification",
					"Send notification to a room by name or id."
					+ " File contents are appended to the message. Messages are limited"
					+ " to 10000 characters - longer messages will be automatically sent as a file.",
					"room, message or file", "messageFormat, color, notify, encoding");
			case SENDNOTIFICATIONSFROMFILE:
				return new ActionHelp("sendNotificationsFromFile",
					"Send notification to a room for each line of a file that matches the regex parameters."
					+ " When regex filtering is used, the replace parameter can optionally be used to modify"
					+ " the line based on capture groups before being sent."
					+ " By default the entire file is processed and then the action ends."
					+ " If a positive timeout values is provided, processing will wait and process newly"
					+ " appended lines until the timeout period has been exceeded."
					+ " If timeout is set to -1, processing continues until the command processor is forced"
					+ " to end.",
					"room, file",
					"regex, replace, messageFormat, color, notify, timeout, blockStartRegex, excludeRegex" 
					+ ", encoding");
			case SENDMESSAGE: return new ActionHelp("sendMessage",
					"Send message to a room by name or id."
					+ " File contents are appended to the message. Messages are limited"
					+ " to 1000 characters - longer messages will be automatically sent as a file.",
					"room, message or file", "autoSplit, encoding");

			case SENDMESSAGESFROMFILE: return new ActionHelp("sendMessagesFromFile",
					"Send message to a room for each line of a file that matches the regex parameters."
					+ " When regex filtering is used, the replace parameter can optionally be used to modify"
					+ " the line based on capture groups before being sent."
					+ " By default the entire file is processed and then the action ends."
					+ " If a positive timeout values is provided, processing will wait and process newly"
					+ " appended lines until the timeout period has been exceeded."
					+ " If timeout is set to -1, processing continues until the command processor is forced"
					+ " to end.",
					"room, file", 
					"regex, replace, timeout, blockStartRegex, excludeRegex, autoSplit, encoding");

			case INVITEUSERS:
				return new ActionHelp("inviteUsers", "Invite one more more users to a room. A "
						+ "reason message (limit 250 characters) can be included", 
						"room, name", "message");
			case INVITEUSERTOGROUP:
				return new ActionHelp("inviteUserToGroup",
						"Invite a user to join the group by the email address. Supply a unique name"
						+ " that the user will be known as within the group. HipChat sends an"
						+ " email to the user.",
						"email, name", "title, timeZone");
				
			case SHARELINK: return new ActionHelp("shareLink", "Share a link with a room.",
					"room, link", "message");
			case SHAREFILE: return new ActionHelp("shareFile", "Share a file with a room.",
					"room, file", "message, fileName");

			// User API
			case CREATEUSER: return new ActionHelp("createUser",
					"Create a user. If a password is not provided, a random password will be used"
					+ " and the user will need to use the 'Forgot your password?' link.",
					"name, email",
					"title, userPassword, mentionName, timeZone, isAdmin");
			case UPDATEUSER: return new ActionHelp("updateUser",
					"Updates information for an existing user. Guest users cannot be udpated.",
					"mentionName or email or name",
					"newName, newEmail, newMentionName, title, userPassword, timeZone, isAdmin, isNotAdmin,"
					+ " status, comment");
			case DELETEUSER: return new ActionHelp("deleteUser",
					"Delete a user by name or id. User can also be identified by email or mentionName.",
					"mentionName or email or name", "");
			case GETUSER: return new ActionHelp("getUser",
					"Get user information.", "mentionName or email or name",
					"file, encoding");
			case UPDATEUSERPHOTO: return new ActionHelp("updateUserPhoto",
					"Update user photo. File should be a recognized image file"
					+ " with proper extension like: png, jpeg",
					"mentionName or email or name, file", "");
			case DELETEUSERPHOTO: return new ActionHelp("deleteUserPhoto",
					"Delete a user's photo.", "mentionName or email or name", "");
				

			case SENDPRIVATEMESSAGE: return new ActionHelp("sendPrivateMessage",
					"Send message to a specific user by name."
					+ " File contents are appended to the message. Messages are limited"
					+ " to 10000 characters - longer messages will be automatically sent as a file.",
					"mentionName or email or name, message or file", "messageFormat, notify, encoding");
			case SENDPRIVATEMESSAGESFROMFILE: return new ActionHelp(
					"sendPrivateMessagesFromFile",
					"Send message to a user for each line of a file that matches the regex parameters."
					+ " When regex filtering is used, the replace parameter can optionally be used to modify"
					+ " the line based on capture groups before being sent."
					+ " By default the entire file is processed and then the action ends."
					+ " If a positive timeout values is provided, processing will wait and process newly"
					+ " appended lines until the timeout period has been exceeded."
					+ " If timeout is set to -1, processing continues until the command processor is forced"
					+ " to end.",
					"name, file", "regex, replace, messageFormat, timeout, blockStartRegex, excludeRegex" 
					+ ", encoding");
			case SHARELINKWITHUSER: return new ActionHelp("shareLinkWithUser",
					"Share a link with a user.", "mentionName or email or name, link", "message");
			case SHAREFILEWITHUSER: return new ActionHelp("shareFileWithUser",
					"Share a file with a user.", "mentionName or email or name, file", "message, fileName");

			default: return null;
			}
		}

	/**
	 * Returns the comma-separated key columns for an action's database output. The name is
	 * uppercased first, so any case works: "getRoomList" becomes GETROOMLIST and gives "id".
	 * Unmatched names give an empty string, and a null name throws NullPointerException from
	 * toUpperCase.
	 */
	protected String getDefaultDbTableKeys(String action)
		{
		switch(Action.toAction(action.toUpperCase()))
			{
			// Members and participants share one key made of id plus mention_name.
			case GETROOMMEMBERLIST: case GETROOMPARTICIPANTLIST: return "id,mention_name";

			case GETROOMHISTORYLIST: case GETUSERHISTORYLIST: return "message_id";

			case GETROOMLIST: case GETUSERLIST: case GETEMOTICONLIST: return "id";
				
				case GETCLIENTINFO: return "client,version,name";

			default: return "";
			}
		}

	public String getClientName()
		{
		return "hipchat";
		}

	/**
	 * Registers the HipChat options after the superclass options, so the shared parameters are
	 * defined first. Option help strings that list valid values read them from RemoteRoom,
	 * RemoteEmoticon and RemotePresence when parameters are added.
	 */
	protected void addParameters()
		{
		super.addParameters();
		addOption("name", "Entity name. In most cases, an entity's numeric id"
				+ " can be a substitute for a name. Example: user, room, or emoticon name."
				+ " Room and user names are restricted to 50 characters or less.");
		addOption("newName", "New entity name for an update.");
		addOption("room", "Room name or id.");
		addOption("topic", "Room topic.");
		addOption("owner", "Room owner by name or id.");
		addOption("message", "A text (default) or html message. Message length is limited to"
				+ " 10000 characters.");
		addOption("messageFormat", "Format of the message."
				+ " Valid values are: text, html. Default is text.");
		addOption("link", "An absolute link to share.");
		// The room access option defaults to "public" when not supplied.
		addOption("access", "Room access setting. Valid values are: "
				+ RemoteRoom.ACCESS.getListOfValues(), "public");
		addOption("color", "Background color of a message. Default is yellow.");
		addOption("colour", "Background colour of a message. Default is yellow.");
		addOption("type", "Emoticon type. Valid values are: "
				+ RemoteEmoticon.TYPE.getListOfValues() + ". Default is "
				+ RemoteEmoticon.TYPE.getDefault() + ".");
		addOption("startDate", "Earliest date to get history data."
				+ " Default is recent to get the most recent 75 entries.");
		addOption("endDate", "Latest date for history entries."
				+ " Default to now.");
		addOption("replacement", "Replacement string when matching content"
				+ " with a regular expression."
				+ " Use $1 and similar for capture groups.");
		addOption("blockStartRegex", "Regular expression for determining the start of a"
				+ " block of lines for sendMessagesFromFile."
				+ " A line matching this regex will indicate the end of a previous block and"
				+ " the start of a new block of lines."
				+ " A special value of @log will provide standard handling of Atlassian"
				+ " default style log files including exceptions.");
		addOption("excludeRegex", "Regular expression for determining if a individual line should be excluded when"
				+ " using sendMessagesFromFile. This excludes any matching line from being sent"
				+ " whether it is part of a block or not. It has no impact on block determination,"
				+ " other block lines will not be excluded. Exclude takes precendence over include filtering.");
		// Default 0 for timeout; the help text defines -1 as an infinite wait.
		addIntegerOption("timeout", "Seconds to wait looking for lines to be"
			+ " appended to a file. Use -1 for infinite wait.", 0);

		addSwitch("notify", "Whether a message should trigger a user notification respecting"
				+ " recipient's notification preferences.");
		addSwitch("includePrivate", "Include private rooms in the list.");
		addSwitch("includeArchived", "Include archived rooms in the list.");
		addSwitch("includeGuests", "Include guests in the list.");
		addSwitch("includeOffline", "Include users with offline status in the list.");
		addSwitch("includeDeleted", "Include deleted users in the list.");
		
		addSwitch("guestAccess", "Allow access to the room by non-users via a guest URL.");
		addSwitch("disableGuestAccess", "Disallow access to the room by non-users.");
		addSwitch("archive", "Archive the room.");
		addSwitch("unarchive", "Unarchive the room.");
		addSwitch("isAdmin", "Set user to be an administrator.");
		addSwitch("isNotAdmin", "Set user to not be an administrator. Default for created users.");

		addSwitch("autoWait", "HipChat limits the rate of requests it will handle in a period of time."
				+ " Use this switch to automatically handle rate limit failures and retry."
				+ " The action may take a few minutes to complete."
				+ " Do not use this switch in performance critical contexts like JIRA post functions"
				+ " or Confluence renderings.");
		addSwitch("autoSplit", "Automatically attempt to split messages that exceed"
				+ " HipChat's maximum message length. Messages with lines within the length limit"
				+ " qualify for auto splitting.");

		addOption("regex", "Regular expression for including matching content. For example, used to subset lists of rooms.");
		addOption("request", "URL fragment for a request.");
		addOption("requestParameters", "URL request parameters or post data.");
		addOption("mimeType", "File mime type if you want to override automatic determination by file extension.");
		addSwitch("accending", "Order history in date accending order (earliest first).");
		addOption("email", "User email. Email can be used to uniquely identify a user.");
		addOption("newEmail", "New email address for updating a user.");
		addOption("title", "Job title for a user.");
		addOption("userPassword", "User password for user management actions.");
		addOption("timeZone", "User timeZone. See https://docs.example/wiki/time-zones.");
		addOption("mentionName", "Mention name for a user.");
		addOption("newMentionName", "New mention name for updating a user.");
		addOption("fileName", "Name of file when shared."
				+ " Defaults to the name of the file represented by the file parameter.");
		addOption("status", "Presence status of a user."
				+ " Valid values are " + RemotePresence.SHOW.getListOfValues() + ".");
		
		// Integer.MAX_VALUE as the default lets every list action treat an unset limit as
		// unbounded while still reading it with getInt.
		addIntegerOption("limit", "Maximum number of entries to return.", Integer.MAX_VALUE);
		}

	/**
	 * Defines the token as a JSAP FlaggedOption with short flag -t and long flag --token, string
	 * parsing and no default. The false argument makes it optional at parse time; handleRequest
	 * enforces it through verifyRequiredToken for actions other than getClientInfo and
	 * renderRequest.
	 */
	protected void addParametersForCredentials()
		{
		parameterList.add(new FlaggedOption("token", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 't',
				"token", "Authentication token for remote access. Obtain the 40 character token"
				+ " by logging in to HipChat and going to"
				+ " 'Account Settings' then 'API access'."));
		}

	/**
	 * Fetches or reuses the cached server information first, then either delegates to the remote
	 * helper's formatted output when outputFormat is above 1 or returns a one-line message with
	 * the base URL through standardFinishNew.
	 */
	public String getServerInfo() throws CliClient.ClientException, RemoteRestException
		{
		ServerInfo info = getRemoteServerInfo();

		if(jsapResult.getInt("outputFormat") > 1) return getAppfireRemoteHelper().getServerInfoWithFormat();
	
		String message = "HipChat url: " + info.getBaseUrl();
	
		return standardFinishNew("", message);
		}

	/**
	 * Returns the cached ServerInfo, filling it on first use. A child client whose parent is a
	 * HipchatClient takes the parent's value, which the parent may in turn fetch, so a chain of
	 * clients makes at most one capabilities request; otherwise this client fetches it with
	 * getServerInfoAlternate.
	 */
	public ServerInfo getRemoteServerInfo()
			throws ClientException, RemoteRestException
		{
		if(serverInfo == null)
			{
			// The null test is redundant with instanceof, which is already false for null.
			if(parentClient != null && parentClient instanceof HipchatClient)
				serverInfo = ((HipchatClient)parentClient).getRemoteServerInfo();
			else serverInfo = getServerInfoAlternate();
			}
		return serverInfo;
		}

	/**
	This method retrieves the ServerInfo from the HipChat server.

	@return		ServerInfo for the remote application
	*/
	public ServerInfo getServerInfoAlternate()
			throws ClientException, RemoteRestException
		{
		// Always builds a new object and overwrites the cache, even if one was stored, so each
		// call makes a fresh request.
		serverInfo = new ServerInfo();
		serverInfo.setProduct("HipChat");
		serverInfo.setConnectorAvailable(false);
		serverInfo.setLicenseMessage("Not available");

		// Response time is measured in milliseconds around the capabilities call only; a call
		// taking from 1000 to 1250 ms stores 250.
		long responseTime = System.currentTimeMillis();
		JSONObject json = getCapabilities();
		responseTime = System.currentTimeMillis() - responseTime;

		// The links value is read as a string and parsed again as JSON before its homepage entry
		// becomes the base URL.
		serverInfo.setBaseUrl(JsonUtils.getString(JsonUtils.getJson(
				JsonUtils.getString(json, "links")), "homepage"));

		serverInfo.setResponseTime(responseTime);
		// Passes the same ServerInfo to the remote helper, so the helper's formatted output in
		// getServerInfo reads the values set here.
		getAppfireRemoteHelper().setServerInfo(serverInfo);

		return serverInfo;
		}

	/**
	 * Sends a raw request built from the request and requestParameters options, both run through
	 * findReplace first, and returns the response text as produced by the remote helper.
	 */
	public String renderRequest() throws CliClient.ClientException, RemoteRestException
		{
		String request = findReplace(getString("request"));
		String requestParameters = findReplace(getString("requestParameters"));
		DefaultRemoteHelper.RequestType requestType = CliUtils.getRequestType(getString("requestType"));

		// Post data is computed from the parameters before requestParameters is reassigned, so
		// both values come from the same original string, each selected by requestType.
		String postData = CliUtils.getPostData(requestType, requestParameters);
		requestParameters = CliUtils.getRequestParameters(requestType,
			requestParameters);

		return getRemoteHelper().renderRequest(requestType, request,
				requestParameters, postData);
		}


	/**
	 * Issues a GET with JSON content type to /capabilities with empty parameters and post data,
	 * then reads the parsed response back from the helper. The response is taken from the helper's
	 * state rather than a return value, so it must be read before another request on the same
	 * helper replaces it.
	 */
	public JSONObject getCapabilities()
			throws CliClient.ClientException, RemoteRestException
		{
		String request = "/capabilities";
		getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON,
				request, "", "", null, false);

		return getRemoteHelper().getResponseJson();
		}
	}
