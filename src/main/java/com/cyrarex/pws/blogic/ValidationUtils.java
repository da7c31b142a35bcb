package com.cyrarex.pws.blogic;

import java.util.regex.Pattern;

/**
 * Checks of request values. Every method returns false for a value it does not accept.
 */
public class ValidationUtils {

    // comma-separated card numbers (blanks around the commas, a trailing comma), or "-1000" for all cards
    private static final Pattern CARD_LIST = Pattern.compile("(-1000|\\d{1,20})(\\s*,\\s*\\d{1,20})*(\\s*,\\s*)?");
    private static final Pattern INTEGER = Pattern.compile("-?\\d{1,9}");
    private static final Pattern UNSIGNED = Pattern.compile("\\d{1,9}");
    private static final Pattern EMAIL = Pattern.compile("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");
    // international number: + country code and 10 to 12 digits in all, e.g. +73332224444
    private static final Pattern PHONE = Pattern.compile("\\+\\d{11,12}");

    private ValidationUtils() {
    }

    /**
     * An empty list, "-1000" or comma-separated card numbers.
     */
    public static boolean validateCardList(String cards) {
        return cards == null || cards.isEmpty() || CARD_LIST.matcher(cards).matches();
    }

    /**
     * An integer within min..max.
     */
    public static boolean validateInteger(String value, int min, int max) {
        if (value == null || !INTEGER.matcher(value).matches()) return false;
        int v = Integer.parseInt(value);
        return v >= min && v <= max;
    }

    /**
     * No values, or integers only.
     */
    public static boolean validateIntegerArray(String[] values) {
        if (values == null) return true;
        for (String value : values) {
            if (value == null || !INTEGER.matcher(value).matches()) return false;
        }
        return true;
    }

    /**
     * Digits only.
     */
    public static boolean validateUnsignedInteger(String value) {
        return value != null && UNSIGNED.matcher(value).matches();
    }

    /**
     * An unsigned integer within min..max.
     */
    public static boolean validateIntegerMinMax(String value, int min, int max) {
        return validateUnsignedInteger(value) && validateInteger(value, min, max);
    }

    public static boolean validateEmail(String value) {
        return value != null && EMAIL.matcher(value).matches();
    }

    public static boolean validatePhone(String value) {
        return value != null && PHONE.matcher(value).matches();
    }
}
