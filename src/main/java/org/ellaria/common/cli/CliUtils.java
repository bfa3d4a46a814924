package org.ellaria.common.cli;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper.RequestType;

/**
 * Static helpers for text, CSV values, dates and requests.
 */
public class CliUtils
{
    /**
     * Value for a CSV column: double quoted, with quotes doubled; null gives "".
     */
    public static String doubleQuoteString(Object value)
    {
        // Quotes inside are doubled so a CSV reader keeps them as text: ab"c becomes "ab""c".
        return '"' + cleanString(value).replace("\"", "\"\"") + '"';
    }

    public static void appendDoubleQuoteString(StringBuilder builder, Object value)
    {
        builder.append(doubleQuoteString(value));
    }

    /**
     * Adds a trailing comma for a column that another column follows.
     */
    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, Object value)
    {
        builder.append(doubleQuoteString(value)).append(',');
    }

    /**
     * Text of a value, or an empty string for null.
     */
    public static String cleanString(Object value)
    {
        return value == null ? "" : value.toString();
    }

    /**
     * Single quoted text for messages.
     */
    public static String quoteString(String value)
    {
        return "'" + value + "'";
    }

    /**
     * Yes or No, or an empty string for null.
     */
    public static String getYesNo(Boolean value)
    {
        return value == null ? "" : value ? "Yes" : "No";
    }

    /**
     * Query string of name=value pairs joined by &amp;.
     *
     * @param parameters names and values
     * @param encode     whether to URL encode the values
     * @return query string without a leading ?
     */
    public static String generateParameterString(Map<String, String> parameters, boolean encode)
    {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : parameters.entrySet())
        {
            // A null value becomes an empty string, so the pair reads name= rather than name=null.
            String value = StringUtils.defaultString(entry.getValue());
            try
            {
                // Only the value is encoded; the name goes in as given. URL encoding turns a space
                // into + and & into %26.
                list.add(entry.getKey() + "=" + (encode ? URLEncoder.encode(value, "UTF-8") : value));
            }
            catch (UnsupportedEncodingException exception)
            {
                list.add(entry.getKey() + "=" + value);
            }
        }
        return StringUtils.join(list, "&");
    }

    public static RequestType getRequestType(String type) throws ParameterClientException
    {
        try
        {
            // Case and surrounding spaces are ignored: " post " gives POST.
            return RequestType.valueOf(type.trim().toUpperCase());
        }
        catch (IllegalArgumentException exception)
        {
            throw new ParameterClientException("Invalid requestType: " + type + ". Valid values are GET, POST, PUT, DELETE.");
        }
    }

    /**
     * The request parameters are post data for POST and PUT.
     */
    public static String getPostData(RequestType type, String requestParameters)
    {
        return type == RequestType.POST || type == RequestType.PUT ? requestParameters : "";
    }

    /**
     * The request parameters are the query string for GET and DELETE.
     */
    public static String getRequestParameters(RequestType type, String requestParameters)
    {
        return type == RequestType.POST || type == RequestType.PUT ? "" : requestParameters;
    }

    /**
     * Parse a date.
     *
     * @param date   date text
     * @param format SimpleDateFormat pattern
     * @return calendar for the date
     * @throws ClientException if the text does not match the format
     */
    public static Calendar getCalendar(String date, String format) throws ClientException
    {
        try
        {
            // The calendar takes the default time zone; the parsed instant is the same either way.
            Calendar calendar = Calendar.getInstance();
            // SimpleDateFormat is lenient and reads only the start of the text, so a month of 13
            // rolls into the next year and trailing text is ignored. The IllegalArgumentException
            // below comes from an invalid pattern.
            calendar.setTime(new SimpleDateFormat(format).parse(date));
            return calendar;
        }
        catch (ParseException | IllegalArgumentException exception)
        {
            throw new ClientException("Invalid date: " + date + ". Expected format: " + format + ".");
        }
    }

    /**
     * Calendar as text in the calendar's own time zone; null gives an empty string.
     */
    public static String getCalendarAsString(Calendar calendar, String format)
    {
        return calendar == null ? "" : getCalendarAsString(calendar, format, calendar.getTimeZone());
    }

    public static String getCalendarAsString(Calendar calendar, String format, TimeZone timeZone)
    {
        // A new format per call, since SimpleDateFormat is not safe to share between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * File name extension without the dot, or an empty string.
     */
    public static String getExtension(String fileName)
    {
        int index = fileName.lastIndexOf('.');
        // Only the last dot counts: report.tar.gz gives gz, and a name ending in a dot gives an
        // empty string.
        return index < 0 ? "" : fileName.substring(index + 1);
    }

    public static void sleep(long milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException exception)
        {
            // Restores the interrupt flag so callers can still see it; the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }
}
