package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.model.messages.Severity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): a validation context that keeps the messages it gets. */
public class ValidationContext implements IValidationContext {
    private final List<String> messages = new ArrayList<>();

    @Override
    public void addMessage(Severity severity, String messageKey, Object[] args, String path) {
        messages.add(severity + " " + messageKey + (args == null ? "" : " " + Arrays.toString(args)) + " at " + path);
    }

    public List<String> getMessages() {
        return messages;
    }
}
