package org.ellaria.hipchat.cli.helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.hipchat.cli.HipchatClient;
import org.ellaria.hipchat.cli.HipchatCommon;
import org.ellaria.hipchat.cli.objects.RemoteHistory;
import org.ellaria.hipchat.cli.objects.RemoteRoom;
import org.ellaria.hipchat.cli.objects.RemoteRoomStatistics;
import org.ellaria.hipchat.cli.objects.RemoteSimpleUser;

/**
 * Room specific implementation of the helper class.
 */
public class RoomHelper extends Helper {

    protected boolean fileDeleted = false;
    protected File watchFile = null;

    /**
     * Constructor.
     *
     * @param inClient The client
     */
    public RoomHelper(HipchatClient inClient) {
        super(inClient);
    }

    /**
     * Creates a new room.
     *
     * @param doContinue Non-false if --Continue specified
     * @return Status message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    public String createRoom(boolean doContinue)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String message;

        String name = client.getRequiredString("room", "name");
        String topic = client.getString("topic");
        String owner = client.getString("owner");
        String access = client.getString("access");

        JSONObject json = new JSONObject();
        json.put("name", name);
        if (StringUtils.isNotBlank(topic)) {
            json.put("topic", topic);
        }
        if (StringUtils.isNotBlank(owner)) {
            json.put("owner", owner);
        }
        if (StringUtils.isNotBlank(access)) {
            json.put("privacy", access);
        }
        // Guest access is always sent, as false when the option is absent.
        json.put("guest_access", client.getJsapResult().userSpecified("guestAccess"));

        try {
            this.restRequest(DefaultRemoteHelper.RequestType.POST,
                    DefaultRemoteHelper.RequestContentType.JSON,
                    RemoteRoom.getRequestBase(), "", json.toString());
            JSONObject jsonResponse = client.getRemoteHelper().getResponseJson();

            // The new id and name go into the replace map so later lines in a run script can refer
            // to this room.
            long id = JsonUtils.getLong(jsonResponse, "id");
            client.getReplaceMap().put("roomId", Long.toString(id));
            client.getReplaceMap().put("room", name);
            client.getReplaceMap().put("roomName", name);

            message = "Room " + CliUtils.quoteString(name) + " created with id " + id + ".";
        }
        catch (CliClient.RemoteRestException ex) {
            // A room that already exists counts as success only with --continue, a 400 response
            // and a "room exists" text. Any other failure is rethrown unchanged.
            if ((doContinue)
                    && (client.getRemoteHelper().getResponseCode() == 400)
                    && (ex.getMessage().contains("room exists")))
            {
                message = "Room " + CliUtils.quoteString(name) + " already exists. Ignore.";
            }
            else {
                throw ex;
            }
        }

        return message;
    }

    /**
     * Updates an existing room.
     *
     * @return Status message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    public String updateRoom()
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        RemoteRoom remoteRoom;
        JSONObject json;

        // Every field is sent on update; options the user did not give fall back to the room's
        // current value, so they keep their current state.
        remoteRoom = getRoom(client.getRequiredString("room"));
        json = new JSONObject();

        json.put("name", client.getJsapResult().userSpecified("name")
                ? client.getString("name")
                : remoteRoom.getName());

        json.put("topic", client.getJsapResult().userSpecified("topic")
                ? client.getString("topic")
                : remoteRoom.getTopic());

        // A given owner is resolved to a user so the body carries an id, not the raw option text.
        if (client.getJsapResult().userSpecified("owner")) {
            json.put("owner", client.getUserHelper()
                    .getUser(client.getString("owner")).getIdAsJson());
        }
        else {
            json.put("owner", remoteRoom.getOwner().getIdAsJson());
        }

        json.put("privacy", client.getJsapResult().userSpecified("access")
                ? client.getString("access")
                : remoteRoom.getAccess().toString());

        // If both guestAccess and disableGuestAccess are given, guestAccess wins because it is
        // tested first. The same applies to archive over unarchive below.
        json.put("is_guest_accessible", client.getJsapResult().userSpecified("guestAccess")
                ? true
                : client.getJsapResult().userSpecified("disableGuestAccess")
                    ? false
                    : remoteRoom.getGuestAccess());

        json.put("is_archived", client.getJsapResult().userSpecified("archive")
                ? true
                : client.getJsapResult().userSpecified("unarchive")
                    ? false
                    : remoteRoom.getArchived());

        // The request is addressed by the room's current name from the lookup, not the new name,
        // so a rename in the same call still reaches the existing room.
        restRequest(DefaultRemoteHelper.RequestType.PUT,
                DefaultRemoteHelper.RequestContentType.JSON,
                RemoteRoom.getRequest(remoteRoom.getName()), "", json.toString());

        return "Room updated.";
    }

    /**
     * Gets information of an existing room.
     *
     * @return Status message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    public String getRoom()
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        RemoteRoom remoteRoom;
        String roomNameOrId;
        String message;

        roomNameOrId = client.getRequiredString("room");
        remoteRoom = getRoomWithStatistics(roomNameOrId);

        // These replace map entries let later script lines use the room's id and name.
        client.getReplaceMap().put("roomId", remoteRoom.getIdString());
        client.getReplaceMap().put("room", remoteRoom.getName());

        message = "Information for room: " + remoteRoom.getName();

        return client.standardFinishNew(message, remoteRoom.getFormattedOutput(client.getDateFormatHelper()));
    }

    /**
     * Gets information and statistics about a given room.
     *
     * @param roomNameOrId The room to look at.
     * @return Room with statistics information filled in.
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    protected RemoteRoom getRoomWithStatistics(String roomNameOrId)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        RemoteRoom remoteRoom;

        remoteRoom = getRoom(roomNameOrId);
        // Statistics need the numeric id, taken from the room just fetched, because the caller may
        // have passed a name.
        remoteRoom.setStatistics(getRoomStatistics(remoteRoom.getIdString()));

        return remoteRoom;
    }

    /**
     * Gets information about a given room (no statistics). If it is not found by ID then we will
     * try to find an 'exact equals' match by name.
     *
     * @param roomNameOrId The room to look at.
     * @return Room object
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    protected RemoteRoom getRoom(String roomNameOrId)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        RemoteRoom remoteRoom;

        // Implementing 'getOrLookup' style logic.
        try {
            this.restRequest(DefaultRemoteHelper.RequestType.GET,
                    DefaultRemoteHelper.RequestContentType.JSON,
                    RemoteRoom.getRequest(roomNameOrId), "", "");
            remoteRoom = new RemoteRoom(client.getRemoteHelper().getResponseJson());
        }
        catch (CliClient.RemoteResourceNotFoundException ex) {
            List<RemoteRoom> roomList;
            // The fallback matches the name exactly and literally (Pattern.LITERAL with
            // matches()), so regex characters in the name have no special meaning. Private and
            // archived rooms are included so no existing room is missed, and the limit of 1 stops
            // paging at the first hit.
            roomList = getRoomList(
                    1,                     // Limit
                    Pattern.compile(roomNameOrId, Pattern.LITERAL),
                    true,                  // Include private
                    true);                 // Include archived
            if (roomList.isEmpty()) {
                throw new CliClient.ClientException("Room '" + roomNameOrId + "' not found.");
            }
            else {
                remoteRoom = roomList.get(0);
            }
        }

        return remoteRoom;
    }

    /**
     * Gets statistics about a given room.
     *
     * @param roomId The room to look at.
     * @return Room statistics
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    protected RemoteRoomStatistics getRoomStatistics(String roomId)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        this.restRequest(DefaultRemoteHelper.RequestType.GET,
                DefaultRemoteHelper.RequestContentType.JSON,
                RemoteRoom.getRequestForStatistics(roomId), "", "");
        return new RemoteRoomStatistics(client.getRemoteHelper().getResponseJson());
    }

    /**
     * Deletes an existing room.
     *
     * @return Status message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    public String deleteRoom()
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String room = client.getRequiredString("room", "name");

        restRequest(DefaultRemoteHelper.RequestType.DELETE,
                DefaultRemoteHelper.RequestContentType.JSON,
                RemoteRoom.getRequest(room), "", "");

        return "Room deleted.";
    }

    /**
     * Sends a notification message to specific room.
     *
     * @param room The room to send message to.
     * @param messageParam Message or empty string if they want to use a file
     * @param fileParam Filename to send as a message or empty string
     * @param encodingParam Message format
     * @param color Message color
     * @param notify Non-false to make room chime
     * @return Status message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    public String sendNotification(
            String room, String messageParam, String fileParam, String encodingParam,
            String color, boolean notify)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String message = messageParam;

        // File content is run through findReplace and appended after any message text, so both can
        // be combined.
        if (!fileParam.equals("")) {
            message += client.findReplace(client.getFileAsString(fileParam, client.getString("encoding")));
        }

        // Notifications allow up to 10000 characters before send() switches to a file upload. The
        // status text below uses the same threshold.
        send(false, room, message, encodingParam, color, notify);

        return "Notification message sent to '" + room + "'" + ((message.length() > HipchatCommon.MAX_NOTIFICATION_SIZE) ? " as a file" : "") + ".";
    }

    /**
     * Sends a message to specific room.
     *
     * @param room The room to send message to.
     * @param messageParam Message or empty string if they want to use a file
     * @param fileParam Filename to send as a message or empty string
     * @return Status message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    public String sendMessage(String room, String messageParam, String fileParam)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String message = messageParam;

        if (!fileParam.equals("")) {
            message += client.findReplace(client.getFileAsString(fileParam, client.getString("encoding")));
        }

        // See if we are to auto break it up into smaller parts.
        String messageOut;
        // Splitting only happens with autoSplit and when the whole message is over the
        // 1000-character single-message limit.
        boolean isSplit = client.getJsapResult().userSpecified("autoSplit")
                && (message.length() > HipchatCommon.MAX_MESSAGE_SIZE);
        String lines[] = null;
        if (isSplit) {
            lines = message.split("\n");
            // Splitting works on whole lines only. One line of 1000 characters or more cannot fit
            // in any part with its newline, so the message is sent unsplit and goes as a file.
            for (String line : lines) {
                // All individual lines must fit in maximum or can't split it.
                if (line.length() + 1 > HipchatCommon.MAX_MESSAGE_SIZE) {
                    isSplit = false;
                    break;
                }
            }
        }

        if (isSplit) {
            // Send them as separate messages.
            StringBuilder out = new StringBuilder();
            // The count starts at 1 to include the remainder sent after the loop.
            int count = 1;
            for (String line : lines) {
                // The +1 counts the newline appended after each line. For example, lines of 600
                // and 500 characters: the buffer holds 601, then 601 + 500 + 1 = 1102 > 1000, so
                // the first part is sent and the 500-character line starts a new buffer.
                if (out.length() + line.length() + 1 > HipchatCommon.MAX_MESSAGE_SIZE) {
                    // Send current buffer.
                    send(true, room, out.toString(), null, null, false);
                    ++count;
                    out = new StringBuilder();
                }

                out.append(line).append('\n');
            }

            // Send remainder.
            send(true, room, out.toString(), null, null, false);

            messageOut = count + " messages sent to '" + room + "'.";
        }
        else {
            // They are sending it as a single message.
            boolean isFile = (message.length() > HipchatCommon.MAX_MESSAGE_SIZE);
            send(true, room, message, null, null, false);

            messageOut = "Message sent to '" + room + "'" + ((isFile) ? " as a file" : "") + ".";

            if (!isFile) {
                // Message ID is only relevant to the single message case.
                if (client.getRemoteHelper().getResponseCode() != 201) {
                    throw new CliClient.ClientException("Unexpected response from server. "
                            + "Message was not sent. Use *-v* for more information.");
                }
                JSONObject jsonIn = client.getRemoteHelper().getResponseJson();
                String messageId = JsonUtils.getString(jsonIn, "id");
                messageOut += " Message id: " + messageId + ".";
            }
        }

        return messageOut;
    }

    /**
     * Generalized common logic for sending messages, notifications, or files.
     *
     * @param isMessage Non-false for message, false for notification (or 'else')
     * @param room The room to send message to.
     * @param message Message.
     * @param encodingParam Message format
     * @param color Message color
     * @param notify Non-false to make room chime
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    public void send(boolean isMessage, String room, String message,
                String encodingParam, String color, boolean notify)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        JSONObject json;

        // Limits are 1000 characters for messages and 10000 for notifications. Longer text is
        // uploaded as a text file whose message is an excerpt, and color, format and notify are
        // ignored in that case.
        if (message.length() > (isMessage ? HipchatCommon.MAX_MESSAGE_SIZE : HipchatCommon.MAX_NOTIFICATION_SIZE)) {
            File attachment = HipchatCommon.generateTempFile(message);

            shareFile(room, attachment.getAbsolutePath(), HipchatCommon.GENERATED_FILE_NAME,
                    HipchatCommon.getMessageExcerpt(message), "text/plain");
        }
        else {
            json = new JSONObject();
            json.put("message", message);
            // notify comes from the command line option, not from the notify parameter.
            json.put("notify", client.getJsapResult().userSpecified("notify"));

            String messageFormat = encodingParam;
            // A blank format defaults to plain text.
            if (StringUtils.isBlank(messageFormat)) {
                messageFormat = RemoteHistory.MESSAGE_FORMAT.TEXT.toString();
            }
            json.put("message_format", messageFormat);

            if (StringUtils.isNotBlank(color)) {
                json.put("color", color);
            }

            this.restRequest(DefaultRemoteHelper.RequestType.POST,
                    DefaultRemoteHelper.RequestContentType.JSON,
                    isMessage
                        ? RemoteRoom.getRequestForMessage(room)
                        : RemoteRoom.getRequestForNotification(room),
                    "", json.toString());
        }
    }

    /**
     * Shared a link with a given room.
     *
     * @param room The room to send message to.
     * @param link Link to share
     * @param message Optional message
     * @return Status message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    public String shareLink(String room, String link, String message)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        JSONObject json;

        if (message.length() > HipchatCommon.MAX_MESSAGE_SIZE) {
            throw new CliClient.ClientException(HipchatCommon.getMessageTooLongError());
        }

        json = new JSONObject();
        json.put("link", link);
        if (StringUtils.isNotBlank(message)) {
            if (message.length() > HipchatCommon.MAX_MESSAGE_SIZE) {
                throw new CliClient.ClientException(HipchatCommon.getMessageTooLongError());
            }
            json.put("message", message);
        }

        this.restRequest(DefaultRemoteHelper.RequestType.POST,
                DefaultRemoteHelper.RequestContentType.JSON,
                RemoteRoom.getRequestForShareLink(room), "", json.toString());

        return "Link shared with room '" + room + "'.";
    }

    /**
     * Shared a file with a given room.
     *
     * @param room The room to send message to.
     * @param fileString Filename to share
     * @param fileName Filename to use
     * @param message Optional message
     * @param mimeType MIME type
     * @return Status message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    public String shareFile(String room, String fileString, String fileName,
                    String message, String mimeType)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        File file;

        // The accompanying message has the same 1000-character cap as a chat message.
        if (message.length() > HipchatCommon.MAX_MESSAGE_SIZE) {
            throw new CliClient.ClientException(HipchatCommon.getMessageTooLongError());
        }

        file = new File(fileString);

        this.restRequest(DefaultRemoteHelper.RequestType.POST,
                DefaultRemoteHelper.RequestContentType.MULTIPART_RELATED,
                RemoteRoom.getRequestForShareFile(room), "",
                getFilePostData(message, file, fileName, mimeType));

        return "File shared with room '" + room + "'.";
    }

    /**
     * Invites one or more users to a private room. We support multiple comma-separated users, one
     * per call though.
     *
     * @param room Room name/id
     * @param reasonMessage Optional
     * @return User invited message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    public String inviteUsers(String room, String reasonMessage)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String result;
        String addModeString = "invited";
        String prepString = " to ";
        String name;
        Long userId;
        int countGood;
        int countBad;
        List<String> stringList;

        // Names are comma separated, and single quotes allow a name to contain a comma.
        stringList = CsvUtilities.csvDataAsListWithSingleQuote(client.getRequiredString("name"));

        countBad = countGood = 0;
        for (String curName : stringList) {
            name = curName;
            userId = null;
            // Only REST failures are counted and reported per user, so the loop carries on. Any
            // other client exception, such as a failed user lookup, ends the whole call.
            try {
                // We look up the user id if there is a space in the name.
                if (name.contains(" ")) {
                    userId = client.getUserHelper().lookupUser(name).getId();
                }

                name = inviteUser(room, (userId != null) ? userId.toString() : name, reasonMessage);
                ++countGood;
                if (client.getVerbose()) {
                    client.getOut().println(name);
                }
            }
            catch (CliClient.RemoteRestException ex) {
                ++countBad;
                client.getOut().println(name + " not " + addModeString + ". Reason: " + ex.getMessage());
            }
        }

        result = countGood + " users " + addModeString + prepString + "room. ";
        // The summary is built first, so a partial failure still reports how many succeeded, then
        // it is raised as an error.
        if (countBad > 0) {
            result += countBad + " were not " + addModeString + ".";
            throw new CliClient.ClientException(result);
        }

        return result;
    }

    /**
     * Issues a single REST call to invite a user to the room.
     *
     * @param room Room we are inviting to
     * @param name Name of user
     * @param reasonMessage Optional
     * @return OK message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    protected String inviteUser(String room, String name, String reasonMessage)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        JSONObject json;

        json = new JSONObject();
        if (StringUtils.isNotBlank(reasonMessage)) {
            json.put("reason", reasonMessage);
        }

        restRequest(DefaultRemoteHelper.RequestType.POST,
                DefaultRemoteHelper.RequestContentType.JSON,
                RemoteRoom.getRequestForInvite(room, name), "", json.toString());

        return "'" + name + "' invited to room.";
    }

    /**
     * Add or remove one or more users to a a private room. We support multiple comma-separated
     * users, one per call though.
     *
     * @param addMode Non-false to add, false to remove
     * @return User added message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    public String addOrRemoveRoomMembers(boolean addMode)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String result;
        String room = client.getRequiredString("room");
        String addModeString = addMode ? "added" : "removed";
        String prepString = addMode ? " to " : " from ";
        int countGood;
        int countBad;
        List<String> stringList;

        stringList = CsvUtilities.csvDataAsListWithSingleQuote(client.getRequiredString("name"));

        countBad = countGood = 0;
        for (String name : stringList) {
            try {
                // A name with a space is looked up and replaced by its @ mention name.
                if (name.contains(" ")) {
                    name = "@" + client.getUserHelper().lookupUser(name).getMentionName();
                }

                // One failed member is counted and reported, and the rest are still processed.
                result = (addMode) ? addMember(room, name) : removeMember(room, name);
                ++countGood;
                if (client.getVerbose()) {
                    client.getOut().println(result);
                }
            }
            catch (CliClient.RemoteRestException ex) {
                ++countBad;
                client.getOut().println(name + " not " + addModeString + ". Reason: " + ex.getMessage());
            }
        }

        result = countGood + " members " + addModeString + prepString + "room. ";
        if (countBad > 0) {
            result += countBad + " not " + addModeString + ".";
            throw new CliClient.ClientException(result);
        }

        return result;
    }

    /**
     * Issues a single REST call to add a user to the room.
     *
     * @param room Room we are adding to
     * @param name Name of user
     * @return OK message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    protected String addMember(String room, String name)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        restRequest(DefaultRemoteHelper.RequestType.PUT,
                DefaultRemoteHelper.RequestContentType.JSON,
                RemoteRoom.getRequestForMember(room, name), "", "");

        return "'" + name + "' added to room.";
    }

    /**
     * Removes the named user from the room.
     *
     * @param room Room we are removing from
     * @param name Name of user
     * @return OK message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    protected String removeMember(String room, String name)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // We lookup; then pass along the ID.
        String id = Long.toString(client.getUserHelper().getUser(name).getId());

        restRequest(DefaultRemoteHelper.RequestType.DELETE,
                DefaultRemoteHelper.RequestContentType.JSON,
                RemoteRoom.getRequestForMember(room, id), "", "");

        return "'" + name + "' removed from room.";
    }

    /**
     * Gets a list of rooms that match the room name pattern. Unless appending to an existing file,
     * the first row is a header.
     *
     * @param limit Maximum rooms to return
     * @return Room list message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    public String getRoomList(int limit)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        int outputFormat = client.getInteger("outputFormat");
        RemoteRoom remoteRoom;
        StringBuilder out = new StringBuilder();
        List<RemoteRoom> roomList = getRoomList(
                limit,
                client.getRegexPattern(),
                client.getJsapResult().userSpecified("includePrivate"),
                client.getJsapResult().userSpecified("includeArchived"));

        // The header is skipped when appending to an existing file, so the file keeps a single
        // header.
        if (!client.isExistingFileWithAppend()) {
            out.append(RemoteRoom.getCsvHeader(outputFormat));
            out.append('\n');
        }

        // Get ready to output.
        for (RemoteRoom room : roomList) {
            // Output formats above 1 cost one extra room fetch plus one statistics request per
            // room.
            if (outputFormat > 1) {
                // Higher output formats need the room statistics.
                remoteRoom = getRoomWithStatistics(room.getIdString());
            }
            else {
                remoteRoom = room;
            }
            remoteRoom.appendCsv(out, outputFormat, client.getDateFormatHelper());
            out.append('\n');
        }

        String message = roomList.size() + " rooms in list";

        // The boolean tells standardFinishNew whether there is any data to output.
        return client.standardFinishNew(message, roomList.size() > 0, out);
    }

    /**
     * Runs a script for all rooms that match the room name pattern. The script must only
     * include per-room supported methods. Complicated per-room logic is best handled
     * via a pre-executed script that is generated. The logic should be as simplistic as possible,
     * as each line is an independent call (not within the context of other lines executed before)
     * other than the lookup values persisting.
     *
     * @param limit Maximum rooms to process
     * @return Status message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    public String runFromRoomList(int limit)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        TrackingCounts tracking = new TrackingCounts();
        List<RemoteRoom> roomList;
        String command;
        String fileContent = "";
        String[] lines;
        boolean isFile;
        boolean isQuiet;
        boolean isSimulate;
        boolean isContinue;

        // Get all our data into memory and put it into one big buffer so it is easier to manage.
        command = client.getFileParameter();
        isFile = !command.equals("");
        if (isFile) {
            fileContent = client.getFileAsString(command, client.getString("encoding"));
        }
        lines = fileContent.split("\n");

        isQuiet = client.getJsapResult().userSpecified("quiet");
        isSimulate = client.getJsapResult().userSpecified("simulate");
        isContinue = client.getJsapResult().userSpecified("continue");

        // Ok. Now let's do our for loops.
        roomList = getRoomList(
                limit,
                client.getRegexPattern(),
                client.getJsapResult().userSpecified("includePrivate"),
                client.getJsapResult().userSpecified("includeArchived"));

        for (RemoteRoom curRoom : roomList) {
            // After the first failed line, later rooms are skipped unless --continue is given. The
            // remaining lines for the current room still run.
            if ((tracking.noBad()) || (isContinue)) {

                // We need these so findReplace works.
                client.getReplaceMap().put("room", curRoom.getName());
                client.getReplaceMap().put("roomId", Long.toString(curRoom.getId()));

                for (String line : lines) {
                    // Replacement runs before the action check and again after
                    // updateLineWithCommon, so values added by the common options are also
                    // substituted.
                    line = client.findReplace(line.trim());
                    if (client.isActionLine(line, isQuiet, !isFile)) {
                        line = client.updateLineWithCommon(line);
                        if (client.doSingleRunLine(client.findReplace(line), isQuiet, isSimulate)) {
                            tracking.addGood();
                        }
                        else {
                            tracking.addBad();
                        }
                    }
                }
            }
        }

        return client.getRunActionCompletionMessage(tracking, isQuiet);
    }

    /**
     * Gets list of rooms that match criteria.
     *
     * @param limit Maximum rooms to return
     * @param pattern Room name pattern to match
     * @param isIncludePrivate Non-false to include private rooms
     * @param isIncludeArchived Non-false to include archived rooms
     * @return List of rooms
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    protected List<RemoteRoom> getRoomList(
            int limit,
            Pattern pattern,
            boolean isIncludePrivate,
            boolean isIncludeArchived)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        List<RemoteRoom> roomList = new ArrayList<>();
        List<JSONObject> jsonRoomList;
        int curCount;
        int maxResults;
        int totalRecordCount;
        Map<String, String> parameters;
        RemoteRoom remoteRoom;

        // A limit of zero or less returns an empty list without any request.
        if (limit > 0) {
            // Rooms are fetched in pages of 1000. start-index advances by the page size: 0, 1000,
            // 2000 and so on.
            maxResults = 1000;
            parameters = new HashMap<>();
            parameters.put("max-results", Integer.toString(maxResults));
            parameters.put("include-private", (isIncludePrivate) ? "true" : "false");
            parameters.put("include-archived", (isIncludeArchived) ? "true" : "false");

            curCount = 0;
            totalRecordCount = 0;
            while ((curCount < limit)) {
                parameters.put("start-index", Integer.toString(totalRecordCount));
                this.restRequest(DefaultRemoteHelper.RequestType.GET,
                        DefaultRemoteHelper.RequestContentType.JSON,
                        RemoteRoom.getRequestBase(), parameters, null);
                jsonRoomList = JsonUtils.getJsonArray(client.getRemoteHelper().getResponseJson(), "items");

                for (JSONObject jsonRoom : jsonRoomList) {
                    remoteRoom = new RemoteRoom(jsonRoom);
                    // A null pattern matches every room. Otherwise the whole name must match, not
                    // just part of it.
                    if ((pattern == null) || (pattern.matcher(remoteRoom.getName()).matches())) {
                        ++curCount;
                        roomList.add(remoteRoom);
                    }

                    // The list never exceeds the limit, even when the page holds more matches.
                    if (curCount >= limit) {
                        break;
                    }
                }

                // A page shorter than the page size is the last one. A full final page costs one
                // more request, which comes back empty.
                if (jsonRoomList.size() < maxResults) {
                    // Indicates we processed the last page, so no further requests are needed.
                    break;
                }

                totalRecordCount += maxResults;
            }
        }

        return roomList;
    }

    /**
     * Gets a list of users in the room who match the user name pattern.
     *
     * @param isParticipantMode Non-false if participant mode, false if member mode
     * @param limit Maximum users to return
     * @return Room members list message
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    public String getRoomMemberList(boolean isParticipantMode, int limit)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String roomOrId = client.getRequiredString("room");
        StringBuilder out = new StringBuilder();
        // Participant mode lists users currently in the room, and member mode lists the room's
        // members. Both page the same way.
        List<RemoteSimpleUser> userList = getRoomMemberList(
                roomOrId,
                isParticipantMode,
                limit,
                client.getRegexPattern(),
                client.getJsapResult().getBoolean("includeOffline"));

        if (!client.isExistingFileWithAppend()) {
            out.append("\"Room\",");
            out.append(RemoteSimpleUser.getCsvHeader());
            out.append('\n');
        }

        // Get ready to output.
        for (RemoteSimpleUser user : userList) {
            // The room column repeats the value as the user gave it, name or id, not a looked-up
            // name.
            out.append(CliUtils.doubleQuoteString(roomOrId)).append(",");
            user.appendCsv(out);
            out.append('\n');
        }

        String message = userList.size() + " users in list";

        return client.standardFinishNew(message, userList.size() > 0, out);
    }

    /**
     * Gets list of users (simple object only) that are in the room.
     *
     * @param room Room to check
     * @param isParticipantMode Non-false for participant mode, false for member mode
     * @param limit Maximum users to return
     * @param pattern User name pattern to match
     * @param isIncludeOffline Non-false to include offline users in participants mode only
     * @return List of users
     * @throws CliClient.ClientException Command line client exception
     * @throws CliClient.RemoteRestException REST call failed
     */
    protected List<RemoteSimpleUser> getRoomMemberList(
            String room,
            boolean isParticipantMode,
            int limit,
            Pattern pattern,
            boolean isIncludeOffline)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        List<RemoteSimpleUser> userList = new ArrayList<>();
        List<JSONObject> jsonUserList;
        int curCount;
        int maxResults;
        int totalRecordCount;
        Map<String, String> parameters;
        RemoteSimpleUser simpleUser;

