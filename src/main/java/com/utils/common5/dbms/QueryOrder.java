package com.utils.common5.dbms;

/**
 * The ORDER BY columns applied when a query is run, e.g. "c.card_number, p.service_id_web".
 */
public class QueryOrder {

    private String orderByColumns;

    public QueryOrder(String orderByColumns) {
        this.orderByColumns = orderByColumns;
    }

    public String getOrderByColumns() {
        return orderByColumns;
    }
}
