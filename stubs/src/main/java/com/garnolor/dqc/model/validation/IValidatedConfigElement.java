package com.garnolor.dqc.model.validation;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public interface IValidatedConfigElement {
    void validate(IValidationContext ctx, PathContext path);
}
