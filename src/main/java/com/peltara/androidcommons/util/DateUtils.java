package com.peltara.androidcommons.util;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static date helpers. Every method builds its own SimpleDateFormat or Calendar per call, so no
 * formatter state is shared between threads.
 */
public final class DateUtils {
    public static final long SECOND =              1000; // milliseconds
    public static final long MINUTE = SECOND  *   60;
    public static final long HOUR   = MINUTE  *   60;
    public static final long DAY    = HOUR    *   24;
    public static final long WEEK   = DAY     *   7;
    /**
     * MONTH and YEAR are fixed lengths, not calendar months or years. YEAR is 365 x 86,400,000 =
     * 31,536,000,000 ms and ignores leap days.
     */
    public static final long MONTH  = DAY     *   30;
    public static final long YEAR   = DAY     *   365;
    public static final Logger logger = LoggerFactory.getLogger(DateUtils.class);

    /**
     * Anchored at the start, so any input beginning with a letter counts as already formatted.
     */
    public static final Pattern leadingLetterPattern = Pattern.compile("^[a-zA-Z]+");

    /**
     * Get formatted date that will be used to show month year in the format "Month yyyy"
     * Example: June 2019
     * @param dateString - the date to format
     * @return: formatted date
     */
    public static String getMonthYearFormattedDate(String dateString) {
        Matcher m = leadingLetterPattern.matcher(dateString);
        if (m.find()) {
            // Values that are already text (Today/Yesterday/Weekdays)
            // are returned as they are
            return dateString;
        }
        // If neither format parses, scanDate stays null and c keeps the current time, so the
        // current month and year are returned.
        Date scanDate = null;
        Calendar c = Calendar.getInstance();
        // Specify the date which need to be converted
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
        try {
            // Now use method parse and use your specify date string
            scanDate = sdf.parse(dateString);
        } catch (ParseException e) {
            logger.error("ParseException while parsing {} using format: {}", e.getMessage(), sdf.toPattern());
        }

        // the date may also be in format dd.MM.yy
        if (scanDate == null) {
            // With yy, SimpleDateFormat places the year within 80 years before and 20 years after
            // now, so 29.08.19 parses as 29 August 2019.
            sdf = new SimpleDateFormat("dd.MM.yy",Locale.getDefault());
            try {
                // Now use method parse and use your specify date string
                scanDate = sdf.parse(dateString);
            } catch (ParseException e) {
                logger.error("ParseException while parsing {} using format: {}", e.getMessage(), sdf.toPattern());
            }
        }
        if (scanDate != null) {
            c.setTime(scanDate);
        }
        // Now set the date format of your choice
        sdf = new SimpleDateFormat("LLLL yyyy",Locale.getDefault());

        return sdf.format(c.getTime());
    }

    /**
     * Get formatted date with different values.
     *  1. Today
     *  2. Yesterday
     *  3. Weekday ( Use Day name for dates within the last Week
     *  4. 'August 29, 2019' (Use month day, year for dates older then a week
     * @param dateString - the date to format
     * @return: formatted date
     */
    public static String getYearMonthDateFormatted(String dateString) {
        Matcher m = leadingLetterPattern.matcher(dateString);
        if (m.find()) {
            // Values that are already text (Today/Yesterday/Weekdays)
            // are returned as they are
            return dateString;
        }
        Date scanDate = null;
        Calendar c = Calendar.getInstance();
        // Specify the date which need to be converted
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
        try {
            // Now use method parse and use your specify date string
            scanDate = sdf.parse(dateString);
        } catch (ParseException e) {
            logger.error("ParseException while parsing {} using format: {}", e.getMessage(), sdf.toPattern());
        }

        // the date may also be in format dd.MM.yy
        if (scanDate == null) {
            sdf = new SimpleDateFormat("dd.MM.yy",Locale.getDefault());
            try {
                // Now use method parse and use your specify date string
                scanDate = sdf.parse(dateString);
            } catch (ParseException e) {
                logger.error("ParseException while parsing {} using format: {}", e.getMessage(), sdf.toPattern());
            }
        }
        if (scanDate != null) {
            c.setTime(scanDate);
        }
        Calendar today = Calendar.getInstance();
        // A date counts as this week only if it is strictly before now, in the same era and
        // calendar year, and fewer than 7 days back by DAY_OF_YEAR. A parsed date sits at
        // midnight, so today's date passes today.after(c). Previous-year dates, such as December
        // 30 seen on January 2, and future dates get the full date.
        boolean isThisWeek = today.get(Calendar.ERA) == c.get(Calendar.ERA)
                && today.get(Calendar.YEAR) == c.get(Calendar.YEAR)
                && (today.after(c) && (today.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR)) < 7);
        if (isThisWeek) {
            // Today
            today = Calendar.getInstance();
            // Today and Yesterday are returned as fixed English text whatever the default locale
            // is. Only the weekday and the full date are localized.
            boolean isToday = c.get(Calendar.ERA) == today.get(Calendar.ERA)
                    && c.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);

