package org.ellaria.common.cli;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.common.cli.objects.TrackingCounts;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

/**
 * Base of a command line client: parameter parsing and help, action dispatch through
 * handleRequest, output to the console, a file or a database table, find and replace, and the
 * script actions that run other action lines in child clients.
 */
public abstract class CliClient
{
    /** Error caused by what the user asked for; reported without a stack trace */
    public static class ClientException extends Exception
    {
        public ClientException(String message)
        {
            super(message);
        }
    }

    /** A parameter is missing or invalid */
    public static class ParameterClientException extends ClientException
    {
        public ParameterClientException(String message)
        {
            super(message);
        }
    }

    /** The action named is not one the client knows */
    public static class InvalidActionClientException extends ClientException
    {
        public InvalidActionClientException(String message)
        {
            super(message);
        }
    }

    /** Error reported by, or while reaching, the remote server */
    public static class RemoteRestException extends Exception
    {
        public RemoteRestException(String message)
        {
            super(message);
        }
    }

    /** The remote server answered that the resource does not exist (HTTP 404) */
    public static class RemoteResourceNotFoundException extends RemoteRestException
    {
        public RemoteResourceNotFoundException(String message)
        {
            super(message);
        }
    }

    /** Process exit codes */
    public enum ExitCode
    {
        SUCCESS(0),
        CLIENT_ERROR(1),
        REMOTE_ERROR(2);

        private final int value;

        ExitCode(int value)
        {
            this.value = value;
        }

        public int value()
        {
            return value;
        }
    }

    /** Connection settings for the database used by runFromSql and dbTable */
    public static class DatabaseParameters
    {
        protected String url;
        protected String driver;
        protected String user;
        protected String password;

        public DatabaseParameters(String url, String driver, String user, String password)
        {
            this.url = url;
            this.driver = driver;
            this.user = user;
            this.password = password;
        }

        /**
         * Open a connection, loading the driver class first when one is named.
         *
         * @return open connection
         * @throws ClientException if the driver or the database cannot be reached
         */
        public Connection getConnection() throws ClientException
        {
            try
            {
                if (StringUtils.isNotBlank(driver))
                {
                    // Loading the class registers drivers that do not register themselves.
                    // Self-registering drivers need no driver name.
                    Class.forName(driver);
                }
                return DriverManager.getConnection(url, user, password);
            }
            catch (ClassNotFoundException exception)
            {
                throw new ClientException("Database driver not found: " + driver);
            }
            catch (SQLException exception)
            {
                throw new ClientException("Database connection failed for " + url + ": " + exception.getMessage());
            }
        }
    }

    protected JSAPResult jsapResult;
    protected List<Parameter> parameterList = new ArrayList<>();
    protected CliClient parentClient;
    protected Map<String, String> replaceMap = new HashMap<>();
    protected DateFormatHelper dateFormatHelper;

    /**
     * Run the action the arguments name.
     *
     * @param action value of the action parameter
     * @return text to show the user
     * @throws ClientException      if invalid parameter
     * @throws RemoteRestException  if error on remote side
     */
    public abstract String handleRequest(String action) throws ClientException, RemoteRestException;

    /**
     * Create a client of the same kind that shares this client's settings.
     *
     * @return new client
     */
    public abstract CliClient getNewClient();

    /**
     * Name of the client as shown by getClientInfo.
     *
     * @return client name
     */
    public abstract String getClientName();

    protected abstract void addActionHelp(List<ActionHelp> list);

    protected abstract ActionHelp getActionHelp(String action);

    protected abstract String getDefaultDbTableKeys(String action);

    /**
     * Add to an action line what a child client needs to act like this one.
     *
     * @param line       action line
     * @param fromClient client that runs the line
     * @return line to run
     * @throws ClientException      if invalid parameter
     * @throws RemoteRestException  if error on remote side
     */
    protected abstract String augmentLine(String line, CliClient fromClient) throws ClientException, RemoteRestException;

