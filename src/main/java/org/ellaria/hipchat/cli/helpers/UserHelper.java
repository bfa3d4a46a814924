/*
 * Runs the user commands of a command-line client against a chat service's REST user endpoints:
 * creating, updating, deleting, showing and listing users, sending direct messages, sharing links
 * and files, setting or removing photos, and inviting people to the group. Each public command
 * reads options from the client, builds a JSON body, sends it with the inherited restRequest, then
 * reads the reply from the client's remote helper. Because the reply is read from that helper and
 * not returned by the call, each read must directly follow its own request. Most commands first
 * resolve the target user through getRequiredUserFromParameters, which may itself issue list
 * requests.
 */
package org.ellaria.hipchat.cli.helpers;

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
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.hipchat.cli.HipchatClient;
import org.ellaria.hipchat.cli.HipchatCommon;
import org.ellaria.hipchat.cli.objects.RemotePresence;
import org.ellaria.hipchat.cli.objects.RemoteSimpleUser;
import org.ellaria.hipchat.cli.objects.RemoteUser;

/**
 * Every request goes through the HipchatClient given to the constructor, which supplies the
 * options, the remote helper holding the last response, and output formatting.
 */
public class UserHelper extends Helper {
    public UserHelper(HipchatClient client) {
        super(client);
    }

    public String createUser() throws CliClient.ClientException, CliClient.RemoteRestException {
        String name = client.getRequiredString("name");
        String email = client.getRequiredString("email");
        // The mention name defaults to the name and is always stripped of non-word characters, so
        // "Jane Doe-Smith" becomes "JaneDoeSmith".
        String mentionName = generateMentionName(client.getString("mentionName", name));
        String password = client.getString("userPassword");
        String title = client.getString("title");
        String timeZone = client.getString("timeZone");
        // Admin is requested only when the isAdmin flag is present. Without the flag,
        // is_group_admin is left out of the create body.
        boolean isAdmin = client.getJsapResult().userSpecified("isAdmin");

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

        restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON, RemoteSimpleUser.getRequestBase(), "", json.toString());
        JSONObject jsonResponse = client.getRemoteHelper().getResponseJson();
        // The new user's id comes from the create response. It is used below to fetch the full
        // user record.
        long id = JsonUtils.getLong(jsonResponse, "id");

        // Stores the new id and mention name in the client's replace map under the keys userId and
        // mentionName.
        client.getReplaceMap().put("userId", Long.toString(id));
        client.getReplaceMap().put("mentionName", mentionName);

        // This GET replaces the create response held by the remote helper. It supplies both the
        // admin flag checked next and the XMPP id shown in the result.
        RemoteUser remoteUser = getUser(Long.toString(id));
        // if the admin setting of the created user does not match the request, update it
        if (remoteUser.getIsAdmin() != isAdmin) {
            // The nulls make updateUser fall back to the stored email, name and mention name, and
            // omit title, password, time zone and presence, so only the admin flag changes.
            updateUser(remoteUser, null, null, null, null, null, null, isAdmin, null, null);
        }

