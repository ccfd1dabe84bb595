package com.peltara.androidcommons.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A point in time written as ISO 8601 in UTC, e.g. "2024-05-01T12:30:00.000Z". Parsing also takes
 * the form without milliseconds.
 */
public class Iso8601Date {
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String FORMAT_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private final Date date;

    public Iso8601Date() {
        this(System.currentTimeMillis());
    }

    public Iso8601Date(long millis) {
        this.date = new Date(millis);
    }

    public Iso8601Date(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("null date", 0);
        }
        Date parsed;
        try {
            parsed = format(FORMAT).parse(text);
        } catch (ParseException e) {
            parsed = format(FORMAT_NO_MILLIS).parse(text);
        }
        this.date = parsed;
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    public Date getDate() {
        return new Date(date.getTime());
    }

    @Override
    public String toString() {
        return format(FORMAT).format(date);
    }
}
