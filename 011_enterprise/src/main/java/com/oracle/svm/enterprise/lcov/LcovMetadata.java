/*
 * Collects profiling metadata in which each method with a line number table becomes an LcovMethod
 * that keeps its source path and lines, while the base builder handles any other method.
 * LcovMetadata only forwards its arrays, calling-context forest, flags and lambda indices to
 * Metadata.
 */
package com.oracle.svm.enterprise.lcov;

import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.ProfilingMethod;
import com.oracle.svm.enterprise.profiling.framework.ProfilingType;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest;
import com.oracle.svm.hosted.meta.HostedMethod;

public class LcovMetadata extends Metadata {
    public LcovMetadata(ProfilingType[] types,
                        ProfilingMethod[] methods,
                        CallingContextForest callingContexts,
                        int flags,
                        int[] lambdaMethodIndices) {
        super(types, methods, callingContexts, flags, lambdaMethodIndices);
    }

    public static class LcovMetadataBuilder extends Builder {

        @Override
        public void add(HostedMethod method) {
            // A method without a line number table cannot be wrapped, because the LcovMethod
            // constructor reads its lines from that table.
            if (method.getLineNumberTable() != null) {
                add(new LcovMethod(method));
            } else {
                super.add(method);
            }

        }
    }
}
