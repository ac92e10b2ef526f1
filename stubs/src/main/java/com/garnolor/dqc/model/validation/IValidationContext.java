package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.model.messages.Severity;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public interface IValidationContext {
    void addMessage(Severity severity, String messageKey, Object[] args, String path);
}
