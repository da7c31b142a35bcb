package com.cyrarex.pws.mappers;

/**
 * A domain object identified by a text key.
 */
public class DomainObjectKeyStr {

    private String id;

    public DomainObjectKeyStr() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
