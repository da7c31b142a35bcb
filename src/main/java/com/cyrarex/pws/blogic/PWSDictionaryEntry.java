package com.cyrarex.pws.blogic;

/**
 * One option of a selection list: its id (the option value) and its name (the label).
 */
public class PWSDictionaryEntry {

    private String id;
    private String name;

    public PWSDictionaryEntry(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