            if (isToday) {
                // Today
                return "Today";
            } else {
                // Yesterday
                Calendar yesterday = Calendar.getInstance();
                yesterday.add(Calendar.DAY_OF_YEAR, -1);
                boolean isYesterday = c.get(Calendar.ERA) == yesterday.get(Calendar.ERA)
                        && c.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                        && c.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR);
                if (isYesterday) {
                    // Yesterday
                    return "Yesterday";
                } else {
                    // Day name of the week
                    sdf = new SimpleDateFormat("EEEE",Locale.getDefault());
                }
            }
        } else {
            // August 29, 2019
            sdf = new SimpleDateFormat("LLLL d, yyyy",Locale.getDefault());
        }

        return sdf.format(c.getTime());
    }

    /**
     * Converts a timestamp to the form "Month, day, year" with non numeric month. d formatString is "MMMM d, y"
     *
     * @param timestamp
     *            A millisecond value to convert to a date string
     * @return a human readable string representing the timestamp
     */
    public static String timestampToCalendarDate(long timestamp) {
        // Get the current date
        Calendar calendar = Calendar.getInstance();
        // Set to timestamp
        calendar.setTimeInMillis(timestamp);

        StringBuilder sb = new StringBuilder();

        int month = calendar.get(Calendar.MONTH);
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] months = symbols.getMonths();

        // Calendar.MONTH is 0-based like the getMonths() array. Names follow the default locale
        // and the day is not zero-padded, e.g. March 28, 2012.
        sb.append(((month < Calendar.JANUARY || month > Calendar.DECEMBER) ? null : months[month]))
                .append(" ")
                .append(calendar.get(Calendar.DAY_OF_MONTH))
                .append(", ")
                .append(calendar.get(Calendar.YEAR));

        return sb.toString();
    }

    /**
     * Converts a Calendar object to ISO-8601 format.
     *
     * @param cal
     *            The calendar object to convert
     * @return a human readable string representing the calendar object
     */
    public static String calendarToISO8601(Calendar cal) {

        // Locale.US keeps the digits ASCII. Z writes the offset without a colon, e.g.
        // 2012-03-28T16:36:56-0700.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

        return sdf.format(cal.getTime());
    }

    /**
     * Convert a string date to Date type
     *
     * @param dateString
     *            A string date to convert
     * @return a Date type of converted date string. If the date string fails to
     *         parse, return the current date get from Device
     */
    public static Date convertToDate(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            return sdf.parse(dateString);
        } catch (ParseException e) {
            // Any parse failure returns the current time, so callers cannot tell a bad string from
            // today's date.
            return new Date();
        }
    }

    /**
     * Converts date input to simple string with milliseconds
     *
     * @param input
     *            The date value to convert
     * @return the string version of that date object
     */
    public static String dateToExpandedSimpleFormat(Date input) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        return df.format(input);
    }

    /**
     * Converts date input to a non-standard date-time format we refer to as "ISO
     * 8601" This differs from the standard ISO 8601 spec, as we drop a colon
     * from the timezone
     *
     * @param input
     *            The date value to convert
     * @return the ISO 8601 version of that date object
     */
    public static String dateToFakeISO8601(Date input) {
        DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.US);

        return df.format(input);
    }

    /**
     * Converts date input to actual ISO 8601 date-time format
     *
     * @param input
     *            The date value to convert
     * @return the ISO 8601 version of that date object
     */
    public static String dateToISO8601(Date input) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

        // Dates in ISO 8601 format look like "2012-03-28T16:36:56-0700"
        StringBuffer buf = new StringBuffer(df.format(input));
        // Z always ends with four offset digits. Example: 2012-03-28T16:36:56-0700 has length 24,
        // so the index is 20. The postfix 0700 becomes 07:00, giving 2012-03-28T16:36:56-07:00.
        int index = buf.length() - 4;

        // Save the timezone
        String prefix = buf.substring(0, index);
        String postfix = buf.substring(index);

        // Add in a colon after the " hours value"
        return prefix + postfix.substring(0, 2) + ":" + postfix.substring(2);
    }

    /**
     * Converts date input into a string in ISO 8601 simple format (no
     * timezones/offsets)
     *
     * @param input
     *            the date value to convert
     * @return the ISO 8601 version of date object
     */
    public static String dateToIso8601(Date input) {
        DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        // The trailing Z is a quoted literal, so the formatter must run in UTC for it to hold.
        // 16:36:56 at -0700 becomes 20120328T233656Z.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        return df.format(input);
    }

    /**
     * Converts date input to simple string in local timezone
     *
     * @param input
     *            The date value to convert
     * @return the string version of that date object
     */
    public static String dateToLocalTimeZone(Date input) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getDefault());
        return df.format(input);
    }

    /**
     * Converts date input into a string in ISO 8601 simple format to match
     * server format
     *
     * @param input
     *            the date value to convert
     * @return the ISO 8601 version of date object
     */
    public static String dateToServerIso8601(Date input) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        return df.format(input);
    }

    /**
     * Converts date input to simple string
     *
     * @param input
     *            The date value to convert
     * @return the string version of that date object
     */
    public static String dateToSimpleDateStr(Date input) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return df.format(input);
    }

    /**
     * Converts date to string with the format yyyy-MM-dd HH:mm:ss
     */
    public static String dateToYearMonthDayTimeSimpleFormat(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(date).toString();
    }

    /**
     * Converts the string date to java Date object. Format is ISO 8601, except
     * for the colon in the timezone
     *
     * Example: "20120328T193656-0700"
     */
    public static Date fakeISO8601ToDate(String input) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.US);
        return dateFormat.parse(input);
    }

    /**
     * Converts the string date to java Date object. Format is ISO 8601.
     *
     * Example: "2012-03-28T16:36:56-0700"
     */
    public static Date iso8601ToDate(String input) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        return dateFormat.parse(input);
    }

    /**
     * Converts the string date to java Date object. Format is yyyy-MM-dd'T'HH:mm:ss'Z' with
     * UTC TimeZone
     */
    public static Date serverIso8601ToDate(String input) throws ParseException {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Because Z is a literal here, the parser reads no offset. UTC must be set, or the time
        // would be taken as local.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        return df.parse(input);
    }

    /**
     * Retrieves the timestamp offset by the amount of days
     *
     * @param days
     *            The number of days to offset
     * @return The timestamp offset in milliseconds
     */
    public static long getTimeStampBeforeXDays(int days) {
        // The multiplication with DAY widens days to long, so large values do not overflow int.
        // For example, 7 days is 604,800,000 ms. Negative days give a future time.
        return System.currentTimeMillis() - (days * DateUtils.DAY);
    }

    /**
     * Check if the current hour is greater than a given hour Scenario: Current
     * time is 13:30 Given hour is 8:00 Result: It is after 8:00AM (true) Given
     * hour is 15:00 Result: not after 3:00PM (false)
     *
     * @param context
     *            the context used to read the device configuration
     * @param hour
     *            the hour of day to compare with
     */

    public static boolean isAfterHourInLocalTime(Context context, int hour) {
        Calendar localCal = getLocalTimezoneCalendar(context);
        // Only HOUR_OF_DAY is replaced. Minutes, seconds and milliseconds stay at the current
        // values, so at 13:30 an hour of 8 gives true and 15 gives false.
        localCal.set(Calendar.HOUR_OF_DAY, hour);
        Calendar gmtCal = DateUtils.getLocalTimezoneCalendar(context);

        return gmtCal.after(localCal);
    }

    /**
     * Returns the current Calendar value for the device's configured locale
     *
     * @return Calendar instance pointing to the current time
     */
    public static Calendar getLocalTimezoneCalendar(Context context) {
        // get the current locale, for example: en_US
        Configuration config = new Configuration();
        // The locale from system settings only shapes calendar rules such as the first day of the
        // week. Calendar.getInstance(Locale) still uses the default time zone.
        Settings.System.getConfiguration(context.getContentResolver(), config);
        Locale currentLocale = config.locale;
        if (null != currentLocale) {
            return Calendar.getInstance(currentLocale);
        }
        else {
            return Calendar.getInstance();
        }
    }

    /**
     * Returns the valued passed in converted to minutes and seconds and output in the pattern: minutes:seconds
     *
     * @param duration value in milliseconds
     * @return value in the format minutes:seconds
     */
    public static String getPrettyMinutesDuration(long duration) {
        // Milliseconds below a second are dropped and minutes are not capped at 59. 125,000 ms
        // gives 2:05, and 3,600,000 ms gives 60:00.
        long minutes = duration / DateUtils.MINUTE;
        duration -= minutes * DateUtils.MINUTE;

        long seconds = duration / DateUtils.SECOND;
        String prettyTime = minutes + ":";
        if (seconds <= 9) {
            prettyTime += "0";
        }
        prettyTime += seconds;

        return prettyTime;
    }

    /**
     * Returns true if the timestamp is at least a day ago.
     *
     * @param timestamp
     *            value to be compared with current time
     * @return true if timestamp is at least a day old
     */
    public static boolean isOlderThanADay(long timestamp) {
        return isOlderThanXDays(timestamp, 1);
    }

    /**
     * true if creation time is at least 7 days ago
     */
    public static boolean isOlderThanAWeek(long timestamp) {
        return isOlderThanXDays(timestamp, 7);
    }

    public static boolean isOlderThanXDays(long timestamp, int days) {
        // The boundary is inclusive: a timestamp exactly days x 24 hours old counts as older. The
        // product is computed as a long.
        return timestamp <= System.currentTimeMillis() - days * DateUtils.DAY;
    }

    /**
     * Checks if the given timestamp is in the last given number of minutes
     *
     * @param timestamp
     *            the value to check
     * @return true if the given timestamp in the last given number of minutes, otherwise
     *         false
     */
    public static boolean isWithinLastXMinutes(long timestamp, int minutes) {
        long minutesInMillis = minutes * DateUtils.MINUTE;
        long minutesEarlier = System.currentTimeMillis() - minutesInMillis;
        // The comparison is strict, so a timestamp exactly minutes old is outside the window,
        // while any future timestamp is inside it.
        return minutesEarlier < timestamp;
    }

    /**
     * Rounds a number of seconds to the nearest minute
     */
    public static int roundSecondsUp(int seconds) {
        // Math.round rounds halves up to the nearest minute in either direction: 29 gives 0, 89
        // gives 60 and 90 gives 120.
        return (int) (60 * Math.round(seconds / 60f));
    }

    public static void setToMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Get the day of the year
     *
     * @param millis
     *            - represent the time to use
     * @return day of year
     */
    public static long getDayOfYear(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // DAY_OF_YEAR is 1-based and uses the default time zone, so the same millis can fall on
        // different days on different devices.
        return cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Get the number of days from date since today
     *
     * @param date
     */
    public static int toElapsedDays(Date date) {
        // Integer division truncates toward zero. 47 hours ago gives 1, and a date less than a day
        // in the future gives 0.
        return (int) ((System.currentTimeMillis() - date.getTime()) / DAY);
    }

    /**
     * Convert the string date to java Date object. Format is
     * yyyy-MM-dd'T'HH:mm:ss.SSSX with explicit UTC TimeZone
     */
    public static Date getFromStringWithISO8601TZ(String value) throws ParseException {
        // X accepts either a literal Z or a numeric offset, e.g. 2019-08-29T10:15:30.123Z or
        // ...+0200. The parsed offset fixes the instant.
        DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US);
        df1.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df1.parse(value);
    }

}
