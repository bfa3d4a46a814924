/*
 * Turns command-line parameters into REST calls that create, read, update, delete, list, message
 * and share content with HipChat users. Each public action reads its options from the shared
 * client and builds a JSON or multipart body. It sends the body through restRequest and then reads
 * the result with client.getResponseJson(), so each response must be read right after its own
 * request, before any other call. Commands that act on one user resolve the target through
 * getRequiredUserFromParameters, which may first fetch the whole user list to turn a display name
 * into an @mention name. Messages over 10000 characters are sent as a shared text file instead of
 * as a message.
 */
package org.ellaria.hipchat.cli;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient.RemoteRestException;
import org.ellaria.common.cli.AbstractRestClient.RequestContentType;
import org.ellaria.common.cli.AbstractRestClient.RequestType;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.hipchat.cli.objects.RemoteSimpleUser;
import org.ellaria.hipchat.cli.objects.RemoteUser;

/**
 * Manipulates user objects via command line.
 */
public class UserHelper extends Helper {

	public UserHelper(HipchatClient client) {
		super(client);
	}

	// PUBLIC API

	/**
	 * @return success message
	 */
	protected String createUser() throws ClientException, RemoteRestException {
		// Collect data from parameters.
		String name = client.getRequiredString("name");
		String email = client.getRequiredString("email");
		// The mention name defaults to the display name, with every non-word character removed by
		// generateMentionName, so "Jane O'Neil" becomes "JaneONeil".
		String mentionName = generateMentionName(client.getString("mentionName", name));
		String password = client.getString("userPassword");
		String title = client.getString("title");
		String timeZone = client.getString("timeZone");
		// Admin status is true only when the isAdmin flag is present; there is no way to ask for
		// false here.
		boolean isAdmin = client.getJsapResult().userSpecified("isAdmin");

		// Create user.
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("mention_name", mentionName);
		if (StringUtils.isNotBlank(title)) {
			json.put("title", title);
		}
		if (StringUtils.isNotBlank(email)) {
			json.put("email", email);
		}
		if (StringUtils.isNotBlank(password)) {
			json.put("password", password);
		}
		if (StringUtils.isNotBlank(timeZone)) {
			json.put("timezone", timeZone);
		}
		if (isAdmin) {
			json.put("is_group_admin", true);
		}

		restRequest(RequestType.POST, RequestContentType.JSON, RemoteSimpleUser.getRequestBase(), "",
				json.toString());
		// The POST response carries the new user's id, which is read from the create call itself.
		JSONObject jsonResponse = client.getResponseJson();
		long id = CliUtils.getLong(jsonResponse, "id");
		// The id and mention name go into the client's replace map so later steps using that map
		// can refer to the created user.
		client.getReplaceMap().put("userId", Long.toString(id));
		client.getReplaceMap().put("mentionName", mentionName);

		// Verify admin.
		RemoteUser remoteUser = getUser(Long.toString(id));
		if (remoteUser.getIsAdmin() != isAdmin) {
			updateUser(remoteUser, null, null, null, null, null, null, isAdmin);
		}
		return "User created with id: " + id + ", mention name: " + mentionName + ", XMPP id: "
				+ remoteUser.getXmppId() + ".";
	}

	/**
	 * @return success message
	 */
	protected String updateUser() throws ClientException, RemoteRestException {
		// Collect data from parameters.
		RemoteUser remoteUser = getUser(getRequiredUserFromParameters());
		String newEmail = client.getString("newEmail");
		String newName = client.getString("newName");
		String newMentionName = client.getString("newMentionName");
		String password = client.getString("userPassword");
		String title = client.getString("title");
		String timeZone = client.getString("timeZone");
		// Admin status is tri-state: isNotAdmin wins when both flags are given, and null leaves
		// is_group_admin out of the update body.
		Boolean isAdmin = null;
		if (client.getJsapResult().userSpecified("isNotAdmin")) {
			isAdmin = false;
		} else if (client.getJsapResult().userSpecified("isAdmin")) {
			isAdmin = true;
		}
		updateUser(remoteUser, StringUtils.isNotBlank(newEmail) ? newEmail : remoteUser.getEmail(),
				StringUtils.isNotBlank(newName) ? newName : remoteUser.getName(),
				StringUtils.isNotBlank(newMentionName) ? newMentionName : remoteUser.getMentionName(),
				title, password, timeZone, isAdmin);
		return "User with id: " + remoteUser.getId() + " updated.";
	}

