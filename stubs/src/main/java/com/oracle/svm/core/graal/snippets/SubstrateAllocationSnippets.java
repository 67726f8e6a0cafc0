// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.snippets;

import org.graalvm.word.impl.Word;

import jdk.graal.compiler.replacements.AllocationSnippets;

import com.oracle.svm.core.hub.DynamicHub;

public class SubstrateAllocationSnippets extends jdk.graal.compiler.replacements.AllocationSnippets {

    /**
     * Null in this stub, unlike the image's, which encodes the hub as a TLAB object header.
     */
    public static Word encodeAsTLABObjectHeader(DynamicHub arg0) {
        return null;
    }

    /** The memory of the current thread's TLAB top and end. */
    public static final org.graalvm.word.LocationIdentity TLAB_TOP_IDENTITY = jdk.graal.compiler.nodes.NamedLocationIdentity.mutable("TLAB.top");

    public static final org.graalvm.word.LocationIdentity TLAB_END_IDENTITY = jdk.graal.compiler.nodes.NamedLocationIdentity.mutable("TLAB.end");

    /** Registers the allocation slow paths every collector shares; they exist only in a built image. */
    public static void registerForeignCalls(com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider foreignCalls) {
    }

    /** Writes the header of a new object; the collector decides its encoding. */
    public void initializeObjectHeader(jdk.graal.compiler.word.Word objectHeader, jdk.graal.compiler.word.Word hub, jdk.graal.compiler.word.Word length, boolean isArray) {
        throw new UnsupportedOperationException("objects exist only in a built image");
    }

    public boolean useTLAB() {
        return true;
    }

    protected boolean shouldAllocateInTLAB(org.graalvm.word.UnsignedWord size, boolean isArray) {
        return true;
    }

    /** The address of the current thread's TLAB description. */
    public jdk.graal.compiler.word.Word getTLABInfo() {
        throw new UnsupportedOperationException("TLABs exist only in a built image");
    }

    public jdk.graal.compiler.word.Word readTlabTop(jdk.graal.compiler.word.Word tlabInfo) {
        throw new UnsupportedOperationException("TLABs exist only in a built image");
    }

    public jdk.graal.compiler.word.Word readTlabEnd(jdk.graal.compiler.word.Word tlabInfo) {
        throw new UnsupportedOperationException("TLABs exist only in a built image");
    }

    public void writeTlabTop(jdk.graal.compiler.word.Word tlabInfo, jdk.graal.compiler.word.Word newTop) {
        throw new UnsupportedOperationException("TLABs exist only in a built image");
    }

    /**
     * Null in this stub, unlike the image's, which gives the slow-path allocation call.
     */
    protected com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor getSlowNewInstanceStub() {
        return null;
    }

    protected com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor getSlowNewArrayStub() {
        return null;
    }

    /**
     * Null in this stub, unlike the image's, which gives the hub of the class.
     */
    public static DynamicHub ensureMarkedAsInstantiated(Object arg0) {
        return null;
    }

    /**
     * Null in this stub; the image's allocates and returns a new instance.
     */
    protected Object allocateInstanceDynamicImpl(DynamicHub hub, boolean useTLAB, AllocationSnippets.FillContent fillContents, boolean emitMemoryBarrier, boolean supportsBulkZeroing, boolean supportsOptimizedFilling, AllocationSnippets.AllocationProfilingData profilingData, boolean withException) {
        return null;
    }

    /** The offset of the first element in arrays of the layout encoding. */
    protected int getArrayBaseOffset(int layoutEncoding) {
        return (int) com.oracle.svm.core.hub.LayoutEncoding.getArrayBaseOffset(layoutEncoding).rawValue();
    }

    /** Allocates an array of the hub; objects exist only in a built image. */
    protected Object allocateArray(DynamicHub hub, int length, boolean useTLAB, int arrayBaseOffset, int log2ElementSize, AllocationSnippets.FillContent fillContents,
                    boolean emitMemoryBarrier, boolean maybeUnroll, boolean supportsBulkZeroing, boolean supportsOptimizedFilling, AllocationSnippets.AllocationProfilingData profilingData,
                    boolean withException) {
        throw new UnsupportedOperationException("objects exist only in a built image");
    }

    public static class Templates {
        private SubstrateAllocationSnippets receiver;

        protected Templates() {
        }

        /** The older form: the templates of the allocation snippets of a receiver. */
        public Templates(SubstrateAllocationSnippets receiver, jdk.graal.compiler.options.OptionValues options, Iterable<jdk.graal.compiler.debug.DebugHandlersFactory> factories,
                        jdk.graal.compiler.replacements.SnippetCounter.Group.Factory factory, jdk.graal.compiler.phases.util.Providers providers,
                        jdk.graal.compiler.api.replacements.SnippetReflectionProvider snippetReflection) {
            this.receiver = receiver;
        }

        /** Lowers the allocation nodes with these templates; only the compiler has such nodes. */
        public void registerLowerings(java.util.Map<Class<? extends jdk.graal.compiler.graph.Node>, NodeLoweringProvider<?>> lowerings) {
        }
        /** Whether allocations in the graph take memory from the TLAB. */
        public static boolean shouldUseTLAB(jdk.graal.compiler.nodes.StructuredGraph graph) {
            return org.graalvm.nativeimage.ImageSingletons.lookup(SubstrateAllocationSnippets.class).useTLAB();
        }
}
}
