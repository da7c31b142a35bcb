package com.utils.common5.dbms;

/**
 * One bind value and its 1-based position in the SQL text.
 */
public class QueryParam {

    private int index;
    private Object value;

    public QueryParam(int index, Object value) {
        if (index < 1) {
            throw new IllegalArgumentException("bind index must be 1 or more: " + index);
        }
        this.index = index;
        this.value = value;
    }

    int getIndex() {
        return index;
    }

    Object getValue() {
        return value;
    }
}