        if (limit > 0) {
            // User pages hold 100 entries. Paging ends on an empty page or when the limit is
            // reached, so a short last page is followed by one more request.
            maxResults = 100;
            parameters = new HashMap<>();
            parameters.put("max-results", Integer.toString(maxResults));
            if (isParticipantMode) {
                // Only the participants request takes this parameter.
                parameters.put("include-offline", Boolean.toString(isIncludeOffline));
            }

            curCount = 0;
            totalRecordCount = 0;
            while ((curCount < limit)) {
                parameters.put("start-index", Integer.toString(totalRecordCount));
                String request = isParticipantMode
                        ? RemoteRoom.getRequestForParticipants(room)
                        : RemoteRoom.getRequestForMembers(room);
                this.restRequest(DefaultRemoteHelper.RequestType.GET,
                        DefaultRemoteHelper.RequestContentType.JSON,
                        request, parameters, null);
                jsonUserList = JsonUtils.getJsonArray(client.getRemoteHelper().getResponseJson(), "items");

                // An empty page means there are no more users.
                if (jsonUserList.size() <= 0) {
                    break;
                }

                for (JSONObject jsonUser : jsonUserList) {
                    simpleUser = new RemoteSimpleUser(jsonUser);
                    // A user is kept if the pattern matches either the full name or the mention
                    // name.
                    if ((pattern == null)
                            || (pattern.matcher(simpleUser.getName()).matches())
                            || (pattern.matcher(simpleUser.getMentionName()).matches()))
                    {
                        ++curCount;
                        userList.add(simpleUser);
                    }

                    if (curCount >= limit) {
                        break;
                    }
                }

                totalRecordCount += maxResults;
            }
        }

        return userList;
    }

}
