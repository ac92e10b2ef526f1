package com.garnolor.dqc.model.messages;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public enum Severity {
    WARNING, ERROR
}
