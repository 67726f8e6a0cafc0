// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.imagelayer;

import java.nio.channels.FileChannel;

import com.oracle.svm.hosted.snapshot.elements.PersistedAnalysisMethodData;

public class SVMImageLayerLoader {
    public SVMImageLayerLoader(SVMImageLayerSnapshotUtil arg0, HostedImageLayerBuildingSupport arg1, Object arg2, FileChannel arg3, boolean arg4, boolean arg5) {
    }


    /** The analysis's meta access, which the builder hands to the loader once the analysis has one. */
    protected com.oracle.graal.pointsto.meta.AnalysisMetaAccess metaAccess;

    /** The type of the builder's VM that the base layer names. */
    protected jdk.vm.ci.meta.ResolvedJavaType lookupBaseLayerTypeInHostVM(String typeName) {
        try {
            return metaAccess.lookupJavaType(Class.forName(typeName, false, SVMImageLayerLoader.class.getClassLoader()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("type " + typeName + " of the base layer not found", e);
        }
    }

    protected boolean delegateLoadMethod(PersistedAnalysisMethodData.Loader methodData) {
        return false;
    }
}
