/*
 * Runs the user and emoticon actions through the inherited action helper and checks both the
 * printed text and the objects held by the shared server. server.getUser returns the server's own
 * stored object, so a reference taken once sees every later update and the deletion flag. The
 * emoticon checks rely on the five emoticons the server seeds at start: smile, wink and coffee as
 * global, ellaria and deploy as group, with ids 100 to 104.
 */
package org.ellaria.hipchat.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * User and emoticon jobs against the stand-in server.
 */
class UserJobsTest extends Cli
{
    /**
     * Fresh for each test; it holds the CSV output and the generated photo files.
     */
    @TempDir
    Path folder;

    @Test
    void createGetUpdateAndDeleteUser()
    {
        // No --mentionName is given, so the server derives one by dropping non-word characters:
        // Kim O'Neil becomes KimONeil.
        Result result = action("--action", "createUser", "--name", "Kim O'Neil", "--email", "kim@example.com", "--title", "Dev",
                "--timeZone", "Europe/Oslo", "--userPassword", "secret1", "--isAdmin");
        JSONObject user = server.getUser("kim@example.com");
        assertEquals("User created with id: " + user.get("id") + ", mention name: KimONeil, XMPP id: " + user.get("xmpp_jid")
                + ".\n", result.out());
        assertEquals(List.of("Dev", "Europe/Oslo", "secret1", true), List.of(user.get("title"), user.get("timezone"),
                user.get("password"), user.get("is_group_admin")));

        // The same user must be found by mention name, by email and by display name.
        for (String[] key : new String[][] { { "--mentionName", "KimONeil" }, { "--email", "kim@example.com" },
                { "--name", "Kim O'Neil" } })
        {
            result = action("--action", "getUser", key[0], key[1]);
            assertTrue(result.out().startsWith("Information for user: Kim O'Neil\nId: " + user.get("id")), result.out());
        }

        // No title is given here, so the stored Dev stays. --status dnd with --comment busy become
        // presence show and status, and the server marks a user online once show is set.
        action("--action", "updateUser", "--email", "kim@example.com", "--newName", "Kim Lee", "--newEmail", "kl@example.com",
                "--newMentionName", "kimlee", "--isNotAdmin", "--status", "dnd", "--comment", "busy");
        assertEquals(List.of("Kim Lee", "kl@example.com", "kimlee", false, "Dev"), List.of(user.get("name"),
                user.get("email"), user.get("mention_name"), user.get("is_group_admin"), user.get("title")));
        JSONObject presence = (JSONObject) user.get("presence");
        assertEquals(List.of(true, "dnd", "busy"), List.of(presence.get("is_online"), presence.get("show"), presence.get("status")));
        assertTrue(action("--action", "getUser", "--mentionName", "kimlee").out().contains("Show status: dnd\n"));

        // Deletion only sets is_deleted on the server, so the object held above can still be read.
        assertEquals("'@kimlee' deleted.\n", action("--action", "deleteUser", "--mentionName", "kimlee").out());
        assertEquals(true, user.get("is_deleted"));
    }

    @Test
    void adminFlagOfYourselfIsDroppedOnRetry()
    {
        // The server answers 403 when the token's own user changes its admin flag. Exit code 0,
        // with the title stored and the flag still true, shows the update went through without
        // that flag.
        Result result = action("--action", "updateUser", "--mentionName", "admin", "--isNotAdmin", "--title", "Boss");
        assertEquals(0, result.code(), result.err());
        JSONObject admin = server.getUser("@admin");
        assertEquals(List.of(true, "Boss"), List.of(admin.get("is_group_admin"), admin.get("title")));
    }

