package com.cyrarex.pws.mappers;

/**
 * A domain object identified by an integer key.
 */
public class DomainObjectKeyInt {

    private Integer id;

    public DomainObjectKeyInt() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
