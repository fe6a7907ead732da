package com.fentenex.core.utility;

import android.annotation.SuppressLint;

import com.fentenex.moovz.managers.DataManager;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date formats of the server's time stamps, the same ones the app's DataManager sets up
 * (DataManager.FORMATTER, FORMATTERUTC and FORMATTERX), ready without a DataManager instance.
 * SimpleDateFormat is not thread-safe, so concurrent callers need outside coordination.
 */
public class TimeFormats {

    /** The server pattern in the device's locale and time zone. */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat FORMATTER = new SimpleDateFormat(DataManager.DATE_FORMAT_MOOVZ, Locale.getDefault());
    /** The server pattern in a US locale and UTC, independent of device settings. */
    public static final SimpleDateFormat FORMATTERUTC = new SimpleDateFormat(DataManager.DATE_FORMAT_MOOVZ, Locale.US);
    /** ISO-8601 parser; times without an offset are read in the device's time zone. */
    public static final DateTimeFormatter FORMATTERX = ISODateTimeFormat.dateTimeParser();

    static {
        FORMATTER.setTimeZone(TimeZone.getDefault());
        FORMATTERUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
