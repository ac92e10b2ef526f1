package com.garnolor.extension.salesforce.connector;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

/**
 * Utilities.
 */
public class SalesforceUtil {

    /**
     * @param s The parsed date & time. Uses ISO format (yyyy-MM-dd'T'HH:mm:ss.SSSZ)
     * @return Date converted from UTC date string
     */
    public static Date parseDateTime(String s) {
        // transform TZ, e.g. 2000-01-01T00:00:00.000+0000 to 2000-01-01T00:00:00.000+00:00
        int len = s.length();
        // Only longer strings are checked, so a short input goes to the parser unchanged.
        if (len > 5) {
            char c = s.charAt(len - 5);
            if (c == '+' || c == '-') {
                // Puts a colon into a four-digit offset, e.g. +0000 becomes +00:00, which the XML
                // date parser needs. Strings that already contain the colon have ':' at len-3, so
                // they are left alone.
                s = s.substring(0, len - 2) + ':' + s.substring(len - 2);
            }
        }

        // parse
        return DatatypeConverter.parseDateTime(s).getTime();
    }

    /**
     * @param s The parsed date. Uses ISO format (yyyy-MM-dd).
     * @return Date converted from UTC date string
     */
    public static Date parseDate(String s) {
        return DatatypeConverter.parseDate(s).getTime();
    }

    // ---

    /**
     * @param tree The tree to traverse
     * @param required If {@code true} throws exception when data is missing, otherwise {@code null} is returned
     * @param path One or more node path, e.g. createJob/responseInfo/jobInfo/id
     * @return Object located at specified path (supports only Maps) or {@code null}.
     */
    @SuppressWarnings("unchecked")
    public static Object getFromTree(Object tree, boolean required, String... path) {
        Object value = tree;

        int i = 0;
        for (;;) {
            // A null at any step, including a null tree, ends the walk; the message names the path
            // up to the step that was missing.
            if (value == null) {
                if (required) {
                    throw new IllegalArgumentException(
                        Arrays.stream(path).limit(i).collect(Collectors.joining("/")) + " does not exist");
                }
                else {
                    return null;
                }
            }
            else if (i == path.length) {
                return value;
            }
            else if (!(value instanceof Map)) {
                // Lists and other values cannot be walked into; only Map nodes are followed.
                if (required) {
                    throw new IllegalArgumentException(
                        Arrays.stream(path).limit(i).collect(Collectors.joining("/")) + " is not Map");
                }
                else {
                    return null;
                }
            }

            // The index advances before the next loop, so the checks above see the new value and
            // the count of keys already used.
            value = ((Map<Object, Object>)value).get(path[i++]);
        }
    }
}
