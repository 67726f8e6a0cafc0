// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.snippets;

import org.graalvm.word.impl.Word;

import jdk.graal.compiler.replacements.AllocationSnippets;

import com.oracle.svm.core.hub.DynamicHub;

public class SubstrateAllocationSnippets {

    public static Word encodeAsTLABObjectHeader(DynamicHub arg0) {
        return null;
    }

    public static SubstrateAllocationSnippets TLAB_TOP_IDENTITY;

    public static SubstrateAllocationSnippets TLAB_END_IDENTITY;

    public static DynamicHub ensureMarkedAsInstantiated(Object arg0) {
        return null;
    }

    protected Object allocateInstanceDynamicImpl(DynamicHub hub, boolean useTLAB, AllocationSnippets.FillContent fillContents, boolean emitMemoryBarrier, boolean supportsBulkZeroing, boolean supportsOptimizedFilling, AllocationSnippets.AllocationProfilingData profilingData, boolean withException) {
        return null;
    }

    public static class Templates {
    }
}
