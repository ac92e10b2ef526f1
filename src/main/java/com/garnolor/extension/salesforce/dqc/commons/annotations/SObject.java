/*
 * Annotation kept at runtime for fields and methods, whose serverName element has no default, so
 * every use must supply it.
 */
package com.garnolor.extension.salesforce.dqc.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SObject {

    String serverName();

}
