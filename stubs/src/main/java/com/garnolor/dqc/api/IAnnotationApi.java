package com.garnolor.dqc.api;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): marker of API-side annotations. */
public interface IAnnotationApi {
}