	/**
	 * Update an existing user, keeping current email, name and mention name when new ones are blank.
	 */
	protected void updateUser(RemoteUser remoteUser, String newEmail, String newName, String newMentionName,
			String title, String password, String timeZone, Boolean isAdmin) throws ClientException,
			RemoteRestException {
		JSONObject json = new JSONObject();
		// Email, name and mention_name are always in the body. A blank or null argument falls back
		// to the user's current value, so callers can pass null for any field they want unchanged.
		json.put("email", StringUtils.isNotBlank(newEmail) ? newEmail : remoteUser.getEmail());
		json.put("name", StringUtils.isNotBlank(newName) ? newName : remoteUser.getName());
		json.put("mention_name", StringUtils.isNotBlank(newMentionName) ? newMentionName
				: remoteUser.getMentionName());
		if (StringUtils.isNotBlank(title)) {
			json.put("title", title);
		}
		if (StringUtils.isNotBlank(password)) {
			json.put("password", password);
		}
		if (StringUtils.isNotBlank(timeZone)) {
			json.put("timezone", timeZone);
		}
		if (isAdmin != null) {
			json.put("is_group_admin", isAdmin);
		}

		// The URL is built from the current email, not the new one, so a user whose email is being
		// changed is still addressed by the old address.
		restRequest(RequestType.PUT, RequestContentType.JSON, RemoteSimpleUser.getRequest(remoteUser.getEmail()),
				"", json.toString());
	}

	/**
	 * @return success message, throws exception if not found
	 */
	protected String deleteUser() throws ClientException, RemoteRestException {
		// The name passed on may be an @mention name, an email, or a mention name found by looking
		// up a display name.
		return deleteUser(getRequiredUserFromParameters());
	}

	/**
	 * @return success message, throws exception if not found
	 */
	protected String deleteUser(String name) throws ClientException, RemoteRestException {
		client.restRequest(RequestType.DELETE, RequestContentType.JSON, RemoteSimpleUser.getRequest(name),
				"", "");
		return "'" + name + "' deleted.";
	}

	/**
	 * @return success message, throws exception if not found
	 */
	protected String getUser() throws ClientException, RemoteRestException {
		RemoteUser remoteUser = getUser(getRequiredUserFromParameters());

		// Save results to screen and/or file.
		String message = "Information for user: " + remoteUser.getName();
		return client.standardFinish(message, remoteUser.getFormattedOutput(),
				client.getString("encoding"));
	}

	/**
	 * @return user, throws exception if not found
	 */
	protected RemoteUser getUser(String name) throws ClientException, RemoteRestException {
		restRequest(RequestType.GET, RequestContentType.JSON, RemoteSimpleUser.getRequest(name), "", "");
		// The RemoteUser is built from the JSON of the GET just sent.
		return new RemoteUser(client.getResponseJson());
	}

	/**
	 * @return single result, throws exception if not found
	 */
	protected RemoteSimpleUser lookupUser(String name) throws ClientException, RemoteRestException {
		// With LITERAL and matches(), the whole name must equal the given text exactly, so "Jane"
		// does not match "Jane Doe". Guests and deleted users are left out of the search.
		List<RemoteSimpleUser> list = getUserList(Pattern.compile(name, Pattern.LITERAL), false,
				false);
		// No match and several matches are both errors, so the caller always gets exactly one
		// user.
		if (list.size() == 0) {
			throw new ClientException("No user found with name: " + name);
		}
		if (list.size() > 1) {
			throw new ClientException("Could not find a unique user with name: " + name);
		}
		return list.get(0);
	}

	/**
	 * @return success message
	 */
	protected String getUserList() throws ClientException, RemoteRestException {
		List<RemoteSimpleUser> list = getUserList(client.getRegexPattern(),
				client.getJsapResult().userSpecified("includeGuests"),
				client.getJsapResult().userSpecified("includeDeleted"));
		StringBuilder builder = new StringBuilder();
		// The CSV header is written only when the output is not being appended to an existing
		// file, so appended runs do not repeat it.
		if (!client.isExistingFileWithAppend()) { // Only include headers when starting with a new file.
			builder.append(RemoteSimpleUser.getCsvHeader());
			builder.append('\n');
		}
		for (RemoteSimpleUser user : list) {
			user.appendCsv(builder);
			builder.append('\n');
		}

		// Save results to screen and/or file.
		String message = list.size() + " users in list";
		// With no users the content is empty, which drops the header too; the message still
		// reports "0 users in list".
		return client.standardFinish(message, ((list.size() > 0) ? builder.toString() : ""),
				client.getString("encoding"),
				client.getJsapResult().userSpecified("append"));
	}

