/*
 * Turns a start and an end date argument, each either an absolute string in dateFormat or a
 * relative offset such as "-5m", into UTC calendars and into compare strings that are matched
 * against history entries. Callers construct it, may call setNow to fix the reference time, then
 * call initialize before comparing. initialize builds both calendars and picks COMPARE_DAY_FORMAT
 * when the last relative offset it parsed was in days. getApiDate derives one timestamp one second
 * past the end, or "recent" when there is no end.
 */
package org.ellaria.hipchat.cli.objects;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;

public class DateSelection {
    protected PrintStream debugOut;
    protected String startDate;
    protected String endDate;
    protected String dateFormat;
    protected Calendar nowCalendar;
    protected Calendar startCalendar;
    protected Calendar endCalendar;
    protected String startCompareDate;
    protected String endCompareDate;
    protected String compareDateFormat;
    protected String apiDate = null;
    /**
     * Set by getTimeDurationSeconds on each relative parse. Since the end is parsed after the
     * start, a relative end decides the value, and an absolute end leaves the start's value in
     * place.
     */
    protected boolean onlyCompareOnDateField = false;

    public static final String START_TODAY = "today";
    public static final String RECENT = "recent";
	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	public DateSelection(String startDate, String endDate, String dateFormat, PrintStream debugOut) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.dateFormat = dateFormat;
        this.debugOut = debugOut;
        if (START_TODAY.equalsIgnoreCase(startDate)) {
            // "today" becomes a zero-day offset, so the start equals now and day-only comparison
            // is selected.
            this.startDate = "-0d";
        }
    }

    public boolean needMostRecent() {
        // True when a start is given but the end is the empty string.
        return endDate.equals("") && ! startDate.equals("");
    }

    public void initialize() throws ClientException {
        // Both calendars must be built before the compare format is chosen, because parsing a
        // relative date sets onlyCompareOnDateField.
        startCalendar = getCalendar(startDate);
        endCalendar = getCalendar(endDate);
        compareDateFormat = onlyCompareOnDateField ? DateFormatHelper.COMPARE_DAY_FORMAT : DateFormatHelper.DEFAULT_DATE_FORMAT;
        startCompareDate = (startCalendar == null) ? null : CliUtils.getCalendarAsString(startCalendar, compareDateFormat);
        endCompareDate = (endCalendar == null) ? null : CliUtils.getCalendarAsString(endCalendar, compareDateFormat);

        if (debugOut != null) {
            debugOut.println("date selection start: " + CliUtils.getCalendarAsString(startCalendar, dateFormat));
            debugOut.println("date selection end:   " + CliUtils.getCalendarAsString(endCalendar, dateFormat));
        }
    }

    public int compareDateToHistoryDate(String date, RemoteHistory history) throws ClientException {
        if (debugOut != null)
            debugOut.println("history compare: " + date + ", history entry: " + history.getDateWithFormat(compareDateFormat));
        // Plain string comparison of two values in compareDateFormat. Negative means date sorts
        // before the history entry.
        return date.compareTo(history.getDateWithFormat(compareDateFormat));
    }

    protected Calendar getCalendar(String date) throws ClientException {
        Calendar calendar = null;
        if (StringUtils.isNotBlank(date)) {
            // A leading minus marks an offset from now. The sign stays in the parsed number, so
            // "-2h" gives -7200 seconds and moves the clone back. Cloning keeps the shared now
            // calendar unchanged for the other date.
            if (date.startsWith("-")) {
                calendar = (Calendar) getNowCalendar().clone();
                calendar.add(Calendar.SECOND, getTimeDurationSeconds(date));
            } else {
                calendar = CliUtils.getCalendar(date, dateFormat);
            }
            // setTimeZone keeps the instant and changes only the zone the fields are read in.
            calendar.setTimeZone(UTC);
        }
        return calendar;
    }

    protected int getTimeDurationSeconds(String duration) throws ClientException {
        int multiplier;
        boolean isDay;
        char[] timeChars = {'s', 'm', 'h', 'd'};
        String value;
        // Only the first unit letter counts, and any text after it is ignored.
        int findAt = StringUtils.indexOfAny(duration, timeChars);
        // Minutes are the default when no unit letter is present, so "-15" gives -900 seconds.
        char timeChar = 'm';
        if (findAt < 0) {
            value = duration;
        } else {
            value = duration.substring(0, findAt);
            timeChar = duration.charAt(findAt);
        }

        try {
            multiplier = Integer.parseInt(value.trim());
            isDay = (timeChar == 'd');
        } catch (NumberFormatException e) {
            throw new ClientException("Invalid time duration specification: " + duration);
        }

        // Each call overwrites the flag, so only the most recent parse matters.
        onlyCompareOnDateField = isDay;

        // The nested checks multiply cumulatively by unit. For example, "-2d" becomes -2 × 60 × 60
        // × 24 = -172800.
        if (timeChar != 's') {
            multiplier = multiplier * 60;
            if (timeChar != 'm') {
                multiplier = multiplier * 60;
                if (timeChar != 'h') {
                    multiplier = multiplier * 24;
                }
            }
        }
        if (debugOut != null)
            debugOut.println("Duration in seconds: " + multiplier + ", from: " + duration);
        return multiplier;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStartCompareDate() {
        return startCompareDate;
    }

    public void setStartCompareDate(String startCompareDate) {
        this.startCompareDate = startCompareDate;
    }

    public String getEndCompareDate() {
        return endCompareDate;
    }

    public void setEndCompareDate(String endCompareDate) {
        this.endCompareDate = endCompareDate;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public Calendar getNowCalendar() {
        // Created lazily and then cached, so start and end offsets share one reference instant.
        // setNow must run before initialize for it to take effect.
        if (nowCalendar == null)
            nowCalendar = Calendar.getInstance(UTC);
        return nowCalendar;
    }

    public void setNow(String now) throws ClientException {
        // Expects a timestamp with milliseconds and a numeric zone offset, for example
        // 2020-01-01T00:00:00.000+0000.
        nowCalendar = CliUtils.getCalendar(now, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    public Calendar getStartCalendar() {
        return startCalendar;
    }

    public Calendar getEndCalendar() {
        return endCalendar;
    }

    /* Convenience for api */
    public String getApiDate() {
        // Computed once and cached. Later changes to endCalendar are ignored unless setApiDate
        // resets the value.
        if (apiDate == null) {
            if (endCalendar != null) {
                Calendar calendar = (Calendar) endCalendar.clone();
                // One second is added past the end. An end of 10:00:00 yields "…T10:00:01".
                calendar.add(Calendar.SECOND, 1);
                apiDate = CliUtils.getCalendarAsString(calendar, "yyyy-MM-dd'T'HH:mm:ss", UTC);
            } else
                apiDate = RECENT;
        }
        return apiDate;
    }

    public void setApiDate(String date) {
        apiDate = date;
    }
}
