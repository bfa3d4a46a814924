/*
 * Sends room messages, notifications, private messages, links and files through the client. Each
 * result is checked against what the local HipchatServer recorded, read back with getRoomHistory
 * and getPrivateHistory. Later tests list room and user history as CSV and check counts, columns,
 * date filters, limits, paging and ordering. Each test creates its own rooms, so it only reads
 * history it wrote itself.
 */
package org.ellaria.hipchat.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.ellaria.common.cli.CsvUtilities;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Room and private messages, shared links and files, and history against the stand-in server.
 */
class MessageJobsTest extends Cli
{
    @TempDir
    Path folder;

    /**
     * Writes a file in the temporary folder and returns its path, for use as a --file argument.
     */
    Path write(String name, String content) throws Exception
    {
        return Files.writeString(folder.resolve(name), content);
    }

    static List<JSONObject> history(String room)
    {
        return server.getRoomHistory(room);
    }

    /**
     * The latest entry, as the server keeps history in sending order.
     */
    static JSONObject last(List<JSONObject> history)
    {
        return history.get(history.size() - 1);
    }

    @Test
    void sendMessageShortLongAndSplit() throws Exception
    {
        action("--action", "createRoom", "--room", "Talk");
        Result result = action("--action", "sendMessage", "--room", "Talk", "--message", "Hello");
        // The printed id must match the id the server stored for the message.
        assertEquals("Message sent to 'Talk'. Message id: " + last(history("Talk")).get("id") + ".\n", result.out());

        // Over 1200 characters, this text is sent as a file named message-content.txt holding the
        // full text. The message body is only its first line followed by " ...".
        String longText = "first line\n" + "x".repeat(1200);
        result = action("--action", "sendMessage", "--room", "Talk", "--file", write("long.txt", longText).toString());
        assertEquals("Message sent to 'Talk' as a file.\n", result.out());
        JSONObject file = (JSONObject) last(history("Talk")).get("file");
        assertEquals("message-content.txt", file.get("name"));
        assertEquals(longText, file.get("content"));
        assertEquals("first line ...", last(history("Talk")).get("message"));

        // 150 short lines plus one 300-character line make 1051 characters. With --autoSplit this
        // becomes two messages instead of a file.
        String lines = "line\n".repeat(150) + "y".repeat(300) + "\n";
        result = action("--action", "sendMessage", "--room", "Talk", "--file", write("split.txt", lines).toString(), "--autoSplit");
        assertEquals("2 messages sent to 'Talk'.\n", result.out());
        List<JSONObject> history = history("Talk");
        // Joining the two messages in order gives back the file exactly, so no text is lost or
        // repeated at the split.
        assertEquals(lines, history.get(history.size() - 2).get("message").toString() + last(history).get("message"));
    }

    @Test
    void notificationsLinksAndFiles() throws Exception
    {
        action("--action", "createRoom", "--room", "News");
        // The file content is appended to the message, so "<b>Build</b> " plus "done" gives
        // "<b>Build</b> done". --colour is stored as color.
        Result result = action("--action", "sendNotification", "--room", "News", "--message", "<b>Build</b> ",
                "--file", write("n.txt", "done").toString(), "--colour", "green", "--messageFormat", "html", "--notify");
        assertEquals("Notification message sent to 'News'.\n", result.out());
        JSONObject entry = last(history("News"));
        assertEquals(List.of("<b>Build</b> done", "green", "html", true, "Administrator"), List.of(entry.get("message"),
                entry.get("color"), entry.get("message_format"), entry.get("notify"), entry.get("from")));

        action("--action", "shareLink", "--room", "News", "--link", "https://example.com/a", "--message", "see");
        // The stored links are searched in their JSON text form, where json-simple escapes each
        // slash as "\/".
        assertTrue(last(history("News")).get("message_links").toString().contains("https:\\/\\/example.com\\/a"));

        Path data = write("data.bin", "content of the file");
        // --fileName overrides the name of the file on disk, so the server sees report.txt.
        result = action("--action", "shareFile", "--room", "News", "--file", data.toString(), "--fileName", "report.txt",
                "--mimeType", "text/plain", "--message", "the report");
        assertEquals("File shared with room 'News'.\n", result.out());
        JSONObject file = (JSONObject) last(history("News")).get("file");
        assertEquals(List.of("report.txt", "content of the file"), List.of(file.get("name"), file.get("content")));

        // A 1001-character message makes the share fail with code 1. The history still holds only
        // the three earlier entries, so nothing was posted.
        result = action("--action", "shareFile", "--room", "News", "--file", data.toString(), "--message", "m".repeat(1001));
        assertEquals(1, result.code());
        assertEquals(3, history("News").size());

        String csv = action("--action", "getRoomHistoryList", "--room", "News", "--accending").out();
        // The first output line is a count, so parsing starts after the first newline and row 0 is
        // the CSV header.
        List<List<String>> rows = CsvUtilities.csvDataAsRows(csv.substring(csv.indexOf('\n') + 1));
        assertEquals(List.of("Room", "Message Id", "Date", "Type", "Message Format", "Message Color", "Message", "From Id",
                "From Name", "From Mention Name", "Link Name", "Link URL", "Link Type"), rows.get(0));
        // Columns 3 to 9 run from Type to From Mention Name. The notification has an empty From Id
        // and mention name and only the name Administrator.
        assertEquals(List.of("notification", "html", "green", "<b>Build</b> done", "", "Administrator", ""), rows.get(1).subList(3, 10));
        // For a link, Link Name is the url without its scheme, and Link Type is link.
        assertEquals(List.of("example.com/a", "https://example.com/a", "link"), rows.get(2).subList(10, 13));
        // For a shared file, Link Name holds the file name and Link Type is file.
        assertEquals(List.of("report.txt", "file"), List.of(rows.get(3).get(10), rows.get(3).get(12)));
    }

