package org.ellaria.hipchat.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.FileUtilities;
import org.ellaria.hipchat.cli.helpers.Helper;

/**
 * This class is Constants that are used by many other classes.  The main
 * functionality is providing logic for reading and sending messages in files.
 */
public class HipchatCommon
{
    /** Maximum size of a notification in characters */
    public static final int MAX_NOTIFICATION_SIZE = 10000;
    /** Maximum size of a message in characters */
    public static final int MAX_MESSAGE_SIZE = 1000;
    /** Prefix of filename to use for temporary file created from a parameter */
    public static final String GENERATED_FILE_NAME_PREFIX = "message-content";
    /** Filename to use for temporary file created from a parameter */
    public static final String GENERATED_FILE_NAME = GENERATED_FILE_NAME_PREFIX + ".txt";

    /**
     * Get the error message to show if a message is too long
     *
     * @return message to show if a message is too long
     */
    public static String getMessageTooLongError()
    {
        return "Message is too long. Message is limited to " + MAX_MESSAGE_SIZE + " characters.";
    }

    /**
     * Get the error message to show if a notification message is too long
     *
     * @return message to show if a notification message is too long
     */
    public static String getNotificationMessageTooLongError()
    {
        return "Message is too long. Message is limited to " + MAX_NOTIFICATION_SIZE + " characters.";
    }

    /**
     * Send messages to a room or user based on a file.  If timeout is -1, keeps
     * reading the file (restarting when the file is replaced) until it is no longer
     * available.  If timeout is positive, will send on blocks (or lines if not blocks)
     * every second until timeout seconds.  Otherwise, will read until end of file.
     *
     * @param isMessage     true if sending a message, false if a notification
     * @param helper        Helper actually sending messages (RoomHelper or UserHelper)
     * @param name          name of room to send to or user from
     * @param fileName      name of file to read
     * @param blockStartRegex Regular expression for start of blocks or blank if not blocking
     * @param excludeRegex  Regular expression to exclude lines
     * @param pattern       match pattern to be used for filtering the file contents
     * @param replace       pattern used for replacing matches
     * @param messageFormat string (one of text, html) of format of data in file
     * @param color         color of notification (ignored if a message)
     * @param notify        whether to notify on notification (ignored if a message)
     * @param timeout       number of seconds to send else -1
     * @param encoding      encoding to use to read the file
     * @return summary of the number of messages sent
     * @throws ClientException      if invalid parameter, error reading file or error writing data to file
     * @throws RemoteRestException  if error on remote side
     */
    public static String sendFromFile(boolean isMessage, Helper helper, String name,
                                      String fileName, String blockStartRegex, String excludeRegex, Pattern pattern, String replace,
                                      String messageFormat, String color, boolean notify, Integer timeout, String encoding)
                                      throws ClientException, RemoteRestException
    {
        File file = new File(fileName);
        String fileMessage = "from file: " + file.getAbsolutePath();
        // A timeout of -1 switches to follow mode, where the file is re-read each time it is
        // replaced and processing ends only once the file no longer exists.
        boolean forever = timeout.intValue() == -1;
        boolean done = false;
        // The path is kept separately so the file key can be re-read on each poll; a change of key
        // means the name now refers to a different file.
        Path path = FileSystems.getDefault().getPath(fileName);

        if (!file.exists())
        {
            throw new ClientException("File not found: " + file.getAbsolutePath());
        }

        // The processor is created once, outside the restart loop, so the sent count and any
        // partly built block carry over when a replaced file is reopened.
        MessageProcessor messageProcessor = new MessageProcessor(helper, name, pattern, replace, messageFormat,
            color, notify);
        messageProcessor.setBlockStartPattern(blockStartRegex);
        messageProcessor.setExcludePattern(excludeRegex);

        // Progress lines are written only when quiet was not given; with no output stream set,
        // logInformation does nothing.
        if (!helper.getClient().getJsapResult().userSpecified("quiet"))
        {
            messageProcessor.setOutLog(helper.getClient().getOut());
        }

        // Loop to restart processing when the file is replaced
        while (!done && file.exists())
        {
            try
            {
                // The byte order mark is stripped before decoding so it does not appear as a stray
                // character at the start of the first line.
                InputStream is = new BOMInputStream(new FileInputStream(file), new ByteOrderMark[] {
                    ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE,
                    ByteOrderMark.UTF_32LE, ByteOrderMark.UTF_32BE });
                BufferedReader reader;
                try
                {
                    reader = new BufferedReader(new InputStreamReader(is, encoding));
                }
                catch (IOException ioe)
                {
                    IOUtils.closeQuietly(is);
                    throw ioe;
                }
                messageProcessor.setBufferedReader(reader);

                try {
                    if (forever)
                    {
                        // A key is null when the attributes cannot be read or the file system has
                        // none; then only the file's removal ends the pass.
                        Object id = getFileKey(helper, path);
                        boolean changed = false;

                        if (helper.getClient().getDebug())
                        {
                            helper.getClient().getOut().println("Start reading file with key: " + id);
                        }

                        while(true)
                        {
                            // When blocking, the last block has no following start line to end it,
                            // so after waiting up to 3 seconds it is sent anyway to avoid holding
                            // it indefinitely.
                            if (messageProcessor.areBlocking())
                            {
                                // Wait up to 3 seconds for there to be data for us to decide if complete lines so far is the block to send
                                for (int i = 0; i < 3 && !reader.ready(); i++)
                                {
                                    CliUtils.sleep(1000);
                                }

                                // Force sending of any lines so far (and connected if blocking) so we don't wait
                                messageProcessor.send(isMessage);
                            }

                            // Send anything that is available so far
                            messageProcessor.sendFromReader(isMessage);

                            // The replacement is noticed on one pass but the break happens on the
                            // next, so lines written to the old file between the two checks are
                            // still read and sent.
                            if (changed)
                            {
                                messageProcessor.logInformation("File replaced. Restart processing on file. Total of "
                                    + messageProcessor.getNumberSent()+ " messages sent so far.");
                                break;
                            }
                            else
                            {
                                changed = !Objects.equals(id, getFileKey(helper, path)) || !file.exists();

                                if (!changed)
                                {
                                    // Check again in two seconds
                                    CliUtils.sleep(2000);
                                }
                            }
                        }
                    }
                    else
                    {
                        if (timeout.intValue() > 0)
                        {
                            // Setting done stops the outer loop after this pass, so the timeout
                            // and end-of-file modes read the file only once even if it is
                            // replaced.
                            done = true;

                            // The product is computed in int before widening, so a timeout over
                            // about 2,147,483 seconds overflows; 60 seconds gives 60000 ms.
                            long timeoutTime = timeout.intValue() * 1000; // seconds to milliseconds
                            long time = System.currentTimeMillis();
                            long start = time;

                            while (time < start + timeoutTime)
                            {
                                messageProcessor.sendFromReader(isMessage);
                                time = System.currentTimeMillis();

                                // Check again in one second
                                CliUtils.sleep(1000);
                            }
                        }
                        else
                        {
                            done = true;
                            messageProcessor.sendFromReader(isMessage);
                        }
                    }

                    // Sends whatever is still in the block buffer, since sendFromReader only sends
                    // a block when the next start line appears.
                    messageProcessor.send(isMessage);
                }
                finally
                {
                    IOUtils.closeQuietly(reader);
                }
            }
            catch (IOException ioe)
            {
                if (helper.getClient().getDebug())
                {
                    ioe.printStackTrace(helper.getClient().getErr());
                }

                // Any read error stops all processing, including follow mode, rather than
                // retrying.
                throw new ClientException("Error reading " + fileMessage + "\n" + helper.getClient().exceptionMessage(ioe));
            }

            // In follow mode this is reached only when the file was deleted or renamed rather than
            // replaced; the loop condition then ends processing.
            if (forever && !file.exists())
            {
                helper.getClient().getOut().println("Processing ended. File is no longer available: " + file.getAbsolutePath());
            }
        }

        return messageProcessor.getNumberSent() + " messages sent to '" + name + "'.";
    }

