/*
 * Runs server and room actions through the client against the local HipchatServer and checks both
 * the printed output and the server's stored rooms and users. It covers server info and raw
 * requests, the room lifecycle, room list filters and file output, and member, participant and
 * invite handling. It also checks the errors a user sees for a bad token, a missing room, a wrong
 * or unreachable address and a rate-limited server.
 */
package org.ellaria.hipchat.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.HipchatServer;

/**
 * Server and room jobs against the stand-in server.
 */
class RoomJobsTest extends Cli
{
    @TempDir
    Path folder;

    @Test
    void serverInfoAndRenderRequest()
    {
        assertEquals("HipChat url: " + url + "\n", action("--action", "getServerInfo").out());
        // Output format 2 adds detail lines such as Base URL that the default one-line form lacks.
        assertTrue(action("--action", "getServerInfo", "--outputFormat", "2").out().contains("Base URL: " + url + "\n"));

        action("--action", "createRoom", "--room", "Render");
        // The request path and parameters hold no "public", so "privacy":"open" can only come from
        // --findReplace applied to the printed JSON.
        Result result = action("--action", "renderRequest", "--request", "/room/Render", "--requestParameters", "max-results=1",
                "--findReplace", "public:open");
        assertTrue(result.out().startsWith("{"), result.out());
        assertTrue(result.out().contains("\"privacy\":\"open\""), result.out());
    }

    @Test
    void createGetUpdateAndDeleteRoom()
    {
        // --access private and --guestAccess set privacy and is_guest_accessible on the new room.
        Result result = action("--action", "createRoom", "--room", "Blue Room", "--topic", "Sky", "--access", "private",
                "--guestAccess");
        assertTrue(result.out().startsWith("Room 'Blue Room' created with id "), result.out());
        JSONObject room = server.getRoom("Blue Room");
        assertEquals("private", room.get("privacy"));
        assertEquals(true, room.get("is_guest_accessible"));

        result = action("--action", "createRoom", "--room", "Blue Room");
        // A duplicate name fails with code 2. With --continue the duplicate is reported as ignored
        // instead.
        assertEquals(2, result.code());
        assertTrue(result.err().contains("Another room exists with that name."), result.err());
        assertEquals("Room 'Blue Room' already exists. Ignore.\n", action("--action", "createRoom", "--room", "Blue Room",
                "--continue").out());

        result = action("--action", "getRoom", "--room", "Blue Room");
        assertTrue(result.out().contains("Topic: Sky\n") && result.out().contains("Message count: 0\n"), result.out());
        // A room can also be named by its numeric id.
        assertTrue(action("--action", "getRoom", "--room", room.get("id").toString()).out().startsWith("Information for room: Blue Room"));

        // The rename moves the room to its new name, and only the options given are changed.
        action("--action", "updateRoom", "--room", "Blue Room", "--name", "Green Room", "--access", "public", "--archive",
                "--disableGuestAccess");
        assertNull(server.getRoom("Blue Room"));
        room = server.getRoom("Green Room");
        assertEquals("Sky", room.get("topic"), "options not given keep their value");
        assertEquals(List.of("public", true, false), List.of(room.get("privacy"), room.get("is_archived"),
                room.get("is_guest_accessible")));

        assertEquals("Room deleted.\n", action("--action", "deleteRoom", "--room", "Green Room").out());
        assertNull(server.getRoom("Green Room"));
    }

    @Test
    void roomListFiltersAndAppendsToAFile() throws Exception
    {
        action("--action", "createRoom", "--room", "List A");
        action("--action", "createRoom", "--room", "List B", "--access", "private");
        action("--action", "createRoom", "--room", "List C");
        action("--action", "updateRoom", "--room", "List C", "--archive");

        // By default private and archived rooms are left out, so only List A matches. The two
        // include flags bring in List B and List C, and --limit 1 cuts the private-inclusive list
        // back to one.
        assertTrue(action("--action", "getRoomList", "--regex", "List.*").out().startsWith("1 rooms in list"));
        assertTrue(action("--action", "getRoomList", "--regex", "List.*", "--includePrivate", "--includeArchived")
                .out().startsWith("3 rooms in list"));
        assertTrue(action("--action", "getRoomList", "--regex", "List.*", "--includePrivate", "--limit", "1")
                .out().startsWith("1 rooms in list"));
        // An unrecognised high output format still succeeds and prints the wider column set,
        // including Topic, XMPP Id, Message Count and Last Active.
        String full = action("--action", "getRoomList", "--regex", "List A", "--outputFormat", "999").out();
        assertTrue(full.contains("\"Topic\",\"XMPP Id\"") && full.contains("\"Message Count\",\"Last Active\""), full);

        Path file = folder.resolve("rooms.csv");
        // Each appended run writes the single List A row, and the header is written only once, so
        // the file ends with three lines.
        action("--action", "getRoomList", "--regex", "List.*", "--file", file.toString(), "--append");
        action("--action", "getRoomList", "--regex", "List.*", "--file", file.toString(), "--append");
        List<String> lines = Files.readAllLines(file);
        assertEquals(List.of("\"Id\",\"Name\",\"Members URL\",\"Participants URL\""), lines.subList(0, 1));
        assertEquals(3, lines.size());
    }

