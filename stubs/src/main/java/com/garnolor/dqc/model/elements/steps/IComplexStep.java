package com.garnolor.dqc.model.elements.steps;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public interface IComplexStep {
    void run() throws Exception;
}
