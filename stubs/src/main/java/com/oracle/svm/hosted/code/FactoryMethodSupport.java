// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;

/** The factory methods that allocate an object and run its constructor, one per constructor. */
public abstract class FactoryMethodSupport {
    public static FactoryMethodSupport singleton() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(FactoryMethodSupport.class);
    }

    /** The factory of the constructor; with {@code throwAllocatedObject} the one that throws the new object. */
    public abstract AnalysisMethod lookup(AnalysisMetaAccess metaAccess, AnalysisMethod constructor, boolean throwAllocatedObject);
}
