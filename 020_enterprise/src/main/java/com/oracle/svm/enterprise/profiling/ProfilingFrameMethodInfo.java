package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.code.CodeInfoEncoder.Encoders;
import com.oracle.svm.core.heap.UnknownObjectField;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.sampler.CallStackFrameMethodInfo;
import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;
import com.oracle.svm.core.thread.Safepoint;
import com.oracle.svm.enterprise.core.SafepointForeignCalls;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Arrays;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.nativeimage.Platform.HOSTED_ONLY;
import org.graalvm.nativeimage.Platforms;

/**
 * Detects if the methodIndex in a stack frame is one that signifies the profiling is sampling
 * during a safepoint check. Receives a method index and returns true if it is one of the safepoint
 * check methods {@code enterSlowPathTransitionFromNativeToNewStatus}, {@code
 * enterSlowPathSafepointCheck} or {@code enterSlowPathSafepointDescriptor}.
 */
public final class ProfilingFrameMethodInfo implements CallStackFrameMethodInfo {

    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) private int safepointCheckIndex;

    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) private int transitionFromNativeIndex;

    /**
     * Index of the extra safepoint slow-path method.
     */
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) private int extraMethodIndex;

    /**
     * Array that maps non-analysis (runtime) method ids to analysis ids.
     */
    @UnknownObjectField(availability = BuildPhaseProvider.AfterCompilation.class) private static int[] runtimeToAnalysisIds;

    @Platforms(HOSTED_ONLY.class)
    @Override
    public void initialize(Encoders encoders, MetaAccessProvider metaAccess) {
        this.safepointCheckIndex = findDescriptorMethodIndex(Safepoint.ENTER_SLOW_PATH_SAFEPOINT_CHECK, encoders, metaAccess);
        this.transitionFromNativeIndex = findDescriptorMethodIndex(Safepoint.ENTER_SLOW_PATH_TRANSITION_FROM_NATIVE_TO_NEW_STATUS, encoders, metaAccess);

        this.extraMethodIndex = findDescriptorMethodIndex(SafepointForeignCalls.enterSlowPathSafepointDescriptor, encoders, metaAccess);

        // Map each encoded runtime method index to its analysis id
        ResolvedJavaMethod[] methods = encoders.getEncodedMethods();
        int[] analysisIds = new int[methods.length];

        // Encoded index 0 holds no method. Its analysis id stays 0, which is why a runtime ordinal
        // of 0 decodes to id 0.
        assert methods[0] == null;
        // Each runtime index maps to the analysis id of the wrapped method. Every entry except 0
        // must be a HostedMethod.
        for (int i = 1; i < methods.length; i++) {
            ResolvedJavaMethod runtimeMethod = methods[i];
            analysisIds[i] = ((HostedMethod) runtimeMethod).getWrapped().getId();
        }
        // The assertion also counts slot 0's value of 0, so no real method may have analysis id 0.
        assert Arrays.stream(analysisIds).distinct().count() == analysisIds.length : "no two runtime ids should map to the same analysis id";
        // The field is static, so the last initialize call wins for all instances.
        runtimeToAnalysisIds = analysisIds;
    }

    @Platforms(HOSTED_ONLY.class)
    private static int findDescriptorMethodIndex(SubstrateForeignCallDescriptor descriptor, Encoders encoders, MetaAccessProvider metaAccess) {
        ResolvedJavaMethod descriptorMethod = descriptor.findMethod(metaAccess);
        // The trailing true is passed to the encoder lookup for the method index.
        return encoders.findMethodIndex(descriptorMethod, descriptor.getDeclaringClass(), descriptor.getName(), descriptorMethod.getSignature().toMethodDescriptor(),
                        descriptorMethod.getModifiers(), true);
    }

    public boolean isSafepointMethodIndex(int methodIndex) {
        // A frame counts as a safepoint frame if it matches any one of the three slow-path
        // indices.
        return this.safepointCheckIndex == methodIndex || this.transitionFromNativeIndex == methodIndex ||
                        this.extraMethodIndex == methodIndex;
    }

    public int toAnalysisId(int runtimeMethodOrdinal) {
        // The ordinal must lie within the encoded method table, or an
        // ArrayIndexOutOfBoundsException is thrown.
        return runtimeToAnalysisIds[runtimeMethodOrdinal];
    }
}
