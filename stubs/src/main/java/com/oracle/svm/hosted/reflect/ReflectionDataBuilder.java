// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.reflect;

public class ReflectionDataBuilder extends org.graalvm.nativeimage.impl.RuntimeReflectionSupport {
    private final java.util.Map<com.oracle.graal.pointsto.meta.AnalysisType, java.util.Map<com.oracle.graal.pointsto.meta.AnalysisField, java.lang.reflect.Field>> reflectionFields = new java.util.LinkedHashMap<>();

    /** The fields registered for reflection, by their declaring type. */
    public java.util.Map<com.oracle.graal.pointsto.meta.AnalysisType, java.util.Map<com.oracle.graal.pointsto.meta.AnalysisField, java.lang.reflect.Field>> getReflectionFields() {
        return reflectionFields;
    }
}
