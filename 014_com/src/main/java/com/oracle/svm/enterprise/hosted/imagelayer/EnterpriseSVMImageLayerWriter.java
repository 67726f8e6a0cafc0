/*
 * Adds outlined SB data to each persisted method before the common method data is written. When
 * the analysis method wraps an OutlinedSBMethod, its MethodType is stored as a list of parameter
 * class names plus a return class name. EnterpriseSVMImageLayerLoader reads these names back to
 * rebuild the same MethodType. Every method, outlined or not, then goes through the superclass
 * writer.
 */
package com.oracle.svm.enterprise.hosted.imagelayer;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.enterprise.core.sboutlining.OutlinedSBMethod;
import com.oracle.svm.hosted.imagelayer.SVMImageLayerSnapshotUtil;
import com.oracle.svm.hosted.imagelayer.SVMImageLayerWriter;
import com.oracle.svm.hosted.snapshot.elements.PersistedAnalysisMethodData;
import com.oracle.svm.hosted.snapshot.util.SnapshotStringList;

import java.lang.invoke.MethodType;

public class EnterpriseSVMImageLayerWriter extends SVMImageLayerWriter {

    public EnterpriseSVMImageLayerWriter(SVMImageLayerSnapshotUtil imageLayerSnapshotUtil, boolean useSharedLayerGraphs, boolean useSharedLayerStrengthenedGraphs) {
        super(imageLayerSnapshotUtil, useSharedLayerGraphs, useSharedLayerStrengthenedGraphs);
    }

    @Override
    protected void delegatePersistMethod(AnalysisMethod method, PersistedAnalysisMethodData.Writer builder) {
        if (method.wrapped instanceof OutlinedSBMethod) {
            /* persist the method type so that the method can be looked up again when loading */
            var outlinedSBMethod = (OutlinedSBMethod) method.wrapped;
            PersistedAnalysisMethodData.WrappedMethod.OutlinedSB.Writer b = builder.getWrappedMethod().initOutlinedSB();
            MethodType methodType = outlinedSBMethod.getMethodType();
            var parameterArray = methodType.parameterArray();
            // The list is sized to the exact parameter count, so a method with no parameters gets
            // an empty list.
            SnapshotStringList.Writer parameters = b.initMethodTypeParameters(parameterArray.length);
            for (int i = 0; i < parameterArray.length; i++) {
                // Class.getName gives names such as "int" for a primitive or "[Ljava.lang.String;"
                // for a String array; the loader resolves these same strings back to types.
                parameters.set(i, parameterArray[i].getName());
            }
            b.setMethodTypeReturn(methodType.returnType().getName());
        }
        // This runs for every method, so the outlined SB fields are added alongside the common
        // data rather than replacing it.
        super.delegatePersistMethod(method, builder);
    }
}
