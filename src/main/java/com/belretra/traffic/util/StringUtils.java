package com.belretra.traffic.util;

import java.util.List;

/**
 * String helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0 || "null".equals(s);
    }

    /** 0 when the value is null or not a whole number. */
    public static int toInt(Object obj) {
        if (obj == null) {
            return 0;
        }
        try {
            return Integer.parseInt(obj.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean toBoolean(String s) {
        return s != null && Boolean.parseBoolean(s.trim());
    }

    /** 11 digits starting with 1. */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("^1\\d{10}$");
    }

    /** A mainland mobile number: 11 digits, 13x to 19x. */
    public static boolean isMobileNumber(String phone) {
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    /** A string resource, from the application's resources. */
    public static String getString(int resId) {
        return ReLoginDialog.context.getString(resId);
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
