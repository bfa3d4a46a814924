/*
 * Checks behaviour that needs no running server: the help listing, client information and its CSV
 * output, argument errors, find-and-replace, required-parameter lookup and relative date handling.
 * Each test drives HipchatClient through run from Cli or calls its methods directly after doWork
 * has parsed the arguments.
 */
package org.ellaria.hipchat.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.ellaria.common.cli.CliClient;
import org.ellaria.hipchat.cli.objects.DateSelection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Help, client information and the base layer's rules that need no server.
 */
class BaseLayerTest extends Cli
{
    @TempDir
    Path folder;

    @Test
    void helpListsEveryActionAndParameter()
    {
        Result result = run("--help");
        assertEquals(0, result.code());
        for (String action : new String[] { "getClientInfo", "renderRequest", "runFromRoomList", "getRoomHistoryList",
                "sendMessagesFromFile", "shareFileWithUser", "inviteUserToGroup", "getEmoticon" })
        {
            assertTrue(result.out().contains("\n" + action + " - "), action);
        }
        // Splitting on a newline followed by a word and " - " gives one more piece than there are
        // matches, and the -1 limit keeps trailing pieces. So the count minus one is the number of
        // action headings, expected to be 40.
        assertEquals(40, result.out().split("\n\\w+ - ", -1).length - 1);
        assertTrue(result.out().contains("--blockStartRegex"));
        // With an action named, help prints only that action's block, so the output starts with
        // its heading instead of the full list.
        assertTrue(run("--action", "getRoom", "--help").out().startsWith("getRoom - Get room information"));
    }

    @Test
    void clientInfoPrintsNameAndVersionOrWritesTheList() throws Exception
    {
        Result result = run("--action", "getClientInfo");
        assertEquals(0, result.code());
        assertTrue(result.out().contains("Client: hipchat\nVersion: "), result.out());

        Path file = folder.resolve("out.csv");
        // Output format 2 with a file writes CSV to the file and only reports on the console.
        result = run("--action", "getClientInfo", "--outputFormat", "2", "--file", file.toString());
        assertTrue(result.out().contains("written to file"), result.out());
        List<String> lines = Files.readAllLines(file);
        assertEquals("\"Client\",\"Version\",\"Name\",\"Value\"", lines.get(0));
        assertTrue(lines.get(1).startsWith("\"hipchat\","));
        // One header row plus four data rows.
        assertEquals(5, lines.size());

        run("--action", "getClientInfo", "--outputFormat", "2", "--file", file.toString(), "--append");
        // The append run adds its four data rows to the five lines already there and skips the
        // header, giving nine.
        assertEquals(9, Files.readAllLines(file).size(), "appending writes no second header");
    }

    @Test
    void invalidActionAndMissingParametersFail()
    {
        // The unknown action is reported with code 1 rather than as a failure to reach port 1.
        Result result = run("--action", "noSuchAction", "--server", "http://localhost:1", "--token", "x");
        assertEquals(1, result.code());
        assertTrue(result.err().contains("Invalid action specified"), result.err());

        // Without --server the run fails with code 1 and the error names the missing server
        // parameter.
        result = run("--action", "getRoomList");
        assertEquals(1, result.code());
        assertTrue(result.err().contains("server"), result.err());

        // Server and token are valid here, so the only failure is the missing room.
        result = run("--action", "getRoom", "--server", url, "--token", "TOKEN");
        assertTrue(result.err().contains("Missing required parameter: room"), result.err());

        assertEquals(1, run("--noSuchOption").code());
    }

    @Test
    void findReplaceUsesTheSharedMapThenThePairs() throws Exception
    {
        HipchatClient parent = new HipchatClient();
        // The quoted key 'a,b' keeps its comma as part of the text to find, while unquoted commas
        // separate pairs. The regex pair uses a group reference, so r7 becomes R7.
        parent.doWork(new String[] { "--action", "getClientInfo", "--findReplace", "'a,b':c,x:y",
                "--findReplaceRegex", "r(\\d):R$1" });
        parent.getReplaceMap().put("roomId", "42");
        // The child client is expected to reuse the parent's map object, so a key the child adds
        // is visible in the parent.
        HipchatClient child = (HipchatClient) parent.getNewClient();
        child.getReplaceMap().put("room", "Team");
        assertEquals("Team", parent.getReplaceMap().get("room"), "child and parent share one map");
        // Trace: @roomId@ becomes 42 and @room@ becomes Team from the map, then a,b becomes c, x
        // becomes y and r7 becomes R7 from the pairs.
        assertEquals("42 Team c y R7", parent.findReplace("@roomId@ @room@ a,b x r7"));
    }

    @Test
    void requiredStringTakesTheFirstNonBlank() throws Exception
    {
        HipchatClient client = new HipchatClient();
        client.doWork(new String[] { "--action", "getClientInfo", "--name", "n", "--room", " " });
        // The room value is only a space, so it counts as blank and the name value n is returned.
        assertEquals("n", client.getRequiredString("room", "name"));
        CliClient.ParameterClientException exception = assertThrows(CliClient.ParameterClientException.class,
                () -> client.getRequiredString("email", "mentionName"));
        assertEquals("Missing required parameter: email or mentionName.", exception.getMessage());
    }

    @Test
    void dateSelectionTurnsRelativeDatesIntoCompareDates() throws Exception
    {
        DateSelection dates = new DateSelection("today", "-1d", "yyyy-MM-dd HH:mm", null);
        // Fixing the current time makes the relative values repeatable.
        dates.setNow("2026-03-10T12:30:00.000+0000");
        dates.initialize();
        // The start date today compares as the day 2026-03-10. The end date -1d from 12:30 on 10
        // March compares as 2026-03-09, and the API date is one second after 2026-03-09T12:30:00.
        assertEquals("2026-03-10", dates.getStartCompareDate());
        assertEquals("2026-03-09", dates.getEndCompareDate());
        assertEquals("2026-03-09T12:30:01", dates.getApiDate());

        // Trace: 12:30 minus 10 hours is 02:30 on the same day. With no end date the selection
        // asks for the most recent entries and the API date is RECENT.
        dates = new DateSelection("-10h", "", "yyyy-MM-dd HH:mm", null);
        dates.setNow("2026-03-10T12:30:00.000+0000");
        dates.initialize();
        assertTrue(dates.needMostRecent());
        assertEquals("2026-03-10T02:30:00.000+0000", dates.getStartCompareDate());
        assertEquals(DateSelection.RECENT, dates.getApiDate());

        dates = new DateSelection("2026-01-02 03:04", "", "yyyy-MM-dd HH:mm", null);
        dates.initialize();
        // Only the prefix is checked, which holds for a start date of either 2026-01-01 or
        // 2026-01-02.
        assertTrue(dates.getStartCompareDate().startsWith("2026-01-0"));
        // A relative value with no number before the unit fails only when initialize runs, not in
        // the constructor.
        assertThrows(CliClient.ClientException.class, () -> new DateSelection("-xd", "", "yyyy", null).initialize());
    }
}
