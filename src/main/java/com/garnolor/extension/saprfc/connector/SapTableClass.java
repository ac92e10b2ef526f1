/*
 * Enumerates the five categories a table listing can be filtered by.
 */
package com.garnolor.extension.saprfc.connector;

public enum SapTableClass {
    VIEW, APPLICATION, CUSTOMER, CUSTOM_QUERY, BAPI
}
