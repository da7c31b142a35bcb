package com.utils.common5.dbms;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

/**
 * Bind values by position, and an optional order for the query they go with.
 */
public class QueryParams {

    private Map<Integer, Object> values = new TreeMap<Integer, Object>();
    private QueryOrder order;

    /**
     * Binds the values to positions 1..n. Nulls are allowed.
     */
    public QueryParams(Object... values) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                this.values.put(i + 1, values[i]);
            }
        }
    }

    /**
     * Sets the value at the parameter's position, replacing any value already there.
     */
    public void add(QueryParam param) {
        values.put(param.getIndex(), param.getValue());
    }

    public void setOrder(QueryOrder order) {
        this.order = order;
    }

    public QueryOrder getOrder() {
        return order;
    }

    /**
     * A null value is bound as a VARCHAR null.
     */
    void bind(PreparedStatement stat) throws SQLException {
        for (Map.Entry<Integer, Object> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                stat.setNull(entry.getKey(), Types.VARCHAR);
            } else {
                stat.setObject(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
