package com.garnolor.dqc.model.validation;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): the property path that validation messages point at. */
public class PathContext {
    private final String path;

    public PathContext(String path) {
        this.path = path;
    }

    public String addProperty(String property) {
        return path + "/" + property;
    }
}