    @Test
    void messagesFromFileByLineAndBlock() throws Exception
    {
        action("--action", "createRoom", "--room", "Logs");
        Path lines = write("lines.txt", "keep 1\nskip 2\n\nkeep 3\n");
        // Lines not matching the regex, including the blank one, are skipped. Each match is
        // rewritten with the replacement and sent with its newline, so "keep 1" becomes "kept
        // 1\n".
        Result result = action("--action", "sendMessagesFromFile", "--room", "Logs", "--file", lines.toString(),
                "--regex", "keep (.*)", "--replacement", "kept $1");
        assertEquals("2 messages sent to 'Logs'.\n", result.out());
        assertEquals(List.of("kept 1\n", "kept 3\n"), messages("Logs"));

        // The log yields four messages: the start line, the ERROR line, the exception with its
        // first stack line, and the done line. The stack line containing "secret" is dropped by
        // --excludeRegex.
        Path log = write("app.log", "2026-01-01 10:00:00,000 INFO start\n"
                + "2026-01-01 10:00:01,000 ERROR failed\njava.lang.IllegalStateException: bad\n\tat a.B.c(B.java:1)\n"
                + "\tat secret.D.e(D.java:2)\n2026-01-01 10:00:02,000 INFO done\n");
        action("--action", "createRoom", "--room", "Alerts");
        result = action("--action", "sendNotificationsFromFile", "--room", "Alerts", "--file", log.toString(),
                "--blockStartRegex", "@log", "--excludeRegex", ".*secret.*");
        assertEquals("4 messages sent to 'Alerts'.\n", result.out());
        List<JSONObject> history = history("Alerts");
        assertEquals("java.lang.IllegalStateException: bad\n\tat a.B.c(B.java:1)\n", history.get(2).get("message"));
        // Both the ERROR line and the exception message are red, while the INFO lines are yellow.
        assertEquals(List.of("yellow", "red", "red", "yellow"),
                history.stream().map(entry -> entry.get("color")).collect(Collectors.toList()));

        action("--action", "createRoom", "--room", "Blocks");
        // A new block starts at each line matching "#.*". The line "2" is excluded, so the blocks
        // are "# a\n1\n" and "# b\n3\n".
        action("--action", "sendMessagesFromFile", "--room", "Blocks", "--file", write("b.txt", "# a\n1\n2\n# b\n3\n").toString(),
                "--blockStartRegex", "#.*", "--excludeRegex", "2");
        assertEquals(List.of("# a\n1\n", "# b\n3\n"), messages("Blocks"));
    }

    static List<String> messages(String room)
    {
        return history(room).stream().map(entry -> entry.get("message").toString()).collect(Collectors.toList());
    }