    /**
     * Parse the arguments, run the action and print its result or error.
     *
     * @param args command line arguments
     * @return exit code
     */
    public ExitCode doWork(String[] args)
    {
        ExitCode code = ExitCode.SUCCESS;
        try
        {
            JSAP jsap = new JSAP();
            // The list is built only once per client. Calling doWork again registers the same list
            // on a new JSAP, where a duplicate id would end in a JSAPException.
            if (parameterList.isEmpty())
            {
                addParameters();
            }
            for (Parameter parameter : parameterList)
            {
                jsap.registerParameter(parameter);
            }
            jsapResult = jsap.parse(args);

            // Help is checked before success, so --help works even when other parameters fail to
            // parse.
            if (jsapResult.userSpecified("help"))
            {
                getOut().println(getHelp(jsap));
            }
            else if (!jsapResult.success())
            {
                for (java.util.Iterator<?> iterator = jsapResult.getErrorMessageIterator(); iterator.hasNext();)
                {
                    getErr().println("Error: " + iterator.next());
                }
                getErr().println("Use --help for more information.");
                code = ExitCode.CLIENT_ERROR;
            }
            else
            {
                // Action names are matched against the client's upper case action names.
                String result = handleRequest(getRequiredString("action").toUpperCase());
                if (StringUtils.isNotEmpty(result))
                {
                    // Trailing newlines are dropped because println adds its own.
                    getOut().println(StringUtils.stripEnd(result, "\n"));
                }
            }
        }
        catch (JSAPException exception)
        {
            getErr().println("Parameter definition error: " + exception.getMessage());
            code = ExitCode.CLIENT_ERROR;
        }
        catch (ClientException exception)
        {
            reportException(exception);
            code = ExitCode.CLIENT_ERROR;
        }
        catch (RemoteRestException exception)
        {
            // Remote errors exit with 2 and client errors with 1, so scripts can tell them apart.
            reportException(exception);
            code = ExitCode.REMOTE_ERROR;
        }
        return code;
    }

    protected void reportException(Exception exception)
    {
        getErr().println(exceptionMessage(exception));
        // The stack trace is printed only with debug. debug also turns on verbose.
        if (getDebug())
        {
            exception.printStackTrace(getErr());
        }
    }

