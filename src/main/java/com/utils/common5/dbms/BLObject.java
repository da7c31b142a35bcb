package com.utils.common5.dbms;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class of the business objects read through the query repository.
 */
public class BLObject {

    protected static Log log = LogFactory.getLog(BLObject.class);

    public BLObject() {
    }

    /**
     * Decodes text stored with TaskToSend.setUTFText: every "\\uXXXX" sequence (four hex digits)
     * becomes its character, everything else is kept. Null stays null. Mode 0 is the only mode.
     */
    public static String getUTFText(String text, int mode) {
        if (mode != 0) {
            throw new IllegalArgumentException("unknown mode " + mode);
        }
        if (text == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\' && i + 6 <= text.length() && text.charAt(i + 1) == 'u' && isHex(text, i + 2, i + 6)) {
                buffer.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                buffer.append(c);
                i++;
            }
        }
        return buffer.toString();
    }

    private static boolean isHex(String text, int from, int to) {
        for (int i = from; i < to; i++) {
            char c = text.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                return false;
            }
        }
        return true;
    }
}
