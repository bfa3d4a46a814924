package org.ellaria.common.cli;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient.ClientException;

/**
 * Dates in the user's format (the dateFormat parameter) and in the server's JSON format.
 */
public class DateFormatHelper
{
    /**
     * Z writes offsets as -0500; the JSON format's XXX writes -05:00, or Z for UTC.
     */
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    /** Format of a DateSelection compare date that compares on the date only */
    public static final String COMPARE_DAY_FORMAT = "yyyy-MM-dd";

    protected String dateFormat;

    /**
     * @param dateFormat user's date format, the default when blank
     */
    public DateFormatHelper(String dateFormat)
    {
        this.dateFormat = StringUtils.isBlank(dateFormat) ? DEFAULT_DATE_FORMAT : dateFormat;
    }

    public SimpleDateFormat getDateFormat1()
    {
        // A new instance per call. Formats are lenient and use the default time zone.
        return new SimpleDateFormat(dateFormat);
    }

    public SimpleDateFormat getJsonDateFormat()
    {
        return new SimpleDateFormat(JSON_DATE_FORMAT);
    }

    /**
     * Date from text in a format.
     *
     * @param value  date text
     * @param format format of the text
     * @param quiet  true to give null for text that does not parse, false to print why first
     * @return date or null
     */
    public Date getDateFromValue(String value, SimpleDateFormat format, boolean quiet)
    {
        try
        {
            // Blank text gives null with no message, even when not quiet.
            return StringUtils.isBlank(value) ? null : format.parse(value);
        }
        catch (ParseException exception)
        {
            if (!quiet)
            {
                System.err.println("Date '" + value + "' does not match format " + format.toPattern());
            }
            return null;
        }
    }

    /**
     * A server date in the user's format; text that does not parse comes back unchanged.
     */
    public String getJsonDateAsString(String value, boolean quiet)
    {
        Date date = getDateFromValue(value, getJsonDateFormat(), quiet);
        // Blank or unparsable values, null included, come back as they are.
        return date == null ? value : getDateFormat1().format(date);
    }

    /**
     * Compare two dates: positive when value1 is later, negative when earlier. A null format1
     * means value1 is a DateSelection compare date: yyyy-MM-dd, compared on the UTC date only,
     * or yyyy-MM-dd'T'HH:mm:ss.SSSZ.
     *
     * @throws ClientException if either value does not parse
     */
    public int compare(String value1, String value2, SimpleDateFormat format1, SimpleDateFormat format2)
            throws ClientException
    {
        // value2 is parsed first, so an invalid value2 fails in both branches.
        Date date2 = parse(value2, format2);
        // A length of ten characters, that of yyyy-MM-dd, selects the day comparison; any other
        // length is parsed in the default format.
        if (format1 == null && value1.length() == COMPARE_DAY_FORMAT.length())
        {
            SimpleDateFormat day = new SimpleDateFormat(COMPARE_DAY_FORMAT);
            day.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Zero padded yyyy-MM-dd text sorts like the dates it holds, so comparing the strings
            // compares the days. Signum keeps the result at -1, 0 or 1.
            return Integer.signum(value1.compareTo(day.format(date2)));
        }
        Date date1 = parse(value1, format1 == null ? new SimpleDateFormat(DEFAULT_DATE_FORMAT) : format1);
        return date1.compareTo(date2);
    }

    private Date parse(String value, SimpleDateFormat format) throws ClientException
    {
        // Quiet, because the exception carries the message. A blank value fails here too.
        Date date = getDateFromValue(value, format, true);
        if (date == null)
        {
            throw new ClientException("Invalid date: " + value + ". Expected format: " + format.toPattern() + ".");
        }
        return date;
    }
}