    /**
     * Help for one action when one is named and known, else the parameters and every action.
     */
    protected String getHelp(JSAP jsap)
    {
        // An action that is unknown gets no ActionHelp, and the full help is shown instead.
        ActionHelp help = jsapResult.userSpecified("action") ? getActionHelp(getString("action").toUpperCase()) : null;
        if (help != null)
        {
            return help.toString();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("Usage: java -jar ").append(getClientName()).append("-client.jar ")
                .append(jsap.getUsage()).append("\n\n").append(jsap.getHelp()).append("\nActions:\n\n");
        List<ActionHelp> list = new ArrayList<>();
        addActionHelp(list);
        for (ActionHelp actionHelp : list)
        {
            if (actionHelp != null)
            {
                builder.append(actionHelp).append('\n');
            }
        }
        return builder.toString();
    }

    /**
     * Register the parameters every client has. Subclasses add their own after calling this.
     */
    protected void addParameters()
    {
        parameterList.add(new FlaggedOption("action", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'a', "action",
                "Requested operation to perform. Valid actions are listed at the end."));
        parameterList.add(new FlaggedOption("file", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'f', "file",
                "Path to file based content or result output."));
        addSwitch("append", "Append output to the existing file instead of replacing it.");
        addOption("encoding", "Character encoding (character set) for text based file content. Default is UTF-8.");
        addIntegerOption("outputFormat", "Specify output format for an action.", 1);
        addOption("dateFormat", "Format string for date output (and input) like yyyy-MM-dd'T'HH:mm:ss.SSSZ.");
        addOption("findReplace", "Find and replace text. Comma separated list of colon separated pairs."
                + " Single quote values containing a delimiter.");
        addOption("findReplaceRegex", "Find and replace text with a regular expression. Comma separated list of"
                + " colon separated pairs. Single quote values containing a delimiter.");
        addOption("common", "Common parameter string added to all run actions.");
        addSwitch("continue", "Continue processing even after errors are encountered.");
        addSwitch("quiet", "Limit some output messages.");
        addSwitch("simulate", "Simulate running actions. Log the action that would be taken.");
        parameterList.add(new Switch("verbose", 'v', "verbose", "Requests verbose output to help with problem determination."));
        addSwitch("debug", "Requests detail debug output.");
        addSwitch("help", "Show this help, or the help of the action given.");
        addOption("requestType", "Type of a render request like GET, POST, PUT or DELETE.", "GET");
        addOption("comment", "Comment text.");
        addOption("list", "Comma separated list of entries for runFromList.");
        addOption("sql", "SQL select statement used to generate run actions.");
        addOption("url", "Database URL (JDBC) for runFromSql and dbTable.");
        addOption("driver", "Database driver class. Not needed when the driver registers itself.");
        addOption("dbUser", "Database user name.");
        addOption("dbPassword", "Database user password.");
        addOption("dbTable", "Database table name where list output is written. Created when missing.");
    }

    protected void addOption(String name, String help)
    {
        addOption(name, help, JSAP.NO_DEFAULT);
    }

    protected void addOption(String name, String help, String defaultValue)
    {
        parameterList.add(new FlaggedOption(name, JSAP.STRING_PARSER, defaultValue, false, JSAP.NO_SHORTFLAG, name, help));
    }

    protected void addIntegerOption(String name, String help, int defaultValue)
    {
        parameterList.add(new FlaggedOption(name, JSAP.INTEGER_PARSER, Integer.toString(defaultValue), false,
                JSAP.NO_SHORTFLAG, name, help));
    }

    protected void addSwitch(String name, String help)
    {
        parameterList.add(new Switch(name, JSAP.NO_SHORTFLAG, name, help));
    }

    public JSAPResult getJsapResult()
    {
        return jsapResult;
    }

    /**
     * Value of a parameter, or an empty string when it has none.
     */
    public String getString(String name)
    {
        String value = getStringOrNull(name);
        return value == null ? "" : value;
    }

    /**
     * Value of a parameter, or the default when the parameter is blank.
     */
    public String getString(String name, String defaultValue)
    {
        String value = getString(name);
        // A value given but blank also gets the default.
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    /**
     * Value of a parameter, or null when it has none.
     */
    public String getStringOrNull(String name)
    {
        // jsapResult is set by doWork. Before that it is null and this call fails. getDebug and
        // getVerbose guard against that.
        return jsapResult.getString(name, null);
    }

    public Integer getInteger(String name)
    {
        return jsapResult.getInt(name);
    }

    /**
     * The first non-blank value of the named parameters.
     *
     * @param names parameters in order of preference
     * @return value
     * @throws ParameterClientException if all are blank
     */
    public String getRequiredString(String... names) throws ParameterClientException
    {
        for (String name : names)
        {
            // A blank value counts as missing and moves on to the next name. For example, url and
            // file both blank gives "Missing required parameter: url or file.".
            if (StringUtils.isNotBlank(getString(name)))
            {
                return getString(name);
            }
        }
        throw new ParameterClientException("Missing required parameter: " + StringUtils.join(names, " or ") + ".");
    }

    public void verifyRequired(String... names) throws ParameterClientException
    {
        getRequiredString(names);
    }

    public String getFileParameter()
    {
        return getString("file");
    }

    public String getRequiredFileParameter() throws ParameterClientException
    {
        return getRequiredString("file");
    }

    public String getEncodingParameterWithDefault()
    {
        return getString("encoding", "UTF-8");
    }

    /**
     * Pattern from the regex parameter, or null when it is blank.
     */
    public Pattern getRegexPattern() throws ParameterClientException
    {
        String regex = getString("regex");
        try
        {
            return StringUtils.isBlank(regex) ? null : Pattern.compile(regex);
        }
        catch (PatternSyntaxException exception)
        {
            throw new ParameterClientException("Invalid regex: " + exception.getMessage());
        }
    }

    /**
     * Content of a file.
     *
     * @param fileName path of the file
     * @param encoding character set, UTF-8 when blank
     * @return content
     * @throws ClientException if the file cannot be read
     */
    public String getFileAsString(String fileName, String encoding) throws ClientException
    {
        File file = new File(fileName);
        try
        {
            return FileUtils.readFileToString(file, StringUtils.isBlank(encoding) ? "UTF-8" : encoding);
        }
        catch (IOException exception)
        {
            throw new ClientException("Error reading file: " + file.getAbsolutePath() + ". " + exceptionMessage(exception));
        }
    }

    public boolean getDebug()
    {
        return jsapResult != null && jsapResult.userSpecified("debug");
    }

    public boolean getVerbose()
    {
        return jsapResult != null && (jsapResult.userSpecified("verbose") || getDebug());
    }

    public PrintStream getOut()
    {
        return System.out;
    }

    public PrintStream getErr()
    {
        return System.err;
    }

    /**
     * Message of an exception, or its class name when it has no message.
     */
    public String exceptionMessage(Exception exception)
    {
        return exception.getMessage() == null ? exception.getClass().getName() : exception.getMessage();
    }

    public DateFormatHelper getDateFormatHelper()
    {
        // dateFormat is read on first use only. Later changes to the parameter do not reach the
        // helper.
        if (dateFormatHelper == null)
        {
            dateFormatHelper = new DateFormatHelper(getString("dateFormat"));
        }
        return dateFormatHelper;
    }

    /**
     * Values replacing @key@ in findReplace; shared with the child clients of a run.
     */
    public Map<String, String> getReplaceMap()
    {
        return replaceMap;
    }

    /**
     * Replace @key@ with the replace map's values, then apply the findReplace and
     * findReplaceRegex parameters.
     *
     * @param text text to change
     * @return changed text
     * @throws ClientException if a find and replace pair is invalid
     */
    public String findReplace(String text) throws ClientException
    {
        // Order: @key@ values first, then the literal pairs, then the regex pairs. Each step works
        // on the output of the one before, in list order.
        String result = text;
        for (Map.Entry<String, String> entry : getReplaceMap().entrySet())
        {
            result = result.replace("@" + entry.getKey() + "@", entry.getValue());
        }
        for (String[] pair : getFindReplacePairs("findReplace"))
        {
            result = result.replace(pair[0], pair[1]);
        }
        try
        {
            for (String[] pair : getFindReplacePairs("findReplaceRegex"))
            {
                // In the replace text, $ and backslash are special. A group reference like $2 with
                // only one group throws IndexOutOfBoundsException, which is reported as a
                // parameter error.
                result = result.replaceAll(pair[0], pair[1]);
            }
        }
        catch (PatternSyntaxException | IndexOutOfBoundsException exception)
        {
            throw new ParameterClientException("Invalid findReplaceRegex: " + exception.getMessage());
        }
        return result;
    }

    protected List<String[]> getFindReplacePairs(String name) throws ParameterClientException
    {
        List<String[]> list = new ArrayList<>();
        for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(getString(name)))
        {
            // Split at the first colon, so the replace text may hold colons. For example, a:b:c
            // finds a and puts b:c. An entry with no colon, or with an empty find part, is
            // rejected. An empty replace part, as in a:, deletes the text.
            int index = entry.indexOf(':');
            if (index <= 0)
            {
                throw new ParameterClientException("Invalid " + name + " entry, expecting find:replace: " + entry);
            }
            list.add(new String[] { entry.substring(0, index), entry.substring(index + 1) });
        }
        return list;
    }

    /**
     * Finish a list action: the summary and CSV go to the console, or the CSV to the file
     * parameter; with dbTable the rows are also written to that table.
     *
     * @param summary summary line
     * @param hasData whether there are any data rows
     * @param csv     header (unless appending) and rows
     * @return text to show the user
     * @throws ClientException if the file or table cannot be written
     */
    public String standardFinishNew(String summary, boolean hasData, CharSequence csv) throws ClientException
    {
        String message = summary;
        // The table is written before the file, and also when there are no data rows. When a file
        // is given, the CSV goes only to the file and the console gets the summary.
        if (StringUtils.isNotBlank(getString("dbTable")))
        {
            message += ". " + writeToDbTable(getString("dbTable"), csv.toString());
        }
        if (StringUtils.isNotBlank(getFileParameter()))
        {
            return message + writeOutputFile(csv.toString());
        }
        return hasData ? message + "\n" + csv : message;
    }

    /**
     * Finish an action that gives labelled text for one object, like standardFinishNew for lists.
     */
    public String standardFinishNew(String summary, String text) throws ClientException
    {
        if (StringUtils.isNotBlank(getFileParameter()))
        {
            return summary + writeOutputFile(text);
        }
        return StringUtils.isBlank(summary) ? text : summary + "\n" + text;
    }

    protected String writeOutputFile(String text) throws ClientException
    {
        File file = new File(getFileParameter());
        try
        {
            FileUtilities.writeToFile(text, file, getEncodingParameterWithDefault(), jsapResult.userSpecified("append"));
        }
        catch (IOException exception)
        {
            throw new ClientException("Error writing file: " + file.getAbsolutePath() + ". " + exceptionMessage(exception));
        }
        // Starts with a space so that it follows the summary, as in "Client information written to
        // file: /path".
        return (jsapResult.userSpecified("append") ? " appended to file: " : " written to file: ") + file.getAbsolutePath();
    }

    /**
     * True when output is appended to a file that already has content, so no header is wanted.
     */
    public boolean isExistingFileWithAppend()
    {
        File file = new File(getFileParameter());
        // A missing file has length 0, so appending to it still writes a header.
        return StringUtils.isNotBlank(getFileParameter()) && jsapResult.userSpecified("append") && file.length() > 0;
    }

    /**
     * Write CSV rows to a table, created when missing with a text column for each header. A row
     * whose key columns match an existing row replaces it.
     *
     * @param table table name
     * @param csv   header and rows
     * @return message saying how many rows were written
     * @throws ClientException if the database cannot be written
     */
    protected String writeToDbTable(String table, String csv) throws ClientException
    {
        // The first row is the header. Every other row is a data row, so the count returned is
        // rows minus one.
        List<List<String>> rows = CsvUtilities.csvDataAsRows(csv);
        if (rows.isEmpty())
        {
            return "No rows written to table " + table;
        }
        List<String> columns = new ArrayList<>();
        for (String header : rows.get(0))
        {
            columns.add(getDbName(header));
        }
        List<Integer> keyIndexes = new ArrayList<>();
        // Keys come from the action as given, not upper cased. Keys that are not among the
        // header's columns are ignored.
        for (String key : CsvUtilities.csvDataAsListWithSingleQuote(getDefaultDbTableKeys(getString("action"))))
        {
            if (columns.contains(getDbName(key)))
            {
                keyIndexes.add(columns.indexOf(getDbName(key)));
            }
        }
        String tableName = getDbName(table);
        try (Connection connection = getDatabaseParameters().getConnection())
        {
            List<String> quoted = new ArrayList<>();
            for (String column : columns)
            {
                quoted.add(getQuotedDbName(connection.getMetaData(), column));
            }
            String quotedTable = getQuotedDbName(connection.getMetaData(), tableName);
            List<String> keyConditions = new ArrayList<>();
            for (int index : keyIndexes)
            {
                keyConditions.add(quoted.get(index) + " = ?");
            }
            try (Statement statement = connection.createStatement())
            {
                // Every column is VARCHAR. An existing table is used as it stands, so its columns
                // must include these names or the insert fails. Headers that give the same name
                // under getDbName make the create fail.
                statement.execute("CREATE TABLE IF NOT EXISTS " + quotedTable + " ("
                        + StringUtils.join(quoted, " VARCHAR, ") + " VARCHAR)");
            }
            String insert = "INSERT INTO " + quotedTable + " (" + StringUtils.join(quoted, ", ") + ") VALUES ("
                    + StringUtils.repeat("?", ", ", columns.size()) + ")";
            String delete = "DELETE FROM " + quotedTable + " WHERE " + StringUtils.join(keyConditions, " AND ");
            for (List<String> row : rows.subList(1, rows.size()))
            {
                // With keys, matching rows are deleted first, so the insert replaces them. With no
                // keys, rows are only added, and writing the same list again adds them again.
                if (!keyIndexes.isEmpty())
                {
                    try (PreparedStatement statement = connection.prepareStatement(delete))
                    {
                        for (int i = 0; i < keyIndexes.size(); i++)
                        {
                            // Missing cells at the end of a short row are written as empty
                            // strings, both as keys and as values.
                            statement.setString(i + 1, getCell(row, keyIndexes.get(i)));
                        }
                        statement.executeUpdate();
                    }
                }
                try (PreparedStatement statement = connection.prepareStatement(insert))
                {
                    for (int i = 0; i < columns.size(); i++)
                    {
                        statement.setString(i + 1, getCell(row, i));
                    }
                    statement.executeUpdate();
                }
            }
        }
        catch (SQLException exception)
        {
            throw new ClientException("Error writing to table " + tableName + ": " + exception.getMessage());
        }
        return (rows.size() - 1) + " rows written to table " + tableName;
    }

    /**
     * Name quoted in the case the database keeps unquoted names, so that words like value serve.
     */
    protected static String getQuotedDbName(DatabaseMetaData metaData, String name) throws SQLException
    {
        // getIdentifierQuoteString gives a space when the database has no quoting, and trim turns
        // that into no quote. Upper casing matches what the same name unquoted would refer to. For
        // example, value gives "VALUE".
        String quote = metaData.getIdentifierQuoteString().trim();
        return quote + (metaData.storesUpperCaseIdentifiers() ? name.toUpperCase() : name) + quote;
    }

    protected static String getCell(List<String> row, int index)
    {
        return index < row.size() ? row.get(index) : "";
    }

    /**
     * Lower case name with each non-word character made an underscore, e.g. "Message Id" gives
     * message_id.
     */
    protected static String getDbName(String name)
    {
        // Without the UNICODE flag, \W matches anything but ASCII letters, digits and underscore,
        // so accented letters become underscores too. For example, "Size (KB)" gives size__kb_.
        return name.trim().toLowerCase().replaceAll("\\W", "_");
    }

    public DatabaseParameters getDatabaseParameters() throws ParameterClientException
    {
        return new DatabaseParameters(getRequiredString("url"), getString("driver"), getString("dbUser"),
                getString("dbPassword"));
    }

    /**
     * Client name and version; with outputFormat 2 a list of the client's environment.
     */
    public String getClientInfo() throws ClientException
    {
        // "unknown" when the jar manifest has no implementation version.
        String version = StringUtils.defaultString(getClass().getPackage().getImplementationVersion(), "unknown");
        // outputFormat defaults to 1. Any value below 2 gives the name and version only.
        if (jsapResult.getInt("outputFormat") < 2)
        {
            StringBuilder builder = new StringBuilder();
            PrettyUtils.appendLine(builder, "Client", getClientName());
            PrettyUtils.appendLine(builder, "Version", version);
            return standardFinishNew("Client information", builder.toString());
        }
        String[][] properties = {
            { "Java version", System.getProperty("java.version") },
            { "Operating system", System.getProperty("os.name") + " " + System.getProperty("os.version") },
            { "Working folder", System.getProperty("user.dir") },
            { "Default encoding", Charset.defaultCharset().name() } };
        StringBuilder csv = new StringBuilder();
        // The header is left out when appending to a file that already has content, so a file
        // holds a single header.
        if (!isExistingFileWithAppend())
        {
            csv.append("\"Client\",\"Version\",\"Name\",\"Value\"\n");
        }
        for (String[] property : properties)
        {
            CliUtils.appendDoubleQuoteStringWithComma(csv, getClientName());
            CliUtils.appendDoubleQuoteStringWithComma(csv, version);
            CliUtils.appendDoubleQuoteStringWithComma(csv, property[0]);
            CliUtils.appendDoubleQuoteString(csv, property[1]);
            csv.append('\n');
        }
        return standardFinishNew(properties.length + " client properties in list", true, csv);
    }

    /**
     * Take the settings of the client that runs this one, sharing its replace map.
     */
    public void cloneClient(CliClient parent)
    {
        parentClient = parent;
        // The same map object is kept, not copied, so entries put by either client are seen by
        // both.
        replaceMap = parent.getReplaceMap();
    }

    /**
     * Run each action line of the file parameter.
     */
    protected String run(boolean doContinue, boolean quiet, boolean simulate) throws ClientException, RemoteRestException
    {
        String content = getFileAsString(getRequiredFileParameter(), getEncodingParameterWithDefault());
        // \r?\n splits both CRLF and LF files.
        return runLines(Arrays.asList(content.split("\\r?\\n")), doContinue, quiet, simulate, false);
    }

    /**
     * Run each row of the CSV file parameter as an action line whose parameters are the header's
     * names.
     */
    protected String runFromCsv(boolean doContinue, boolean quiet, boolean simulate) throws ClientException, RemoteRestException
    {
        List<List<String>> rows = CsvUtilities.csvDataAsRows(getFileAsString(getRequiredFileParameter(),
                getEncodingParameterWithDefault()));
        List<String> lines = new ArrayList<>();
        // Math.min keeps subList valid for an empty file, which runs no lines. Cells past the
        // header's width are dropped, and blank cells add no parameter.
        for (List<String> row : rows.subList(Math.min(1, rows.size()), rows.size()))
        {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < row.size() && i < rows.get(0).size(); i++)
            {
                appendLineParameter(line, rows.get(0).get(i), row.get(i));
            }
            lines.add(line.toString());
        }
        return runLines(lines, doContinue, quiet, simulate, false);
    }

