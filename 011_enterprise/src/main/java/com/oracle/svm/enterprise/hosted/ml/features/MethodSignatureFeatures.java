/*
 * Records a method's return type, declaring class, name and parameter types as strings under fixed
 * keys. It then encodes four numbers from them: the parameter count, the return-type check, the
 * package depth and the name length.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.Feature;
import com.oracle.graal.pointsto.meta.AnalysisMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.vm.ci.meta.Signature;

public class MethodSignatureFeatures extends Feature<Map<String, String>> {
    private static final String returnKey = "Return";
    private static final String declaringClassKey = "DeclaringClass";
    private static final String nameKey = "Name";
    private static final String parameterKeyPrefix = "Parameter ";

    protected MethodSignatureFeatures(AnalysisMethod method) {
        super(new HashMap<String, String>());
        value.put(returnKey, method.format("%R"));
        value.put(declaringClassKey, method.format("%H"));
        value.put(nameKey, method.format("%n"));
        Signature signature = method.getSignature();
        // The false argument leaves out the receiver, so only declared parameters get keys. The
        // keys are one-based: "Parameter 1", "Parameter 2" and so on.
        for (int i = 0; i < signature.getParameterCount(false); i++) {
            value.put(parameterKeyPrefix + (i + 1), signature.getParameterType(i, null).toJavaName(true));
        }
    }

    protected void encode(List<Float> featureVector, List<String> categories) {
        // The number of method parameters
        featureVector.add((float) (value.size() - 3));

        featureVector.add((float) TypeNames.isVoid(value.get(returnKey)));
        featureVector.add((float) TypeNames.packageDepth(value.get(declaringClassKey)));
        // The last slot is the character length of the plain method name.
        featureVector.add((float) value.get(nameKey).length());
    }
}