    @Test
    void privateMessagesAndUserHistory() throws Exception
    {
        // The name "Pat Doe" gives the mention name PatDoe used in the later checks.
        action("--action", "createUser", "--name", "Pat Doe", "--email", "pat@example.com");
        action("--action", "createUser", "--name", "Lou", "--email", "lou@example.com");
        // A user with no history is not an error: code 0 and a count of zero.
        assertEquals(0, action("--action", "getUserHistoryList", "--mentionName", "Lou").code());
        assertTrue(action("--action", "getUserHistoryList", "--mentionName", "Lou").out().startsWith("0 history entries"));

        // The user is found by full name, and the output names them by @mention.
        assertEquals("Message sent to '@PatDoe'.\n", action("--action", "sendPrivateMessage", "--name", "Pat Doe",
                "--message", "hi").out());
        // The user is reached three more ways: by email, by mention name without @, and by mention
        // name with @. All four sends land in the same private chat.
        action("--action", "sendPrivateMessagesFromFile", "--email", "pat@example.com", "--file", write("p.txt", "a\nb\n").toString());
        action("--action", "shareLinkWithUser", "--mentionName", "PatDoe", "--link", "http://example.com");
        action("--action", "shareFileWithUser", "--mentionName", "@PatDoe", "--file", write("f.txt", "file").toString());
        List<JSONObject> chat = server.getPrivateHistory("@PatDoe");
        // Shared links and files are stored with an empty message text.
        assertEquals(List.of("hi", "a\n", "b\n", "", ""), chat.stream().map(entry -> entry.get("message")).collect(Collectors.toList()));
        assertEquals("f.txt", ((JSONObject) last(chat).get("file")).get("name"));

        String out = action("--action", "getUserHistoryList", "--name", "Pat Doe", "--accending").out();
        // The count of 5 covers every private entry, and the first ascending row carries the id of
        // the first stored message.
        assertTrue(out.startsWith("5 history entries in list\n\"Id\",\"Name\",\"Mention Name\",\"Message Id\""), out);
        assertTrue(out.contains("\"Pat Doe\",\"PatDoe\",\"" + chat.get(0).get("id") + "\""));
    }

    @Test
    void historyByDateLimitRegexAndPages() throws Exception
    {
        action("--action", "createRoom", "--room", "Busy");
        StringBuilder lines = new StringBuilder();
        // 130 messages, all sent today.
        for (int i = 1; i <= 130; i++)
        {
            lines.append("message ").append(i).append('\n');
        }
        action("--action", "sendMessagesFromFile", "--room", "Busy", "--file", write("busy.txt", lines.toString()).toString());

        // Without dates the listing holds 75 entries. A start date of today returns all 130, and
        // an end date of -1d returns none because every message is newer.
        assertTrue(action("--action", "getRoomHistoryList", "--room", "Busy").out().startsWith("75 history entries"));
        assertTrue(action("--action", "getRoomHistoryList", "--room", "Busy", "--startDate", "today").out()
                .startsWith("130 history entries"));
        assertTrue(action("--action", "getRoomHistoryList", "--room", "Busy", "--endDate", "-1d").out()
                .startsWith("0 history entries"));
        // The regex matches messages 120 to 129, ten in all, and --limit cuts the result to 3.
        assertTrue(action("--action", "getRoomHistoryList", "--room", "Busy", "--regex", "message 12\\d\n", "--limit", "3").out()
                .startsWith("3 history entries"));

        // A limit of 120 is above the 75 returned by default, so the listing must fetch more than
        // one batch of history.
        String out = action("--action", "getRoomHistoryList", "--room", "Busy", "--limit", "120", "--accending",
                "--dateFormat", "yyyy-MM-dd").out();
        List<List<String>> rows = CsvUtilities.csvDataAsRows(out.substring(out.indexOf('\n') + 1));
        // 120 data rows plus the header.
        assertEquals(121, rows.size(), out.substring(0, 40));
        Set<String> ids = new HashSet<>();
        rows.subList(1, rows.size()).forEach(row -> ids.add(row.get(1)));
        // Distinct message ids show that no entry was listed twice across the fetched batches.
        assertEquals(120, ids.size(), "no entry twice");
        // Ascending order over the newest 120 of 130 starts at message 130 - 120 + 1 = 11 and ends
        // at 130.
        assertEquals("message 11\n", rows.get(1).get(6));
        assertEquals("message 130\n", rows.get(120).get(6));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // --dateFormat yyyy-MM-dd makes the Date column today's day.
        assertEquals(day.format(new Date()), rows.get(1).get(2));

        action("--action", "createRoom", "--room", "Small");
        action("--action", "sendMessagesFromFile", "--room", "Small", "--file", write("small.txt", "first\nsecond\nthird\n").toString());
        // With a start date only and --accending, the three messages come back earliest first.
        out = action("--action", "getRoomHistoryList", "--room", "Small", "--startDate", "-1h", "--accending").out();
        rows = CsvUtilities.csvDataAsRows(out.substring(out.indexOf('\n') + 1));
        assertEquals(List.of("first\n", "second\n", "third\n"),
                rows.subList(1, rows.size()).stream().map(row -> row.get(6)).collect(Collectors.toList()), "earliest first");
    }
}