	/**
	 * @return users whose name matches the pattern (all users if pattern is null)
	 */
	protected List<RemoteSimpleUser> getUserList(Pattern pattern, boolean includeGuests,
			boolean includeDeleted) throws ClientException, RemoteRestException {
		List<RemoteSimpleUser> list = new ArrayList<RemoteSimpleUser>();

		// Run REST command.
		Map<String, String> parameters = new HashMap<String, String>();
		// The server filters guests and deleted users through query flags sent as "true" or
		// "false"; name filtering happens locally below.
		parameters.put("include-guests", Boolean.toString(includeGuests));
		parameters.put("include-deleted", Boolean.toString(includeDeleted));
		restRequest(RequestType.GET, RequestContentType.JSON, RemoteSimpleUser.getRequestBase(),
				parameters, "");

		List<JSONObject> jsonList = CliUtils.getJsonArray(client.getResponseJson(), "items");
		for (JSONObject jsonRoom : jsonList) {
			RemoteSimpleUser user = new RemoteSimpleUser(jsonRoom);
			// A null pattern keeps every user; otherwise the pattern must match the whole name,
			// not just part of it.
			if (pattern == null || pattern.matcher(user.getName()).matches()) {
				list.add(user);
			}
		}
		return list;
	}

	/**
	 * @return success message
	 */
	protected String sendMessage(String name, String inMessage, String file, String messageFormat)
			throws ClientException, RemoteRestException {
		String message = inMessage;

		// An empty file string means no file. Otherwise the file's text, after find-and-replace,
		// is added after the given message; without a file the message parameter is checked
		// instead.
		if (!file.equals("")) {
			message += client.findReplace(client.getFileAsString(file,
					client.getString("encoding")));
		} else { // require a message when no file is given
			client.verifyRequiredString("message", "file");
		}

		sendMessage(name, message, messageFormat);

		String fileMessage = "";
		// This uses the same 10000-character threshold as sendMessage(name, message, format), so
		// the reply says "as a file" exactly when the message was shared as a file.
		if (message.length() > 10000) {
			fileMessage = " as a file";
		}
		return "Message sent to '" + name + "'" + fileMessage + ".";
	}

	/**
	 * Send a simple message to a single user.
	 */
	protected void sendMessage(String name, String message, String messageFormat)
			throws ClientException, RemoteRestException {
		// Share file if message is too long.
		if (message.length() > 10000) {
			File file = HipchatCommon.generateTempFile(message);
			shareFile(name, file.getAbsolutePath(), "message-content.txt",
					HipchatCommon.getMessageExcerpt(message), "text/plain");
		} else { // Send message.
			JSONObject json = new JSONObject();
			json.put("message", message);
			// The message notifies the user only when the notify flag is given.
			json.put("notify", client.getJsapResult().userSpecified("notify"));
			if (StringUtils.isNotBlank(messageFormat)) {
				json.put("message_format", messageFormat);
			}

			restRequest(RequestType.POST, RequestContentType.JSON, RemoteUser.getRequestForMessage(name), "",
					json.toString());
		}
	}

	/**
	 * @return success message
	 */
	protected String shareLink(String name, String link, String message) throws ClientException,
			RemoteRestException {
		// Share comments over 1000 characters are rejected here, before any request is sent.
		if (message.length() > 1000) {
			throw new ClientException(HipchatCommon.getShareMessageTooLongError());
		}

		JSONObject json = new JSONObject();
		json.put("link", link);
		// A blank comment is left out, so only the link is sent.
		if (StringUtils.isNotBlank(message)) {
			json.put("message", message);
		}

		restRequest(RequestType.POST, RequestContentType.JSON, RemoteUser.getRequestForShareLink(name), "",
				json.toString());

		return "Link shared with user '" + name + "'.";
	}

	/**
	 * @return success message
	 */
	protected String shareFile(String name, String fileString, String fileName, String message,
			String mimeType) throws ClientException, RemoteRestException {
		if (message.length() > 1000) {
			throw new ClientException(HipchatCommon.getShareMessageTooLongError());
		}

		File file = new File(fileString);
		// The body is multipart/related and is built by getFilePostData from the comment, the file
		// content, the name to show and the MIME type.
		restRequest(RequestType.POST, RequestContentType.MULTIPART_RELATED,
				RemoteUser.getRequestForShareFile(name), "",
				getFilePostData(message, file, fileName, mimeType));

		return "File shared with user '" + name + "'.";
	}

	/**
	 * @return success message
	 */
	protected String updatePhoto() throws ClientException, RemoteRestException {
		String name = getRequiredUserFromParameters();
		String file = client.getRequiredString("file");

		JSONObject json = new JSONObject();
		// The photo is sent as base64 text of the image, re-encoded in the format named by the
		// file's extension.
		json.put("photo", imageFileToString(file));

		restRequest(RequestType.PUT, RequestContentType.JSON, RemoteUser.getRequestForPhoto(name), "",
				json.toString());

		return "Photo updated for '" + name + "'.";
	}

