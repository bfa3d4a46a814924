package org.ellaria.common.cli;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient.ClientException;

/**
 * File reading and writing.
 */
public class FileUtilities
{
    public static byte[] getFileAsBytes(File file) throws ClientException
    {
        try
        {
            // Reads the whole file into memory.
            return FileUtils.readFileToByteArray(file);
        }
        catch (IOException exception)
        {
            throw new ClientException("Error reading file: " + file.getAbsolutePath() + ". " + exception.getMessage());
        }
    }

    /**
     * Mime type from the file's content or name, or null when unknown.
     */
    public static String getMimeTypeForFile(File file)
    {
        String type = null;
        try
        {
            // probeContentType may give null when no detector knows the file. An IOException also
            // falls back to the name.
            type = Files.probeContentType(file.toPath());
        }
        catch (IOException exception)
        {
            // fall back to the name
        }
        // The name lookup gives null for an unknown extension.
        return type != null ? type : URLConnection.guessContentTypeFromName(file.getName());
    }

    /**
     * Write text to a file.
     *
     * @param text     text to write
     * @param file     file to write
     * @param encoding character set, UTF-8 when blank
     * @param append   whether to add to the end of an existing file
     * @throws IOException if the file cannot be written
     */
    public static void writeToFile(String text, File file, String encoding, boolean append) throws IOException
    {
        // Parent directories are created as needed.
        FileUtils.writeStringToFile(file, text, StringUtils.isBlank(encoding) ? "UTF-8" : encoding, append);
    }
}
