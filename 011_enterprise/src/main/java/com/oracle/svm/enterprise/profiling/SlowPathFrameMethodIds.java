/*
 * Records, at image build time, where the safepoint slow-path foreign calls sit in the code-info
 * method table, and builds a table from each encoded method index to its analysis method id, so
 * sampled call-stack frames can be recognized and translated. initialize must run on the host
 * after compilation. It fills the three instance index fields and the shared static id table, and
 * isSlowPathIndex and getEncodedMethodId then only read them. The id table is static while the
 * indices belong to each instance, so every instance answers getEncodedMethodId from the table
 * written by the latest initialize call.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.code.CodeInfoEncoder;
import com.oracle.svm.core.heap.UnknownObjectField;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.sampler.CallStackFrameMethodInfo;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.thread.SafepointSlowpath;
import com.oracle.svm.enterprise.core.SafepointForeignCalls;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Arrays;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public final class SlowPathFrameMethodIds implements CallStackFrameMethodInfo {
    /**
     * Method-table index of the SafepointSlowpath safepoint-check entry; like the two fields below
     * it, it is set by initialize and annotated as known only after compilation.
     */
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) private int safepointCheckIndex;
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) private int transitionToNewStatusIndex;
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) private int thirdSlowPathIndex;
    @UnknownObjectField(availability = BuildPhaseProvider.AfterCompilation.class) private static int[] encodedMethodIds;

    @Platforms(Platform.HOSTED_ONLY.class)
    public void initialize(CodeInfoEncoder.Encoders encoders, MetaAccessProvider metaAccess) {
        this.safepointCheckIndex = findForeignCallIndex(SafepointSlowpath.ENTER_SLOW_PATH_SAFEPOINT_CHECK, encoders, metaAccess);
        this.transitionToNewStatusIndex = findForeignCallIndex(SafepointSlowpath.ENTER_SLOW_PATH_TRANSITION_FROM_NATIVE_TO_NEW_STATUS, encoders, metaAccess);
        // The third index comes from the SafepointForeignCalls descriptor rather than
        // SafepointSlowpath, so a frame in any of these three entries counts as a slow path.
        this.thirdSlowPathIndex = findForeignCallIndex(SafepointForeignCalls.enterSlowPathSafepointCheckDescriptor, encoders, metaAccess);

        var substrateMethods = encoders.getEncodedMethods();
        /*
         * Map each dense runtime method index to the id of the corresponding analysis method.
         */
        int[] methodIds = new int[substrateMethods.length];
        // Slot 0 of the encoder table holds null, so methodIds[0] keeps its default 0.
        assert substrateMethods[0] == null;
        for (int i = 1; i < substrateMethods.length; i++) { // Start at 1 since 0 is null-encoded.
            HostedMethod substrateMethod = (HostedMethod) substrateMethods[i];
            AnalysisMethod analysisMethod = substrateMethod.getWrapped();
            // Each encoded entry is cast to HostedMethod to reach its wrapped analysis method; any
            // other kind of entry would throw ClassCastException here.
            methodIds[i] = analysisMethod.getId();
        }
        assert Arrays.stream(methodIds).distinct().count() == methodIds.length : "no two runtime ids should map to the same analysis id";
        encodedMethodIds = methodIds;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static int findForeignCallIndex(SnippetRuntime.SubstrateForeignCallDescriptor foreignCallDescriptor, CodeInfoEncoder.Encoders encoders, MetaAccessProvider metaAccess) {
        ResolvedJavaMethod method = foreignCallDescriptor.findMethod(metaAccess);
        // Looks the resolved method up by the descriptor's declaring class and name together with
        // the resolved method's signature descriptor and modifiers.
        return encoders.findMethodIndex(method,
                        foreignCallDescriptor.getDeclaringClass(),
                        foreignCallDescriptor.getName(),
                        method.getSignature().toMethodDescriptor(),
                        method.getModifiers(),
                        true);
    }

    public boolean isSlowPathIndex(int frameIndex) {
        // A frame index matches when it equals any of the three recorded indices; before
        // initialize runs, all three still hold Java's default 0.
        return this.safepointCheckIndex == frameIndex || this.transitionToNewStatusIndex == frameIndex || this.thirdSlowPathIndex == frameIndex;
    }

    public int getEncodedMethodId(int frameIndex) {
        // Indexes the shared table directly: index 0 returns 0, and an index at or beyond the
        // table length throws ArrayIndexOutOfBoundsException.
        return encodedMethodIds[frameIndex];
    }
}
