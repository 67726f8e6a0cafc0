/*
 * Adds the outlinedSB marker, plus the return and parameter class names of an OutlinedSbMethod's
 * MethodType, to a method's persisted data. OutlinedSbLoaderHelper reads these back to rebuild the
 * type.
 */
package com.oracle.svm.enterprise.hosted.layeredimage;

import com.oracle.graal.pointsto.heap.ImageLayerWriter;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.enterprise.core.sboutlining.OutlinedSbMethod;
import com.oracle.svm.hosted.heap.SVMImageLayerWriterHelper;

import java.lang.invoke.MethodType;
import java.util.Arrays;

import org.graalvm.collections.EconomicMap;

public class OutlinedSbWriterHelper extends SVMImageLayerWriterHelper {
    public OutlinedSbWriterHelper(ImageLayerWriter imageLayerWriter) {
        super(imageLayerWriter);
    }

    @Override
    protected void persistMethod(AnalysisMethod aMethod, EconomicMap<String, Object> methodData) {
        if (aMethod.wrapped instanceof OutlinedSbMethod w) {
            methodData.put("wrapped method", "outlinedSB");
            MethodType methodType = w.getMethodType();
            methodData.put("method type return", methodType.returnType().getName());
            methodData.put("method type parameters", Arrays.stream(methodType.parameterArray()).map(Class::getName).toList());
        }

        // Runs for every method, tagged or not, so the default data is written alongside the extra
        // keys.
        super.persistMethod(aMethod, methodData);
    }
}