    /**
     * Get the "fileKey" for a file which can be used to determine if it is the file or a different one.
     *
     * @param helper    Helper to handle reporting an error in debug mode
     * @param path      path to file to get fileKey for
     * @return value representing the file or null on error
     */
    protected static Object getFileKey(Helper helper, Path path)
    {
        Object id = null;

        try
        {
            // The file key identifies the underlying file, such as its inode, not its name, so a
            // file replaced under the same name gets a new key. Some file systems return null
            // here.
            id = Files.readAttributes(path, BasicFileAttributes.class).fileKey();
        }
        catch (IOException ioe)
        {
            if (helper.getClient().getDebug())
            {
                ioe.printStackTrace();
            }
        }

        return id;
    }

    /**
     * Generate a temporary file to hold a message.
     *
     * @param message   message of file
     * @return temporary file created with message
     * @throws ClientException  if couldn't write message to file
     */
    public static File generateTempFile(String message) throws ClientException
    {
        File file = null;

        try
        {
            file = File.createTempFile(GENERATED_FILE_NAME_PREFIX, ".txt");
            // The file is removed when the JVM exits, so callers may use it only for the rest of
            // this run.
            file.deleteOnExit();
            FileUtilities.writeToFile(message, file, "",false);
        }
        catch(IOException ioe)
        {
            throw new ClientException("Error writing temporary file for message: " + ioe.toString());
        }

        return file;
    }

    /**
     * Gets the text excerpt for a message
     *
     * @param message   message to get excerpt of
     * @return excerpt
     */
    public static String getMessageExcerpt(String message)
    {
        int excerptCutoff = 75;
        int index = message.indexOf('\n');
        // A newline at index 0 or none at all falls back to the 75 character cutoff, or the whole
        // message when it is shorter; "abc\ndef" gives "abc ...".
        if (index <= 0 || index >= excerptCutoff)
        {
            index = Math.min(excerptCutoff, message.length());
        }

        return message.substring(0, index) + " ...";
    }
}