        return "User created with id: " + id + ", mention name: " + mentionName + ", XMPP id: " + remoteUser.getXmppId() + ".";
    }

    public String updateUser() throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteUser remoteUser = getUser(getRequiredUserFromParameters());

        String newEmail = client.getString("newEmail");
        String newName = client.getString("newName");
        String newMentionName = client.getString("newMentionName");
        String password = client.getString("userPassword");
        // A null title or time zone means the option was not given, so the current value is kept
        // below.
        String title = client.getStringOrNull("title");
        String timeZone = client.getStringOrNull("timeZone");
        // Starts from the user's current admin flag. If isNotAdmin and isAdmin are both given,
        // isNotAdmin wins.
        Boolean isAdmin = remoteUser.getIsAdmin();
        if (client.getJsapResult().userSpecified("isNotAdmin")) {
            isAdmin = false;
        } else if (client.getJsapResult().userSpecified("isAdmin")) {
            isAdmin = true;
        }

        RemotePresence.SHOW status = RemotePresence.SHOW.toShow(client.getStringOrNull("status"));
        String comment = client.getStringOrNull("comment");

        // Each new value that is blank or absent is replaced by the user's current value, so the
        // PUT never clears email, name or mention name.
        updateUser(remoteUser, StringUtils.isNotBlank(newEmail) ? newEmail : remoteUser.getEmail(),
                StringUtils.isNotBlank(newName) ? newName : remoteUser.getName(),
                StringUtils.isNotBlank(newMentionName) ? newMentionName : remoteUser.getMentionName(),
                title != null ? title : remoteUser.getTitle(), password, timeZone != null ? timeZone : remoteUser.getTimeZone(),
                isAdmin, status, comment);

        return "User with id: " + remoteUser.getId() + " updated.";
    }

    /**
     * Email, name and mention_name are always sent, falling back to remoteUser's values. Title,
     * password, time zone and admin are added only when given. The PUT is addressed by the user's
     * current email, so a changed email still targets the existing account.
     */
    protected void updateUser(RemoteUser remoteUser, String newEmail, String newName, String newMentionName, String title, String password, String timeZone, Boolean isAdmin, RemotePresence.SHOW status, String comment) throws CliClient.ClientException, CliClient.RemoteRestException {
        JSONObject json = new JSONObject();
        json.put("email", StringUtils.isNotBlank(newEmail) ? newEmail : remoteUser.getEmail());
        json.put("name", StringUtils.isNotBlank(newName) ? newName : remoteUser.getName());
        json.put("mention_name", StringUtils.isNotBlank(newMentionName) ? newMentionName : remoteUser.getMentionName());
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
        // A presence object is added only when a status or comment exists. Its show field comes
        // from status and its status field comes from comment.
        if (status != null || comment != null) {
            JSONObject presenceJson = new JSONObject();
            json.put("presence", presenceJson);
            if (status != null) {
                presenceJson.put("show", status.toString());
            }
            if (comment != null) {
                presenceJson.put("status", comment);
            }
        }

        try {
            restRequest(DefaultRemoteHelper.RequestType.PUT, DefaultRemoteHelper.RequestContentType.JSON, RemoteSimpleUser.getRequest(remoteUser.getEmail()), "", json.toString());
        } catch (CliClient.RemoteRestException exception) {
            // admin setting cannot be changed for yourself, so retry without it
            if (client.getRemoteHelper().getResponseCode() == 403 && exception.getMessage().contains("yourself")) {
                json.remove("is_group_admin");
                restRequest(DefaultRemoteHelper.RequestType.PUT, DefaultRemoteHelper.RequestContentType.JSON, RemoteSimpleUser.getRequest(remoteUser.getEmail()), "", json.toString());
            } else {
                throw exception;
            }
        }
    }

    public String deleteUser() throws CliClient.ClientException, CliClient.RemoteRestException {
        return deleteUser(getRequiredUserFromParameters());
    }

    /**
     * Sends a DELETE for the given identifier, which may be a mention name or email, and echoes
     * the identifier in quotes.
     */
    protected String deleteUser(String name) throws CliClient.ClientException, CliClient.RemoteRestException {
        client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.DELETE, DefaultRemoteHelper.RequestContentType.JSON, RemoteSimpleUser.getRequest(name), "", "");
        return "'" + name + "' deleted.";
    }

    public String getUser() throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteUser remoteUser = getUser(getRequiredUserFromParameters());
        String message = "Information for user: " + remoteUser.getName();
        return client.standardFinishNew(message, remoteUser.getFormattedOutput());
    }

    /**
     * Fetches one user by identifier and wraps the response JSON as a RemoteUser.
     */
    protected RemoteUser getUser(String name) throws CliClient.ClientException, CliClient.RemoteRestException {
        restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON, RemoteSimpleUser.getRequest(name), "", "");
        return new RemoteUser(client.getRemoteHelper().getResponseJson());
    }

    /**
     * The pattern is LITERAL and is checked with matches(), so only users whose whole name equals
     * the argument count. For example, "Ann" does not select "Anna". Guests and deleted users are
     * excluded. Zero matches or more than one match both raise a ClientException.
     */
    protected RemoteSimpleUser lookupUser(String name) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteSimpleUser> list = getUserList(Pattern.compile(name, Pattern.LITERAL), false, false, Integer.MAX_VALUE);
        if (list.size() == 0) {
            throw new CliClient.ClientException("No user found with name: " + name);
        }
        if (list.size() > 1) {
            throw new CliClient.ClientException("Could not find a unique user with name: " + name);
        }
        return list.get(0);
    }

    // gets the user list for the whole group, following paging until the limit is reached
    public String getUserList(int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteSimpleUser> list = getUserList(pattern, client.getJsapResult().userSpecified("includeGuests"),
                client.getJsapResult().userSpecified("includeDeleted"), limit);
        StringBuilder builder = new StringBuilder();
        // The CSV header is written only when the output is not being appended to an existing
        // file.
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteSimpleUser.getCsvHeader()).append('\n');
        }
        for (RemoteSimpleUser user : list) {
            user.appendCsv(builder);
            builder.append('\n');
        }
        String message = list.size() + " users in list";
        // The second argument is true only when at least one user was found.
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * Requests pages of 1000 starting at index 0, 1000, 2000 and so on, keeping users whose whole
     * name matches the pattern; a null pattern keeps every user. The loop ends on an empty page or
     * once limit users are collected. For example, with limit 5 and 7 matches on the first page,
     * it stops after the fifth. A limit of zero or below stops after the first page and keeps at
     * most its first match.
     */
    protected List<RemoteSimpleUser> getUserList(Pattern pattern, boolean includeGuests, boolean includeDeleted, int limit) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteSimpleUser> list = new ArrayList<RemoteSimpleUser>();
        int startIndex = 0;
        int pageSize = 1000;
        Map<String,String> parameters = new HashMap<String, String>();
        parameters.put("include-guests", Boolean.toString(includeGuests));
        parameters.put("include-deleted", Boolean.toString(includeDeleted));
        parameters.put("max-results", Integer.toString(pageSize));
        while (true) {
            // Only start-index changes between pages. The other query parameters are reused from
            // the map.
            parameters.put("start-index", Integer.toString(startIndex));
            restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON, RemoteSimpleUser.getRequestBase(), parameters, "");
            List<JSONObject> itemList = JsonUtils.getJsonArray(client.getRemoteHelper().getResponseJson(), "items");
            // Paging ends only when the server returns no items, so one extra request follows the
            // last non-empty page.
            if (itemList.size() <= 0) {
                return list;
            }
            for (JSONObject jsonUser : itemList) {
                RemoteSimpleUser user = new RemoteSimpleUser(jsonUser);
                if (pattern == null || pattern.matcher(user.getName()).matches()) {
                    list.add(user);
                    if (list.size() >= limit) {
                        break;
                    }
                }
            }
            if (list.size() >= limit) {
                break;
            }
            startIndex += pageSize;
        }
        return list;
    }

    /**
     * When file is non-empty, its contents are read with the encoding option, passed through
     * findReplace and appended to the message. Otherwise verifyRequired checks that message or
     * file was given. file must not be null.
     */
    public String sendMessage(String name, String inMessage, String file, String messageFormat) throws CliClient.ClientException, CliClient.RemoteRestException {
        String message = inMessage;
        if (!file.equals("")) {
            message += client.findReplace(client.getFileAsString(file, client.getString("encoding")));
        } else {
            client.verifyRequired("message", "file");
        }
        sendMessage(name, message, messageFormat);
        // " as a file" is added under the same length test that sendMessage uses to choose a file
        // upload.
        return "Message sent to '" + name + "'" + (message.length() > HipchatCommon.MAX_MESSAGE_SIZE ? " as a file" : "") + ".";
    }

    public void sendMessage(String name, String message, String messageFormat) throws CliClient.ClientException, CliClient.RemoteRestException {
        // A message longer than MAX_MESSAGE_SIZE is written to a temporary file and shared as a
        // text/plain attachment, with an excerpt as its message. Shorter messages are posted as
        // JSON, with notify true only when the notify flag is present.
        if (message.length() > HipchatCommon.MAX_MESSAGE_SIZE) {
            shareFile(name, HipchatCommon.generateTempFile(message).getAbsolutePath(), HipchatCommon.GENERATED_FILE_NAME,
                    HipchatCommon.getMessageExcerpt(message), "text/plain");
        } else {
            JSONObject json = new JSONObject();
            json.put("message", message);
            json.put("notify", client.getJsapResult().userSpecified("notify"));
            if (StringUtils.isNotBlank(messageFormat)) {
                json.put("message_format", messageFormat);
            }
            restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON, RemoteUser.getRequestForMessage(name), "", json.toString());
        }
    }

    public String shareLink(String name, String link, String message) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Messages longer than MAX_MESSAGE_SIZE are rejected before any request is sent. message
        // must not be null.
        if (message.length() > HipchatCommon.MAX_MESSAGE_SIZE) {
            throw new CliClient.ClientException(HipchatCommon.getMessageTooLongError());
        }

        JSONObject json = new JSONObject();
        json.put("link", link);
        if (StringUtils.isNotBlank(message)) {
            json.put("message", message);
        }
        restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON, RemoteUser.getRequestForShareLink(name), "", json.toString());

        return "Link shared with user '" + name + "'.";
    }

    public String shareFile(String name, String fileString, String fileName, String message, String mimeType) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Applies the same length check as shareLink. The file is then sent as a multipart/related
        // body built by getFilePostData.
        if (message.length() > HipchatCommon.MAX_MESSAGE_SIZE) {
            throw new CliClient.ClientException(HipchatCommon.getMessageTooLongError());
        }

        File file = new File(fileString);
        restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.MULTIPART_RELATED, RemoteUser.getRequestForShareFile(name), "",
                getFilePostData(message, file, fileName, mimeType));

        return "File shared with user '" + name + "'.";
    }

    public String updatePhoto() throws CliClient.ClientException, CliClient.RemoteRestException {
        String name = getRequiredUserFromParameters();
        String file = client.getRequiredFileParameter();

        JSONObject json = new JSONObject();
        // The photo is sent as the Base64 text produced by imageFileToString.
        json.put("photo", imageFileToString(file));
        restRequest(DefaultRemoteHelper.RequestType.PUT, DefaultRemoteHelper.RequestContentType.JSON, RemoteUser.getRequestForPhoto(name), "", json.toString());

        return "Photo updated for '" + name + "'.";
    }

    public String deletePhoto() throws CliClient.ClientException, CliClient.RemoteRestException {
        String name = getRequiredUserFromParameters();

        restRequest(DefaultRemoteHelper.RequestType.DELETE, DefaultRemoteHelper.RequestContentType.JSON, RemoteUser.getRequestForPhoto(name), "", "");

        return "Photo deleted for '" + name + "'.";
    }

    // name is one of mentionName, email or name, in that order of preference
    // for name, a lookup is required because the API user is not the name but the mention name or email
    // for mention name, an "@" is required if it is not already there
    public String getRequiredUserFromParameters() throws CliClient.ClientException, CliClient.RemoteRestException {
        String name = client.getRequiredString("mentionName", "email", "name");
        // The plain name is used only when both email and mention name are blank. For example,
        // "Jane Doe" is looked up and becomes "@" plus that user's mention name. A name already
        // shaped like "@jane" is used directly.
        boolean isNameUsed = StringUtils.isBlank(client.getString("email")) && StringUtils.isBlank(client.getString("mentionName"));
        if (isNameUsed) {
            if (!isMentionName(name)) {
                name = "@" + lookupUser(name).getMentionName();
            }
        } else {
            // A mention name such as "jane" becomes "@jane". An email is passed through unchanged.
            if (StringUtils.isNotBlank(client.getString("mentionName"))) {
                if (!isMentionName(name)) {
                    name = "@" + name;
                }
            }
        }
        return name;
    }

    protected String generateMentionName(String name) {
        // \W removes every character except ASCII letters, digits and underscore, including any
        // leading "@".
        return name.replaceAll("\\W", "");
    }

    protected boolean isMentionName(String name) {
        // The name qualifies only if it starts with "@" and the rest holds only word characters.
        // "@jane_d" passes because stripping leaves "jane_d". "@jane.d" fails because stripping
        // gives "janed", which differs from "jane.d".
        return name.startsWith("@") && name.substring("@".length()).equals(generateMentionName(name));
    }

    /**
     * The image is decoded with ImageIO and re-encoded in the format named by the file extension,
     * so the Base64 text reflects the re-encoded bytes, not the original file.
     */
    public static String imageFileToString(String fileName) throws CliClient.ClientException {
        String imageString = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        File file = new File(fileName);
        try {
            BufferedImage image = ImageIO.read(file);
            // A null image means no reader could decode the file, and a false write means no
            // writer exists for the extension. Both become an IOException, which is then reported
            // as a ClientException.
            if (image == null || !ImageIO.write(image, CliUtils.getExtension(fileName), stream)) {
                throw new IOException("No image reader or writer for file: " + fileName);
            }

            byte[] imageBytes = stream.toByteArray();
            imageString = new Base64().encodeToString(imageBytes);
        } catch (IOException exception) {
            throw new CliClient.ClientException("Error processing image. Exception: " + exception.toString());
        } finally {
            // Errors from closing the in-memory stream are ignored, so they cannot hide the result
            // or an earlier exception.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException closeException) {
            }
        }
        return imageString;
    }

    /**
     * The invite body carries email, name and an optional title only. A time zone, if given, is
     * applied afterwards through updateUser.
     */
    public String inviteUserToGroup(String email, String name, String title, String timeZone) throws CliClient.ClientException, CliClient.RemoteRestException {
        JSONObject json = new JSONObject();
        json.put("email", email);
        json.put("name", name);
        if (StringUtils.isNotBlank(title)) {
            json.put("title", title);
        }

        try {
            restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON, RemoteUser.getRequestForInvite(), "", json.toString());
        } catch (CliClient.RemoteRestException exception) {
            // A "URL was not found" error becomes a ClientException saying the action is
            // unsupported on HipChat Server. Other REST errors are rethrown unchanged.
            if (exception.getMessage().contains("URL was not found")) {
                throw new CliClient.ClientException("Action not supported for HipChat Server at this time.");
            }
            throw exception;
        }

        // time zone is set with a separate update after the invite
        RemoteUser remoteUser = new RemoteUser(client.getRemoteHelper().getResponseJson());
        if (StringUtils.isNotBlank(timeZone)) {
            try {
                updateUser(remoteUser, null, null, null, null, null, timeZone, null, null, null);
                remoteUser.setTimeZone(timeZone);
            } catch (CliClient.RemoteRestException exception) {
                client.getOut().println("Ignore error attempting to set timeZone. Error: " + exception.getMessage());
            }
        }

        // " Details" is appended only when the file option is given.
        String message = email + " invited to join group as '" + name + "'." + (client.getJsapResult().userSpecified("file") ? " Details" : "");
        return client.standardFinishNew(message, remoteUser.getFormattedOutput());
    }
}
