package com.bralaria.painelled.Entities;

/**
 * A set of panel settings the user chose to keep, stored in the FAVORITE table. It reuses the
 * History fields (Sugar also maps superclass fields) and adds the time it was built.
 */
public class Favorite extends History {
    private static final long serialVersionUID = 1L;

    private long timestamp;

    /** Sugar creates records through this constructor. */
    public Favorite() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
