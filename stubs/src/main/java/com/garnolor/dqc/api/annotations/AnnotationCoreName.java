package com.garnolor.dqc.api.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): binds an API annotation to its core one. */
@Retention(RetentionPolicy.RUNTIME)
public @interface AnnotationCoreName {
    String coreAnnotation();
}
