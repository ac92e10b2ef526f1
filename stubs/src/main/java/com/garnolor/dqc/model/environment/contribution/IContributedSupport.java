package com.garnolor.dqc.model.environment.contribution;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public interface IContributedSupport {
    Class<? extends IContributedSupport> getType();

    <T> T adaptTo(Class<T> type);
}
