/*
 * Drives the client's script actions (run from a file, runFromCsv, runFromList, runFromSql,
 * runFromRoomList) and the list actions' table output through the inherited action helper. Each
 * test then checks the exit code, the printed text and the state of the shared server. Every test
 * has its own temporary folder holding the script files and an H2 database file: write puts files
 * there, database names that database, and query reads one column back through JDBC. One test
 * starts a second server to check that a line's own --server and --token are used.
 */
package org.ellaria.hipchat.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.HipchatServer;

/**
 * Script actions and list output to a database table against the stand-in server.
 */
class ScriptJobsTest extends Cli
{
    /**
     * JUnit gives each test a new empty directory, so script files and H2 tables start empty every
     * time.
     */
    @TempDir
    Path folder;

    Path write(String name, String content) throws Exception
    {
        return Files.writeString(folder.resolve(name), content);
    }

    String database()
    {
        // Builds an H2 file URL from an absolute path, because H2 rejects a file path that is only
        // implicitly relative; a folder /tmp/x gives jdbc:h2:/tmp/x/db.
        return "jdbc:h2:" + folder.resolve("db").toAbsolutePath();
    }

    List<String> query(String sql) throws Exception
    {
        List<String> rows = new ArrayList<>();
        // Uses an empty user name and password, the same credentials the runFromSql call passes
        // with --dbUser "".
        try (Connection connection = DriverManager.getConnection(database(), "", "");
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql))
        {
            while (resultSet.next())
            {
                // Only the first column is kept, as a string, so each query selects the single
                // value it checks.
                rows.add(resultSet.getString(1));
            }
        }
        return rows;
    }

    @Test
    void runPassesValuesFromLineToLine() throws Exception
    {
        // Five action lines follow a comment and a blank line. createRoom yields the roomId that
        // later lines use, and the fourth line carries its own bad token so that it fails.
        Path actions = write("actions.txt", "# set up\n--action createRoom --room \"Run Room\"\n\n"
                + "--action sendMessage --room @roomId@ --message \"room @roomId@\"\n"
                + "--action createUser --name \"Run User\" --email run@example.com\n"
                + "--action addRoomMembers --room @roomId@ --name @@mentionName@ --token WRONG\n"
                + "--action addRoomMembers --room @roomId@ --name @@mentionName@\n");
        // The --common text is appended to every line, as the echoed first line shows with --topic
        // Shared.
        Result result = action("--action", "run", "--file", actions.toString(), "--common", "--topic Shared");
        // Exit code 1 and the counts below show the run stops at the first failure: lines one to
        // three succeed, line four fails and line five is never tried, giving 3 successful and 1
        // failed out of 5.
        assertEquals(1, result.code());
        assertTrue(result.out().startsWith("# set up\nRun: --action createRoom --room \"Run Room\" --topic Shared\n"), result.out());
        assertTrue(result.out().contains("not added. Reason: Invalid OAuth session"), "the line's own token wins");
        assertTrue(result.err().endsWith("Run completed with 1 errors. 3 actions were successful. 1 actions failed.\n"), result.err());
        // The id the server gave the room must appear in the sent message, which proves @roomId@
        // was replaced.
        String roomId = server.getRoom("Run Room").get("id").toString();
        assertEquals("Shared", server.getRoom("Run Room").get("topic"));
        assertEquals("room " + roomId, server.getRoomHistory("Run Room").get(0).get("message"));

        // The same file runs again without --common but with --continue, so the run goes past each
        // failure; all five lines are tried and all five are counted as failed.
        result = action("--action", "run", "--file", actions.toString(), "--continue");
        assertEquals(1, result.code());
        assertTrue(result.err().endsWith("Run completed with 5 errors. 0 actions were successful. 5 actions failed.\n"), result.err());

        actions = write("ok.txt", "--action createRoom --room Sim\n--action getServerInfo --outputFormat 2\n");
        // --simulate only echoes each line and the summary; the check below shows no room reached
        // the server.
        result = action("--action", "run", "--file", actions.toString(), "--simulate");
        assertEquals("Simulate: --action createRoom --room Sim\nSimulate: --action getServerInfo --outputFormat 2\n"
                + "Run completed successfully. 2 actions were successful.\n", result.out());
        assertNull(server.getRoom("Sim"));
        // The same file run with --quiet really runs: getServerInfo reports the run's own server
        // URL, and room Sim now exists.
        result = action("--action", "run", "--file", actions.toString(), "--quiet");
        assertTrue(result.out().contains("Base URL: " + url + "\n"), "the run's server information serves its actions");
        assertTrue(result.out().endsWith("Run completed successfully. 2 actions were successful.\n"), result.out());
        assertNotNull(server.getRoom("Sim"));
    }

    @Test
    void aLinesOwnServerWins() throws Exception
    {
        // The second server listens on a free port (0), takes token OTHER and has no request limit
        // (0).
        HipchatServer other = new HipchatServer(0, "OTHER", 0, 60);
        try
        {
            // The line names the second server and its token, overriding the run's own server and
            // token.
            Path actions = write("other.txt", "--action createRoom --room Elsewhere --server http://localhost:"
                    + other.getPort() + " --token OTHER\n");
            assertEquals(0, action("--action", "run", "--file", actions.toString()).code());
            assertNotNull(other.getRoom("Elsewhere"));
            assertNull(server.getRoom("Elsewhere"));
        }
        finally
        {
            // Stopped in finally so its port and thread are released even when an assertion fails.
            other.stop();
        }
    }

    @Test
    void runFromCsvListSqlAndRoomList() throws Exception
    {
        // The header row names the options. The quoted topic keeps its comma, and Csv Two gets an
        // empty topic.
        Path csv = write("rooms.csv", "action,room,topic\ncreateRoom,Csv One,\"first, with comma\"\ncreateRoom,Csv Two,\n");
        assertTrue(action("--action", "runFromCsv", "--file", csv.toString()).out()
                .endsWith("Run completed successfully. 2 actions were successful.\n"));
        assertEquals("first, with comma", server.getRoom("Csv One").get("topic"));

        // @entry@ takes each list entry in turn, so two createRoom actions run; the quotes keep
        // the space in each room name.
        action("--action", "runFromList", "--list", "List 1,List 2", "--common", "--action createRoom --room \"@entry@\"");
        assertNotNull(server.getRoom("List 1"));
        assertNotNull(server.getRoom("List 2"));

        // The table is made directly in the test's H2 database for runFromSql to read.
        try (Connection connection = DriverManager.getConnection(database(), "", "");
             Statement statement = connection.createStatement())
        {
            statement.execute("create table todo (room varchar, text varchar)");
            statement.execute("insert into todo values ('Csv One', 'from sql'), ('Csv Two', 'also from sql')");
        }
        // Columns are aliased to quoted lower-case labels because H2 upper-cases unquoted names,
        // and each label names an option of the action.
        Result result = action("--action", "runFromSql", "--url", database(), "--dbUser", "", "--sql",
                "select 'sendMessage' as \"action\", room as \"room\", text as \"message\" from todo order by room");
        assertTrue(result.out().endsWith("2 actions were successful.\n"), result.out() + result.err());
        assertEquals("also from sql", server.getRoomHistory("Csv Two").get(0).get("message"));

        // Csv.* matches Csv One and Csv Two but not the List rooms, giving 2 actions, with
        // @roomId@ filled in for each room.
        result = action("--action", "runFromRoomList", "--regex", "Csv.*", "--common", "--action sendMessage --room @roomId@ --message hi");
        assertTrue(result.out().endsWith("2 actions were successful.\n"), result.out());
        // With --file, each matched room runs the file's action lines, and @room@ gives the room's
        // name; List.* matches List 1 and List 2.
        Path lines = write("lines.txt", "--action sendMessage --room @roomId@ --message \"to @room@\"\n# note\n");
        action("--action", "runFromRoomList", "--regex", "List.*", "--file", lines.toString());
        assertEquals("to List 2", server.getRoomHistory("List 2").get(0).get("message"));
    }

    @Test
    void listsWriteToATableReplacingRowsByKey() throws Exception
    {
        action("--action", "createRoom", "--room", "Table Room");
        action("--action", "sendMessage", "--room", "Table Room", "--message", "stored");
        // There are two identical passes. The assertions after the loop show the second pass
        // replaced rows instead of adding them; for example, rooms holds 1 row, not 2.
        for (int i = 0; i < 2; i++)
        {
            Result result = action("--action", "getRoomList", "--regex", "Table.*", "--dbTable", "rooms", "--url", database());
            assertTrue(result.out().startsWith("1 rooms in list. 1 rows written to table rooms\n"), result.out());
            action("--action", "getRoomHistoryList", "--room", "Table Room", "--dbTable", "history", "--url", database());
            action("--action", "getUserList", "--dbTable", "users", "--url", database());
            action("--action", "getClientInfo", "--outputFormat", "2", "--dbTable", "info", "--url", database());
        }
        assertEquals(List.of("Table Room"), query("select name from rooms"));
        assertEquals(List.of("stored"), query("select message from history"));
        assertTrue(query("select mention_name from users").contains("admin"));
        // Zero means no user id appears twice after both passes.
        assertEquals(List.of("0"), query("select count(*) - count(distinct id) from users"));
        // Four rows remain after two passes, so the second getClientInfo replaced its rows rather
        // than appending.
        assertEquals(List.of("4"), query("select count(*) from info"));
    }
}
