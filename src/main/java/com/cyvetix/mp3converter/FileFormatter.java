/*
 * Turns a date into short locale date and time text, and a byte count into text in the largest
 * unit up to TB, one decimal shown: 1536 gives "1.5 KB", while 15 stays "15 B".
 */
package com.cyvetix.mp3converter;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a saved file's date and size for the user.
 */
public class FileFormatter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String formatDate(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    public static String formatSize(long size) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0)
            return size + " B";
        return String.format(Locale.getDefault(), "%.1f %s", value, UNITS[unit]);
    }
}
