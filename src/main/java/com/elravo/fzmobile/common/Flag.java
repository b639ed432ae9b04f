package com.elravo.fzmobile.common;

/**
 * A value shared between threads: the service's worker reads it, others set it.
 */
public final class Flag {

    private volatile Object value;

    public Flag(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
