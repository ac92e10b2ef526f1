/*
 * API-side marker type tied by @AnnotationCoreName to the runtime SapRfcFunction annotation in the
 * commons annotations package.
 */
package com.garnolor.extension.saprfc.dqc.api.annotations;

import com.garnolor.dqc.api.IAnnotationApi;
import com.garnolor.dqc.api.annotations.AnnotationCoreName;

@AnnotationCoreName(coreAnnotation = "com.garnolor.extension.saprfc.dqc.commons.annotations.SapRfcFunction")
public interface SapRfcFunction extends IAnnotationApi {
}
