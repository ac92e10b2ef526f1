package com.garnolor.dqc.commons.util;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public class StringUtil {
    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
