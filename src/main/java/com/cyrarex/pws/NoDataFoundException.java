package com.cyrarex.pws;

/**
 * The object to work on is not in the database.
 */
public class NoDataFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoDataFoundException(String message) {
        super(message);
    }
}
