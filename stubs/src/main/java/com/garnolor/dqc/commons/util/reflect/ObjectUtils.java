package com.garnolor.dqc.commons.util.reflect;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public class ObjectUtils {
    public static <T> T nvl(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
