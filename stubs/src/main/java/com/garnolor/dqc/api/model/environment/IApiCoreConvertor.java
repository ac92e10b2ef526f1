package com.garnolor.dqc.api.model.environment;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public interface IApiCoreConvertor<A, C> {
    C convertToCore(A apiObject);

    Class<C> getCoreType();

    Class<A> getApiType();
}
