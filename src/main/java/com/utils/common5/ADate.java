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
        return parseText(text, pattern, false);
    }

    /**
     * With lenientDate true, checks the form of the text and its time of day only: the whole text
     * must match the pattern and the part after the first space (the time) must be valid, while
     * the day and month may roll over (31.02 becomes 02.03 or 03.03). So a day that does not
     * exist passes here and fails in parse(text, pattern). With lenientDate false, as
     * parse(text, pattern).
     */
    public static Date parse(String text, String pattern, boolean lenientDate) throws ParseException {
        if (!lenientDate) {
            return parse(text, pattern);
        }
        Date date = parseText(text, pattern, true);
        int timeAt = pattern.indexOf(' ');
        if (timeAt >= 0) {
            String[] parts = text.trim().split(" +", 2);
            parseText(parts.length > 1 ? parts[1] : "", pattern.substring(timeAt + 1), false);
        }
        return date;
    }

    private static Date parseText(String text, String pattern, boolean lenient) throws ParseException {
        if (text == null) {
            throw new ParseException("No date text for pattern " + pattern, 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(lenient);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null) {
            throw new ParseException("Unparseable date \"" + text + "\" for pattern " + pattern,
                    Math.max(position.getErrorIndex(), 0));
        }
        if (position.getIndex() != text.length()) {
            throw new ParseException("Unparseable date \"" + text + "\" for pattern " + pattern
                    + ": unexpected text at " + position.getIndex(), position.getIndex());
        }
        return date;
    }
}