    @Test
    void userListAndNameLookups() throws Exception
    {
        // Two users share a display name but have distinct mention names, and a third user is
        // deleted, for the lookups below.
        action("--action", "createUser", "--name", "Sam Ray", "--email", "sam1@example.com", "--mentionName", "sam1");
        action("--action", "createUser", "--name", "Sam Ray", "--email", "sam2@example.com", "--mentionName", "sam2");
        action("--action", "createUser", "--name", "Gone", "--email", "gone@example.com");
        action("--action", "deleteUser", "--mentionName", "Gone");

        assertTrue(action("--action", "getUserList", "--regex", "Sam.*").out().startsWith("2 users in list"));
        // --limit 1 cuts the two matches down to one.
        assertTrue(action("--action", "getUserList", "--regex", "Sam.*", "--limit", "1").out().startsWith("1 users in list"));
        // A deleted user is left out unless --includeDeleted is given.
        assertTrue(action("--action", "getUserList", "--regex", "Gone").out().startsWith("0 users in list"));
        assertTrue(action("--action", "getUserList", "--regex", "Gone", "--includeDeleted").out().startsWith("1 users in list"));
        Path file = folder.resolve("users.csv");
        action("--action", "getUserList", "--regex", "Sam.*", "--file", file.toString());
        // The file begins with a quoted CSV header row.
        assertEquals("\"Id\",\"Name\",\"Mention Name\"", Files.readAllLines(file).get(0));

        // A display name that matches two users is refused rather than resolved to one of them.
        assertEquals("Could not find a unique user with name: Sam Ray\n", action("--action", "getUser", "--name", "Sam Ray").err());
        assertEquals("No user found with name: Nobody Here\n", action("--action", "getUser", "--name", "Nobody Here").err());
    }

    @Test
    void photoAndGroupInvite() throws Exception
    {
        action("--action", "createUser", "--name", "Pic", "--email", "pic@example.com");
        // A 4 by 3 image is written as PNG and then as JPEG. The server picks the extension from
        // the leading bytes, so jpeg gives .jpg.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        for (String type : new String[] { "png", "jpeg" })
        {
            Path file = folder.resolve("photo." + type);
            ImageIO.write(image, type, file.toFile());
            assertEquals("Photo updated for '@Pic'.\n", action("--action", "updateUserPhoto", "--mentionName", "Pic",
                    "--file", file.toString()).out());
            assertTrue(server.getUser("@Pic").get("photo_url").toString().endsWith(type.equals("png") ? ".png" : ".jpg"));
        }
        // Removed by display name; the mention name Pic was derived from that name at creation.
        action("--action", "deleteUserPhoto", "--name", "Pic");
        assertNull(server.getUser("@Pic").get("photo_url"));

        // The invite creates the user on the server and prints its details, time zone included.
        Result result = action("--action", "inviteUserToGroup", "--email", "guest@example.com", "--name", "New Guest",
                "--timeZone", "Asia/Tokyo");
        assertTrue(result.out().startsWith("guest@example.com invited to join group as 'New Guest'.\nId: "), result.out());
        assertEquals("Asia/Tokyo", server.getUser("guest@example.com").get("timezone"));
        assertTrue(result.out().contains("Time zone: Asia/Tokyo\n"));
    }

    @Test
    void emoticonListsAndDetails()
    {
        // The default type, all, gives all five seeded emoticons; group gives ellaria and deploy.
        assertTrue(action("--action", "getEmoticonList").out().startsWith("5 emoticons in list"));
        assertTrue(action("--action", "getEmoticonList", "--type", "group").out().startsWith("2 emoticons in list"));
        // The limit keeps the first four in seed order (smile, wink, coffee and ellaria), so
        // deploy, the fifth, is left out.
        String out = action("--action", "getEmoticonList", "--type", "all", "--limit", "4").out();
        assertTrue(out.startsWith("4 emoticons in list") && out.contains("\"ellaria\"") && !out.contains("\"deploy\""), out);
        // Among the global emoticons only smile starts with s. The CSV shows empty creator columns
        // for a global emoticon and its 25 by 25 size.
        out = action("--action", "getEmoticonList", "--type", "global", "--regex", "s.*", "--outputFormat", "2").out();
        assertEquals("1 emoticons in list\n\"Id\",\"Name\",\"Image URL\",\"Creator\",\"Creator Mention Name\",\"Height\",\"Width\"\n"
                + "\"100\",\"smile\",\"" + url + "/emoticons/smile.png\",\"\",\"\",\"25\",\"25\"\n", out);
        assertEquals("Invalid type. Valid types are all, global, group.\n", action("--action", "getEmoticonList", "--type", "x").err());

        // ellaria was seeded with width 40 and height 30 and the administrator as creator.
        assertTrue(action("--action", "getEmoticon", "--name", "ellaria").out().contains("Creator mention name: admin\nHeight: 30\nWidth: 40"));
        // 104 is deploy's id: it is the fifth seeded emoticon, so 100 plus four.
        assertTrue(action("--action", "getEmoticon", "--name", "104").out().startsWith("Information for emoticon: deploy"));
    }
}
