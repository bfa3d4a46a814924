package org.ellaria.hipchat.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.hipchat.cli.helpers.Helper;
import org.ellaria.hipchat.cli.helpers.RoomHelper;
import org.ellaria.hipchat.cli.helpers.UserHelper;

/**
 * This objects reads messages from input file and sends them to Hipchat.
 */
public class MessageProcessor
{
    /** Block start value indicating standard log file processing */
    static final String START_LINE_LOG = "@log";
    /** Regular expression for start of lines simulating logging */
    static String START_LINE_LOG_REGEX = "(?:(?:\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2},\\d{3})|"
                                            + "(?:(?i)[a-z]+\\..*exception:{0,1})).*";
    /** Number of message sent after which an update is done automatically */
    static int MESSAGE_INTERVAL = 200;

    /** RoomHelper to use to send messages (if doRoom) */
    protected RoomHelper roomHelper;
    /** UserHelper to use to send messages (if not doRoom) */
    protected UserHelper userHelper;
    /** Buffer reading messages from */
    protected BufferedReader input;
    /** Pattern used to decide what lines to include */
    protected Pattern pattern;
    /** Pattern used for the start of lines of lines included together or null if none */
    protected Pattern blockStartPattern;
    /** Pattern used for lines to exclude (including in the middle of blocks) or null if none */
    protected Pattern excludePattern;
    /** Replacement pattern used after matching a line against pattern */
    protected String replace;
    /** Room to send to or recipient of message */
    protected String name;
    /** Format of messages to read from file (text or html) */
    protected String messageFormat;
    /** Message or background color of notification */
    protected String color;
    /** Background color for errors */
    protected String errorColor;
    /** Whether to notify on notifications (ignored if a message) */
    protected boolean notify;
    /** Total number of messages sent */
    protected int numberSent = 0;
    /** Number sent since last automatic update (don't bother to log but once for every n) */
    protected int numberSinceLastMessage = 0;
    /** Whether sending to a room as oppose to a user */
    protected boolean doRoom;
    /** Whether grouping lines together */
    protected boolean doBlocking = false;
    /** Buffer appending to while building a set of lines */
    protected StringBuilder builder = new StringBuilder();
    /** PrintStream to use to write automatic updates */
    protected PrintStream out;
    /** Whether reading standard log file */
    protected boolean usingStandardLog;

    /**
     * Constructor using passed in values
     *
     * @param helper        Helper to use to send messages (either UserHelper or RoomHelper)
     * @param name          Room to send to or recipient of message
     * @param pattern       Pattern to use to decide what lines to include
     * @param replace       Replacement pattern used after matching a line against pattern
     * @param messageFormat Format of messages to read from file (text or html)
     * @param color         Message or background color of notification
     * @param notify        Whether to notify on notifications (ignored if a message)
     */
    public MessageProcessor(Helper helper, String name, Pattern pattern, String replace,
                            String messageFormat, String color, boolean notify)
    {
        doRoom = helper instanceof RoomHelper;

        if (doRoom)
        {
            this.roomHelper = (RoomHelper)helper;
        }
        else
        {
            this.userHelper = (UserHelper)helper;
        }

        this.pattern = pattern;
        this.replace = replace;
        this.name = name;
        this.messageFormat = messageFormat;
        this.color = color;
        errorColor = color;
        this.notify = notify;
    }

    /**
     * Setup information from parameter.
     *
     * @param blockStartRegex Regular expression for start of lines of a block
     */
    protected void setBlockStartPattern(String blockStartRegex)
    {
        if (StringUtils.isNotBlank(blockStartRegex))
        {
            // The "@log" keyword is matched ignoring case and swaps in the built-in log-line regex
            // instead of compiling the keyword itself.
            setUsingStandardLog(blockStartRegex.equalsIgnoreCase(START_LINE_LOG));
            // The block start regex must match the whole line, since matches is used rather than
            // find.
            blockStartPattern = Pattern.compile(usingStandardLog ? START_LINE_LOG_REGEX : blockStartRegex);
            doBlocking = true;
        }
    }

    /**
     * Setup information from parameter.
     *
     * @param excludeRegex Regular expression for lines to exclude (including between blocks start lines)
     */
    protected void setExcludePattern(String excludeRegex)
    {
        // A blank exclude regex leaves excludePattern null, meaning no lines are excluded.
        if (StringUtils.isNotBlank(excludeRegex))
        {
            excludePattern = Pattern.compile(excludeRegex);
        }
    }

    /**
     * Set BufferedReader to use to read lines from.
     *
     * @param bufferedReader    Reader to read lines from
     */
    protected void setBufferedReader(BufferedReader bufferedReader)
    {
        this.input = bufferedReader;
    }

    /**
     * Set PrintStream to use to write automatic updates messages to.
     *
     * @param out PrintStream to write automatic updates messages to
     */
    protected void setOutLog(PrintStream out)
    {
        this.out = out;
    }
    /**
     * Sets whether processing a standard log file which changes default color, etc.
     *
     * @param usingStandardLog true if using standard log file processing
     */
    protected void setUsingStandardLog(boolean usingStandardLog)
    {
        this.usingStandardLog = usingStandardLog;

        // Red is used for errors only when no color was given; an explicit color is kept for
        // errors too.
        if (this.usingStandardLog && StringUtils.isBlank(color))
        {
            errorColor = "red";
        }
    }

