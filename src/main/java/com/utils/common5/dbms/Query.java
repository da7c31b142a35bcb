package com.utils.common5.dbms;

/**
 * A named SQL text from the query repository, plus text appended with addText. The repository
 * hands out shared instances, so callers clone a query before adding text to it.
 */
public class Query implements Cloneable {

    private String name;
    private String baseText;
    private StringBuilder addedText = new StringBuilder();

    Query(String name, String baseText) {
        this.name = name;
        this.baseText = baseText;
    }

    public String getName() {
        return name;
    }

    /**
     * The copy has its own appended text, so addText on it leaves this query unchanged.
     */
    @Override
    public Query clone() throws CloneNotSupportedException {
        Query copy = (Query) super.clone();
        copy.addedText = new StringBuilder(addedText);
        return copy;
    }

    /**
     * Drops the appended text and keeps the named SQL.
     */
    public void clear() {
        addedText.setLength(0);
    }

    public void addText(String text) {
        addedText.append(text);
    }

    /**
     * The named SQL followed by the appended text.
     */
    public String getQueryText() {
        return baseText + addedText;
    }

    @Override
    public String toString() {
        return name + ": " + getQueryText();
    }
}
