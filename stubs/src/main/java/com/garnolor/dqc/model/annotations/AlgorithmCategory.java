package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): step annotation. */
@Retention(RetentionPolicy.RUNTIME)
public @interface AlgorithmCategory {
    String value();
}