	/**
	 * @return success message
	 */
	protected String deletePhoto() throws ClientException, RemoteRestException {
		String name = getRequiredUserFromParameters();

		restRequest(RequestType.DELETE, RequestContentType.JSON, RemoteUser.getRequestForPhoto(name), "",
				"");

		return "Photo deleted for '" + name + "'.";
	}

	// HELPER METHODS

	/**
	 * @return user name, throws exception if not found
	 */
	protected String getRequiredUserFromParameters() throws ClientException, RemoteRestException {
		String name = client.getRequiredString("mentionName", "email", "name");

		// Check if @mention name specified.
		boolean isNameUsed = StringUtils.isBlank(client.getString("email"))
				&& StringUtils.isBlank(client.getString("mentionName"));
		if (isNameUsed) { // Force lookup here to handle @mention, name or invalid mention name.
			// A value like "@JaneDoe" passes through unchanged. A value like "Jane Doe" needs a
			// lookup of the unique user with exactly that name, and that user's mention name with
			// "@" added is used.
			if (!isMentionName(name)) {
				name = "@" + lookupUser(name).getMentionName();
			}
		} else { // Always prepend a specified mention name with the @ if needed.
			// A mention name given without "@" gets one added, so "JaneDoe" becomes "@JaneDoe". An
			// email is left as it is.
			if (StringUtils.isNotBlank(client.getString("mentionName")) && !isMentionName(name)) {
				name = "@" + name;
			}
		}

		return name;
	}

	/**
	 * @return mention name version of a standard name
	 */
	protected String generateMentionName(String name) {
		// \W matches anything but letters, digits and underscore, so spaces, punctuation and "@"
		// are all removed.
		return name.replaceAll("\\W", "");
	}

	/**
	 * @return true if name starts with @ and matches the generated version of itself
	 */
	protected boolean isMentionName(String name) {
		// Because generateMentionName also strips the leading "@", "@jane" gives "jane", which
		// equals the text after "@", so it is true. "@jane doe" gives "janedoe", which does not
		// equal "jane doe", so it is false.
		return name.startsWith("@") && name.substring("@".length()).equals(generateMentionName(name));
	}

	/**
	 * @return a base64 encoding of an image.
	 */
	public static String imageFileToString(String fileName) throws ClientException {
		String imageString = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		File file = new File(fileName);

		try {
			BufferedImage image = ImageIO.read(file);
			// ImageIO.read returns null when no reader knows the file, and write returns false
			// when no writer exists for the extension's format. Both become an IOException, which
			// is then wrapped in a ClientException.
			if (image == null || !ImageIO.write(image, CliUtils.getExtension(fileName), stream)) {
				throw new IOException("No image reader or writer for file: " + fileName);
			}

			byte[] imageBytes = stream.toByteArray();
			imageString = new Base64().encodeToString(imageBytes);
		} catch (IOException exception) {
			throw new ClientException("Error processing image. Exception: " + exception.toString());
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ignore) {
				;
			}
		}

		return imageString;
	}

	/**
	 * @return success message
	 */
	protected String inviteUserToGroup(String email, String name, String title, String timeZone)
			throws ClientException, RemoteRestException {
		JSONObject json = new JSONObject();
		json.put("email", email);
		json.put("name", name);
		if (StringUtils.isNotBlank(title)) {
			json.put("title", title);
		}

		try {
			restRequest(RequestType.POST, RequestContentType.JSON, RemoteUser.getRequestForInvite(), "",
					json.toString());
		} catch (RemoteRestException exception) {
			// A missing-URL error from the invite endpoint is reported as an unsupported action;
			// every other remote error is rethrown unchanged.
			if (exception.getMessage().contains("URL was not found")) {
				throw new ClientException("Action not supported for HipChat Server at this time.");
			}
			throw exception;
		}

		// The invite response is read right after the POST and turned into the user whose details
		// are shown.
		RemoteUser remoteUser = new RemoteUser(client.getResponseJson());
		if (StringUtils.isNotBlank(timeZone)) {
			try {
				// The invite body cannot carry a time zone, so it is set by a separate PUT
				// addressed by the invited user's email. A failure only prints a notice, and the
				// invite is still reported.
				updateUser(remoteUser, null, null, null, null, null, timeZone, null);
				remoteUser.setTimeZone(timeZone);
			} catch (RemoteRestException exception) {
				client.getOut().println(
						"Ignore error attempting to set timeZone. Error: " + exception.getMessage());
			}
		}

		// Save results to screen and/or file.
		String message = email + " invited to join group as '" + name + "'."
				+ (client.getJsapResult().userSpecified("file") ? " Details" : "");
		return client.standardFinish(message, remoteUser.getFormattedOutput(),
				client.getString("encoding"),
				client.getJsapResult().userSpecified("append"));
	}

}
