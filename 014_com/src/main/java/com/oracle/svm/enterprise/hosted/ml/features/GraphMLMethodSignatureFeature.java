/*
 * Captures a method's return type, declaring class, name and each parameter type as strings. It
 * then reduces them to four numeric model values: the parameter count, a void flag and a hierarchy
 * depth from TypeEncoder, and the name length.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeature;
import com.oracle.graal.pointsto.meta.AnalysisMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.vm.ci.meta.Signature;

/**
 * Class is used to store and encode a featurized method signature.
 */
public class GraphMLMethodSignatureFeature extends GraphMLFeature<Map<String, String>> {

    private static final String KEY_RETURN = "Return";
    private static final String KEY_DECLARING_CLASS = "DeclaringClass";
    private static final String KEY_NAME = "Name";
    private static final String KEY_PARAMETER_PREFIX = "Parameter ";

    protected GraphMLMethodSignatureFeature(AnalysisMethod value) {
        super(new HashMap<>());

        this.value.put(KEY_RETURN, value.format("%R"));
        this.value.put(KEY_DECLARING_CLASS, value.format("%H"));
        this.value.put(KEY_NAME, value.format("%n"));
        Signature sig = value.getSignature();

        // Parameters are keyed from 1 upward and exclude the receiver, because
        // getParameterCount(false) counts only declared parameters.
        for (int i = 0; i < sig.getParameterCount(false); i++) {
            this.value.put(KEY_PARAMETER_PREFIX + (i + 1), sig.getParameterType(i, null).toJavaName(true));
        }
    }

    protected void addToFeatureList(List<Float> features, List<String> categories) {
        // This holds because the "Parameter n" keys never collide with the other three keys; a
        // method with two parameters has five entries and yields 2.
        int parameterCount = this.value.size() - 3; // three explicit signature items
        features.add((float) parameterCount);

        String returnType = this.value.get(KEY_RETURN);
        features.add((float) TypeEncoder.isVoid(returnType));

        String className = this.value.get(KEY_DECLARING_CLASS);
        features.add((float) TypeEncoder.hierarchyDepth(className));

        String methodName = this.value.get(KEY_NAME);
        // Uses the name from the %n format, so for example "toString" contributes 8.
        features.add((float) methodName.length());
    }
}