    /**
     * Run the common parameter once for each entry of the list parameter, as @entry@.
     */
    protected String runFromList(boolean doContinue, boolean quiet, boolean simulate) throws ClientException, RemoteRestException
    {
        verifyRequired("common");
        TrackingCounts counts = new TrackingCounts();
        for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(getRequiredString("list")))
        {
            if (!counts.noBad() && !doContinue)
            {
                break;
            }
            // @entry@ is resolved through the replace map by findReplace in the line below. The
            // map is shared with the clients that cloneClient links to this one. An empty common
            // line plus common gives just the common parameter.
            getReplaceMap().put("entry", entry);
            countRun(counts, doSingleRunLine(findReplace(updateLineWithCommon("")), quiet, simulate));
        }
        return getRunActionCompletionMessage(counts, quiet);
    }

    /**
     * Run each row of the sql parameter's result as an action line whose parameters are the
     * column labels.
     */
    protected String runFromSql(DatabaseParameters parameters, boolean doContinue, boolean quiet, boolean simulate)
            throws ClientException, RemoteRestException
    {
        String sql = getRequiredString("sql");
        List<String> lines = new ArrayList<>();
        // Every row is read and the connection is closed before any action runs, so the actions do
        // not run while this query holds the database. SQL nulls and blank values add no
        // parameter. Use column aliases to give parameter names.
        try (Connection connection = parameters.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql))
        {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next())
            {
                StringBuilder line = new StringBuilder();
                for (int i = 1; i <= metaData.getColumnCount(); i++)
                {
                    appendLineParameter(line, metaData.getColumnLabel(i), resultSet.getString(i));
                }
                lines.add(line.toString());
            }
        }
        catch (SQLException exception)
        {
            throw new ClientException("Error running sql: " + exception.getMessage());
        }
        return runLines(lines, doContinue, quiet, simulate, false);
    }

    /**
     * Add --name "value" to an action line, for a non-blank value.
     */
    protected static void appendLineParameter(StringBuilder line, String name, String value)
    {
        if (StringUtils.isNotBlank(value))
        {
            line.append(" --").append(name.trim()).append(' ').append(quoteForLine(value));
        }
    }

    /**
     * Double quoted for an action line, with backslash before a quote or backslash.
     */
    public static String quoteForLine(String value)
    {
        // Backslashes must be doubled before quotes are escaped. In the other order, the backslash
        // added before each quote would be doubled too. For example, a"b gives "a\"b", which
        // splitLine turns back into a"b.
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    protected String runLines(List<String> lines, boolean doContinue, boolean quiet, boolean simulate, boolean noFile)
            throws ClientException, RemoteRestException
    {
        TrackingCounts counts = new TrackingCounts();
        for (String line : lines)
        {
            // Checked before each line, so without continue the run stops after the first failed
            // action. The lines already run are still counted in the message.
            if (!counts.noBad() && !doContinue)
            {
                break;
            }
            // Replacement runs before isActionLine, so a replaced line can become blank or a
            // comment. It runs again below once common is added, so that @key@ in common is
            // replaced. The line's own text therefore goes through findReplace twice.
            line = findReplace(line.trim());
            if (isActionLine(line, quiet, noFile))
            {
                countRun(counts, doSingleRunLine(findReplace(updateLineWithCommon(line)), quiet, simulate));
            }
        }
        return getRunActionCompletionMessage(counts, quiet);
    }

    protected static void countRun(TrackingCounts counts, boolean good)
    {
        if (good)
        {
            counts.addGood();
        }
        else
        {
            counts.addBad();
        }
    }

    /**
     * Whether a script line is an action to run: comment lines (printed unless quiet) are not,
     * blank lines only when there is no file of lines.
     */
    public boolean isActionLine(String line, boolean quiet, boolean noFile)
    {
        if (line.startsWith("#"))
        {
            if (!quiet)
            {
                getOut().println(line);
            }
            return false;
        }
        // With noFile, a blank line is still run, so common alone makes an action. Comment lines
        // are tested after trimming and replacement.
        return noFile || StringUtils.isNotBlank(line);
    }

    public String updateLineWithCommon(String line)
    {
        return (line + " " + getString("common")).trim();
    }

    /**
     * Run one action line in a child client, printing its result or error.
     *
     * @return whether the action succeeded
     */
    public boolean doSingleRunLine(String line, boolean quiet, boolean simulate) throws ClientException, RemoteRestException
    {
        // A simulated line is always printed, even when quiet, since printing it is all simulate
        // does. A simulated action counts as successful.
        if (!quiet || simulate)
        {
            getOut().println((simulate ? "Simulate: " : "Run: ") + line);
        }
        if (simulate)
        {
            return true;
        }
        CliClient client = getNewClient();
        // augmentLine runs before the line is split, so what it adds must itself follow
        // splitLine's quoting. The child prints its own result or error and returns an exit code.
        // Only SUCCESS counts as good, so a remote error in the child is a failed action and not
        // an exception here.
        return client.doWork(splitLine(client.augmentLine(line, this))) == ExitCode.SUCCESS;
    }

    /**
     * Split an action line into arguments at white space outside quotes. Double or single quotes
     * group; within double quotes a backslash keeps the next character.
     */
    public static String[] splitLine(String line)
    {
        List<String> args = new ArrayList<>();
        // Each match is a double quoted run (group 1), a single quoted run (group 2) or one
        // non-space character (group 3). Matches that touch, where one starts at the previous end,
        // build one argument, and white space between them starts a new one. For example, --name
        // "a b"c gives the two arguments --name and a bc. A pair of empty quotes gives an empty
        // argument. A quote with no closing quote matches as a single character and is kept as it
        // stands.
        Matcher matcher = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"|'([^']*)'|(\\S)").matcher(line);
        StringBuilder current = null;
        int end = -1;
        while (matcher.find())
        {
            if (current != null && matcher.start() != end)
            {
                args.add(current.toString());
                current = null;
            }
            if (current == null)
            {
                current = new StringBuilder();
            }
            if (matcher.group(1) != null)
            {
                // Drops the backslash before any character. For example, the quoted text a\"b\\c
                // gives a"b\c. This undoes what quoteForLine adds.
                current.append(matcher.group(1).replaceAll("\\\\(.)", "$1"));
            }
            else
            {
                current.append(matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            }
            end = matcher.end();
        }
        if (current != null)
        {
            args.add(current.toString());
        }
        return args.toArray(new String[0]);
    }

    /**
     * Summary of a run; throws it as an error when any action failed.
     */
    public String getRunActionCompletionMessage(TrackingCounts counts, boolean quiet) throws ClientException
    {
        if (counts.noBad())
        {
            return "Run completed successfully. " + counts.getGood() + " actions were successful.";
        }
        // Thrown so that a run with failures exits with CLIENT_ERROR. The counts still report the
        // successful actions.
        throw new ClientException("Run completed with " + counts.getBad() + " errors. " + counts.getGood()
                + " actions were successful. " + counts.getBad() + " actions failed.");
    }

    protected ActionHelp actionHelpForGetClientInfo()
    {
        return new ActionHelp("getClientInfo", "Get information about this client.", "",
                "outputFormat, file, encoding, append", "1 - basic, 2 - environment list");
    }

    protected ActionHelp actionHelpForRun()
    {
        return new ActionHelp("run", "Run actions from a file. Each line holds the parameters of one action;"
                + " blank lines and lines starting with # are skipped.", "file",
                "common, continue, quiet, simulate, encoding, findReplace, findReplaceRegex");
    }

    protected ActionHelp actionHelpForRunFromSql()
    {
        return new ActionHelp("runFromSql", "Run an action for each row of an SQL query. Column labels are the"
                + " parameter names.", "sql, url", "driver, dbUser, dbPassword, common, continue, quiet, simulate");
    }

    protected ActionHelp actionHelpForRunFromCsv()
    {
        return new ActionHelp("runFromCsv", "Run an action for each row of a CSV file. The header row names the"
                + " parameters.", "file", "common, continue, quiet, simulate, encoding");
    }

    protected ActionHelp actionHelpForRunFromList()
    {
        return new ActionHelp("runFromList", "Run the common parameters for each entry of a comma separated"
                + " list, available as @entry@.", "list, common", "continue, quiet, simulate");
    }
}
