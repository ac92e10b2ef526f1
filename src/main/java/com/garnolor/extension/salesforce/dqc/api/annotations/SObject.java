/*
 * API-side counterpart of the runtime SObject annotation, tied to it through the fully qualified
 * name in @AnnotationCoreName.
 */
package com.garnolor.extension.salesforce.dqc.api.annotations;

import com.garnolor.dqc.api.IAnnotationApi;
import com.garnolor.dqc.api.annotations.AnnotationCoreName;

@AnnotationCoreName(coreAnnotation = "com.garnolor.extension.salesforce.dqc.commons.annotations.SObject")
public interface SObject extends IAnnotationApi {
    String serverName();
}
