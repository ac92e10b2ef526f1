package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): editor annotation. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Expression {
    boolean allowUntyped();
}
