package com.utils.common5;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date parsing with SimpleDateFormat patterns.
 */
public class ADate {

    private ADate() {
    }

    /**
     * Strict parse: the date must exist (no 31.02, no hour 25) and the whole text must match the
     * pattern.
     */
    public static Date parse(String text, String pattern) throws ParseException {
        return parse(text, pattern, true);
    }

    /**
     * With strict true, as parse(text, pattern). With strict false, out-of-range fields roll over
     * (31.02 becomes 02.03 or 03.03) and text after the date is ignored.
     */
    public static Date parse(String text, String pattern, boolean strict) throws ParseException {
        if (text == null) {
            throw new ParseException("No date text for pattern " + pattern, 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(!strict);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null) {
            throw new ParseException("Unparseable date \"" + text + "\" for pattern " + pattern,
                    Math.max(position.getErrorIndex(), 0));
        }
        if (strict && position.getIndex() != text.length()) {
            throw new ParseException("Unparseable date \"" + text + "\" for pattern " + pattern
                    + ": unexpected text at " + position.getIndex(), position.getIndex());
        }
        return date;
    }
}
