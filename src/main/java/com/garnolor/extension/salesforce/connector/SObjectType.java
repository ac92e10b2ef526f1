/*
 * Immutable name and label of one SObject type; ordering compares names alone with
 * String.compareTo, so it is case-sensitive and ignores labels.
 */
package com.garnolor.extension.salesforce.connector;

/**
 * Name and label of one SObject type. Natural ordering is by name.
 */
public class SObjectType implements Comparable<SObjectType> {

    private final String name;
    private final String label;

    public SObjectType(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int compareTo(SObjectType o) {
        return name.compareTo(o.name);
    }

    @Override
    public String toString() {
        return name + "(" + label + ")";
    }
}
