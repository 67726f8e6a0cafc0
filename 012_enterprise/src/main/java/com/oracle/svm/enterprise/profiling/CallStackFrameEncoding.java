/*
 * At image build time, records which encoded method indices belong to three slow-path entry
 * points. It also builds a table from each encoded method index to its analysis method id.
 * initialize must run on the host after the code info encoders have assigned method indices. After
 * that, isSlowPathIndex and getAnalysisMethodId answer lookups with plain field and array reads.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.code.CodeInfoEncoder;
import com.oracle.svm.core.heap.UnknownObjectField;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.sampler.CallStackFrameMethodInfo;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.thread.SafepointSlowpath;
import com.oracle.svm.enterprise.core.SlowPathForeignCalls;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Arrays;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * An object that implements {@link CallStackFrameMethodInfo} that adds the following properties:
 * <ul>
 * <li>The indices of the slow path methods</li>
 * <li>Mappings from an encoded method index to an analysis method id</li>
 * </ul>
 */
public final class CallStackFrameEncoding implements CallStackFrameMethodInfo {

    /**
     * Encoded index of the safepoint-check slow path. Like the other two indices, it is zero until
     * initialize runs, and the annotation ties its availability to the after-compilation phase.
     */
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class)
    private int safepointCheckIndex;

    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class)
    private int transitionToNewStatusIndex;

    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class)
    private int foreignCallIndex;

    /**
     * Static, so one table is shared by every instance and replaced by each initialize call.
     */
    @UnknownObjectField(availability = BuildPhaseProvider.AfterCompilation.class)
    private static int[] analysisMethodIds;

    @Platforms(Platform.HOSTED_ONLY.class)
    public void initialize(CodeInfoEncoder.Encoders encoders, MetaAccessProvider metaAccess) {
        this.safepointCheckIndex = findEncodedIndex(SafepointSlowpath.ENTER_SLOW_PATH_SAFEPOINT_CHECK, encoders, metaAccess);
        this.transitionToNewStatusIndex = findEncodedIndex(SafepointSlowpath.ENTER_SLOW_PATH_TRANSITION_FROM_NATIVE_TO_NEW_STATUS, encoders, metaAccess);
        this.foreignCallIndex = findEncodedIndex(SlowPathForeignCalls.SLOW_PATH_CALL, encoders, metaAccess);

        // map each encoded method index to the id of its analysis method
        ResolvedJavaMethod[] methods = encoders.getEncodedMethods();

        // index 0 holds no method
        int[] translations = new int[methods.length];
        assert methods[0] == null;
        // Every entry past index 0 must be a HostedMethod, or the cast fails. Example: encoded
        // methods [null, m1, m2] whose analysis ids are 7 and 4 give translations [0, 7, 4].
        for (int runtimeId = 1; runtimeId < methods.length; runtimeId++) {
            HostedMethod hostedMethod = (HostedMethod) methods[runtimeId];
            translations[runtimeId] = hostedMethod.getWrapped().getId();
        }

        assert Arrays.stream(translations).distinct().count() == translations.length : "no two runtime ids should map to the same analysis id";

        analysisMethodIds = translations;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static int findEncodedIndex(SnippetRuntime.SubstrateForeignCallDescriptor descriptor, CodeInfoEncoder.Encoders encoders, MetaAccessProvider metaAccess) {
        ResolvedJavaMethod method = descriptor.findMethod(metaAccess);
        // Looks the resolved method up in the encoders' index by its declaring class, name,
        // descriptor and modifiers.
        return encoders.findMethodIndex(method, descriptor.getDeclaringClass(), descriptor.getName(), method.getSignature().toMethodDescriptor(), method.getModifiers(), true);
    }

    public boolean isSlowPathIndex(int methodIndex) {
        return safepointCheckIndex == methodIndex || transitionToNewStatusIndex == methodIndex || foreignCallIndex == methodIndex;
    }

    /**
     * Valid for indices 0 to the encoded method count minus one; index 0 yields 0, the entry the
     * loop never fills.
     */
    public int getAnalysisMethodId(int methodIndex) {
        return analysisMethodIds[methodIndex];
    }
}
