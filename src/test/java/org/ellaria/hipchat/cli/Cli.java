/*
 * Shared base for the client tests: it starts one local HipchatServer per test class and stops it
 * afterwards. run executes HipchatClient exactly as the program would and captures its exit code,
 * standard output and standard error. action prefixes the server url and token so tests only list
 * the action and its options.
 */
package org.ellaria.hipchat.cli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stub.HipchatServer;

/**
 * Runs the client as the program does, capturing what it prints, against a stand-in server
 * started for the test class.
 */
abstract class Cli
{
    /**
     * Exit code and everything printed to each stream during one run.
     */
    record Result(int code, String out, String err) { }

    static HipchatServer server;
    static String url;

    @BeforeAll
    static void startServer() throws IOException
    {
        server = new HipchatServer(0, "TOKEN", 0, 60);
        // The url is built from the port the server reports, not from the first constructor
        // argument.
        url = "http://localhost:" + server.getPort();
    }

    @AfterAll
    static void stopServer()
    {
        server.stop();
    }

    /**
     * Synchronized because System.out and System.err are global, so two runs swapping them at once
     * would mix their output.
     */
    static synchronized Result run(String... args)
    {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try
        {
            // value() of the doWork result is taken as the exit code the program would return.
            int code = new HipchatClient().doWork(args).value();
            return new Result(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        }
        finally
        {
            // Restoring the streams in finally keeps later output visible even when doWork throws.
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }

    /** Run an action against the stand-in with the administrator's token */
    static Result action(String... args)
    {
        // Server and token come first, and the caller's arguments follow in order.
        List<String> list = new ArrayList<>(List.of("--server", url, "--token", "TOKEN"));
        list.addAll(List.of(args));
        return run(list.toArray(new String[0]));
    }
}