    @Test
    void membersParticipantsAndInvites()
    {
        action("--action", "createRoom", "--room", "Club", "--access", "private");
        action("--action", "createUser", "--name", "Mia Wong", "--email", "mia@example.com");
        action("--action", "createUser", "--name", "Raj", "--email", "raj@example.com");

        // Names are comma separated: Mia Wong by full name, @Raj and @nobody by mention. One
        // unknown user makes the run end with code 1, with a per-user reason on standard output
        // and the totals on standard error.
        Result result = action("--action", "addRoomMembers", "--room", "Club", "--name", "Mia Wong,@Raj,@nobody");
        assertEquals(1, result.code());
        assertTrue(result.out().contains("@nobody not added. Reason: User not found"), result.out());
        assertTrue(result.err().contains("2 members added to room. 1 not added."), result.err());
        // The listing counts 3, one more than the two members just added.
        assertTrue(action("--action", "getRoomMemberList", "--room", "Club").out().startsWith("3 users in list"));
        // The regex filters on user name, and each row is room, user id, name and mention name.
        assertTrue(action("--action", "getRoomMemberList", "--room", "Club", "--regex", "Mi.*").out()
                .endsWith("\"Club\",\"" + server.getUser("@MiaWong").get("id") + "\",\"Mia Wong\",\"MiaWong\"\n"));

        // Participants are only users online in the room. --includeOffline also lists the two new
        // members.
        assertTrue(action("--action", "getRoomParticipantList", "--room", "Club").out().startsWith("1 users in list"),
                "only the administrator is online");
        assertTrue(action("--action", "getRoomParticipantList", "--room", "Club", "--includeOffline").out()
                .startsWith("3 users in list"));

        assertEquals(0, action("--action", "removeRoomMembers", "--room", "Club", "--name", "@Raj").code());
        assertFalse(server.getRoom("Club").get("member_ids").toString().contains(server.getUser("@Raj").get("id").toString()));

        // The success line ends with a space before the newline.
        assertEquals("2 users invited to room. \n", action("--action", "inviteUsers", "--room", "Club", "--name", "Mia Wong,@Raj").out());
        assertTrue(server.getRoom("Club").get("invited_ids").toString().contains(server.getUser("@Raj").get("id").toString()));
    }

    @Test
    void memberListPagesPastOnePage()
    {
        action("--action", "createRoom", "--room", "Crowd");
        // Each user is created and added in a separate run, 200 runs in all.
        for (int i = 0; i < 100; i++)
        {
            action("--action", "createUser", "--name", "Crowd" + i, "--email", "crowd" + i + "@example.com");
            action("--action", "addRoomMembers", "--room", "Crowd", "--name", "@Crowd" + i);
        }
        String out = action("--action", "getRoomMemberList", "--room", "Crowd").out();
        // 101 is one more than the 100 added. Finding Crowd99, the last one added, shows the
        // listing reached past the first page.
        assertTrue(out.startsWith("101 users in list"), out);
        assertTrue(out.contains("\"Crowd99\""));
    }

    @Test
    void errorsAUserMeets() throws Exception
    {
        // A wrong token fails with code 2 and a single-line message.
        Result result = run("--server", url, "--token", "WRONG", "--action", "getRoomList");
        assertEquals(2, result.code());
        assertEquals("Invalid OAuth session\n", result.err());

        result = action("--action", "getRoom", "--room", "No Such Room");
        assertEquals("Room 'No Such Room' not found.\n", result.err());

        // A server url with an extra path segment gets its own message.
        result = run("--server", url + "/chat", "--token", "TOKEN", "--action", "getRoomList");
        assertTrue(result.err().startsWith("Server address is incorrect"), result.err());

        // Nothing listens on port 1, so the run fails with code 2. The message names the full
        // request url and carries no stack trace.
        result = run("--server", "http://localhost:1", "--token", "TOKEN", "--action", "getRoomList");
        assertEquals(2, result.code());
        assertTrue(result.err().startsWith("Unable to connect to http://localhost:1/v2/room"), result.err());
        assertFalse(result.err().contains("\tat "), "no stack trace");

        // With 1 as the third argument, this second server accepts the first getRoomList run and
        // answers the next with the rate-limit message. It is stopped in finally so its port is
        // released even when an assertion fails.
        HipchatServer limited = new HipchatServer(0, "TOKEN", 1, 60);
        try
        {
            String limitedUrl = "http://localhost:" + limited.getPort();
            assertEquals(0, run("--server", limitedUrl, "--token", "TOKEN", "--action", "getRoomList").code());
            result = run("--server", limitedUrl, "--token", "TOKEN", "--action", "getRoomList");
            assertTrue(result.err().startsWith("You have exceeded HipChat's rate limit"), result.err());
        }
        finally
        {
            limited.stop();
        }
    }
}
