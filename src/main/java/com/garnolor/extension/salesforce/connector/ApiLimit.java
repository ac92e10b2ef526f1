/*
 * Immutable value for one API limit; toString prints it as name: remaining/max, for example
 * Requests: 3/10.
 */
package com.garnolor.extension.salesforce.connector;

/**
 * One API limit: its name, its maximum and what remains of it.
 */
public class ApiLimit {

    private final String name;
    private final int max;
    private final int remaining;

    public ApiLimit(String name, int max, int remaining) {
        this.name = name;
        this.max = max;
        this.remaining = remaining;
    }

    public String getName() {
        return name;
    }

    public int getMax() {
        return max;
    }

    public int getRemaining() {
        return remaining;
    }

    @Override
    public String toString() {
        return name + ": " + remaining + "/" + max;
    }
}
