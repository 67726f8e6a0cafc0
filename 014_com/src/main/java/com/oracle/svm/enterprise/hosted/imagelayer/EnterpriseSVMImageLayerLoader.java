/*
 * Restores outlined SB methods when a base image layer is loaded. For method data marked as
 * outlined SB, it takes the return and parameter type names stored by
 * EnterpriseSVMImageLayerWriter and resolves each one to a host class. It rebuilds the MethodType
 * from those classes and asks the OutlinedSBMethodSupport singleton to look the method up again.
 * All other method data goes through the superclass path.
 */
package com.oracle.svm.enterprise.hosted.imagelayer;

import com.oracle.svm.enterprise.core.sboutlining.OutlinedSBMethodSupport;
import com.oracle.svm.hosted.imagelayer.HostedImageLayerBuildingSupport;
import com.oracle.svm.hosted.imagelayer.SVMImageLayerLoader;
import com.oracle.svm.hosted.imagelayer.SVMImageLayerSnapshotUtil;
import com.oracle.svm.hosted.snapshot.elements.PersistedAnalysisMethodData;
import com.oracle.svm.hosted.snapshot.layer.SharedLayerSnapshotData;
import com.oracle.svm.util.OriginalClassProvider;

import java.lang.invoke.MethodType;
import java.nio.channels.FileChannel;
import java.util.stream.StreamSupport;

public class EnterpriseSVMImageLayerLoader extends SVMImageLayerLoader {

    public EnterpriseSVMImageLayerLoader(SVMImageLayerSnapshotUtil imageLayerSnapshotUtil,
                    HostedImageLayerBuildingSupport imageLayerBuildingSupport,
                    SharedLayerSnapshotData.Loader snapshot, FileChannel graphChannel,
                    boolean useSharedLayerGraphs, boolean useSharedLayerStrengthenedGraphs) {
        super(imageLayerSnapshotUtil, imageLayerBuildingSupport, snapshot, graphChannel, useSharedLayerGraphs, useSharedLayerStrengthenedGraphs);
    }

    @Override
    protected boolean delegateLoadMethod(PersistedAnalysisMethodData.Loader methodData) {
        // Only method data whose wrapped method was written as outlined SB takes this branch,
        // because only that data carries the stored type names read below.
        if (methodData.getWrappedMethod().isOutlinedSB()) {
            /* create wrapper */
            var outlinedSB = methodData.getWrappedMethod().getOutlinedSB();
            var returnType = OriginalClassProvider.getJavaClass(lookupBaseLayerTypeInHostVM(outlinedSB.getMethodTypeReturn()));
            // The stream is sequential (false), so the parameter classes stay in the index order
            // the writer stored them in, and the rebuilt MethodType matches.
            var parameterTypes = StreamSupport.stream(outlinedSB.getMethodTypeParameters().spliterator(), false).map((type) -> OriginalClassProvider.getJavaClass(lookupBaseLayerTypeInHostVM(type))).toArray(Class[]::new);
            MethodType m = MethodType.methodType(returnType, parameterTypes);
            OutlinedSBMethodSupport.singleton().lookup(metaAccess, m);
            // This branch returns true without calling the superclass.
            return true;
        } else {
            return super.delegateLoadMethod(methodData);
        }
    }
}