    /**
     * Gets PrintStream to use to write automatic updates messages to.
     *
     * @return value of PrintStream to write automatic updates messages to
     */
    protected PrintStream getOutLog()
    {
        return out;
    }

    /**
     * Get the total number of messages that have been sent.
     *
     * @return total number of messages that have been sent
     */
    protected int getNumberSent()
    {
        return numberSent;
    }

    /**
     * Get whether this MessageProcessor is grouping lines together
     *
     * @return true if grouping lines together
     */
    protected boolean areBlocking()
    {
        return doBlocking;
    }

    /**
     * Send messages from reader in groups of lines as appropriate.
     * setBufferedReader must be called first.
     *
     * @param isMessage     true if sending a message, false if a notification
     * @throws ClientException      if invalid parameter, error reading file or error writing data to file
     * @throws RemoteRestException  if error on remote side
     * @throws IOException          if error reading next line
     */
    protected void sendFromReader(boolean isMessage) throws ClientException, RemoteRestException, IOException
    {
        boolean doReplace = StringUtils.isNotBlank(replace);
        boolean startBlock;
        boolean includeLine;
        boolean addAfter;

        // One line of look-ahead is kept, so the loop ends exactly when the reader reports end of
        // stream. In follow mode the stream resumes when more data is appended.
        String nextLine = input.readLine();
        // inBlock is reset on every call, so lines continuing a block split across two calls are
        // dropped unless they match pattern themselves.
        boolean inBlock = false;

        while (nextLine != null)
        {
            // Only trailing whitespace is stripped, keeping indentation such as stack trace lines.
            String line = StringUtils.stripEnd(nextLine, null);

            // Read ahead to the next line
            nextLine = input.readLine();

            // Blank lines are never start lines. Inside a block they are still added, because
            // inBlock forces inclusion.
            includeLine = ! line.equals("");
            // Without blocking every line is its own start, so each included line is sent as a
            // separate message.
            startBlock = ! doBlocking;

            if (includeLine)
            {
                if (doBlocking)
                {
                    Matcher blockStartMatcher = blockStartPattern.matcher(line);
                    startBlock = blockStartMatcher.matches();
                }

                // The include pattern must match the whole line; its replacement is applied once,
                // to the first match only.
                includeLine = pattern == null;

                if (! includeLine)
                {
                    Matcher matcher = pattern.matcher(line);
                    includeLine = matcher.matches();

                    if (includeLine && doReplace)
                    {
                        line = matcher.replaceFirst(replace);
                    }
                }
            }

            if (startBlock)
            {
                // Only an included start line opens a block, so an excluded start line also drops
                // the continuation lines that follow it.
                inBlock = includeLine;
            }

            if (! startBlock && inBlock)
            {
                includeLine = true;
            }

            // When blocking, the current block is sent first and the start line is added
            // afterwards so it begins the new block. Without blocking, the line is added first and
            // then sent on its own.
            addAfter = doBlocking && inBlock;

            if (includeLine && ! addAfter)
            {
                addLine(line);
            }

            if (startBlock)
            {
                send(isMessage);
            }

            if (includeLine && addAfter)
            {
                addLine(line);
            }
        }
    }

    /**
     * Add line to the end of a set of lines to send except exclude lines that match exclude pattern.
     *
     * @param line  non-null line to add
     */
    protected void addLine(String line)
    {
        // Excluded lines are dropped even inside a block; the pattern must match the whole line.
        if (excludePattern == null || ! excludePattern.matcher(line).matches())
        {
            builder.append(line).append('\n');
        }
    }

    /**
     * Send the lines collected so far as a single message or notification, if there are any.
     *
     * @param isMessage     true if sending a message, false if a notification
     * @throws ClientException      if invalid parameter, error reading file or error writing data to file
     * @throws RemoteRestException  if error on remote side
     */
    protected void send(boolean isMessage) throws ClientException, RemoteRestException
    {
        if (builder.length() > 0)
        {
            if (doRoom)
            {
                // Notifications use errorColor only in standard log mode when the buffer looks
                // like an error. Direct user messages take no color.
                roomHelper.send(isMessage, name, builder.toString(), messageFormat,
                                isErrorMessage() ? errorColor : color, notify);
            }
            else
            {
                userHelper.sendMessage(name, builder.toString(), messageFormat);
            }

            numberSent++;
            numberSinceLastMessage++;

            // The buffer is cleared only after a successful send; if the send throws, its lines
            // stay and are sent again with later lines.
            builder.setLength(0);

            // With MESSAGE_INTERVAL of 200, a progress line is written after sends 200, 400 and so
            // on.
            if (numberSinceLastMessage >= MESSAGE_INTERVAL)
            {
                numberSinceLastMessage = 0;
                logInformation(numberSent + " messages sent so far.");
            }
        }
    }

    /**
     * Returns whether the message to be sent is an error.
     *
     * @return whether the message to be sent is an error
     */
    protected boolean isErrorMessage()
    {
        // Index 0 is excluded, so a marker at the very start of the buffer does not count; log
        // lines begin with a timestamp, so the markers appear later in the line.
        return usingStandardLog && (
                    builder.indexOf(" ERROR") > 0
                    || builder.indexOf(" FATAL") > 0
                    || builder.indexOf("Exception") > 0
                );
    }

    /**
     * Write information message if there is somewhere to write it to
     *
     * @param info  information to write
     */
    protected void logInformation(String info)
    {
        if (out != null)
        {
            out.println(info);
        }
    }
}
