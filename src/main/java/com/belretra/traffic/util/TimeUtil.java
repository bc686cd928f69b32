package com.belretra.traffic.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Times as the server writes them ("yyyy-MM-dd HH:mm:ss") shown in a shorter pattern.
 */
public class TimeUtil {

    public static final String FORMAT = "MM-dd HH:mm";

    /** The time in the pattern, or the text unchanged when it is not a server time. */
    public static String formatTime(String time, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time));
        } catch (ParseException e) {
            return time;
        }
    }
}
