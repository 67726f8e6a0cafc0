/*
 * Records, at image build time, the runtime method ids of three safepoint slow-path entry methods
 * and a table from runtime method ids to analysis method ids. At run time these let sampled call
 * stacks recognize slow-path entries and translate frame ids. initialize must run once the code
 * info encoders have assigned method indices, and before isSamplingCodeEntry or toAnalysisMethodId
 * are used; the annotations mark the fields as available only after compilation.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.code.CodeInfoEncoder;
import com.oracle.svm.core.heap.UnknownObjectField;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.sampler.CallStackFrameMethodInfo;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.thread.SafepointSlowpath;
import com.oracle.svm.enterprise.core.TailCallForeignCalls;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.Arrays;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public final class SamplingCallStackFrameMethodInfo implements CallStackFrameMethodInfo {
    /**
     * Runtime method indices of the safepoint-check, native-transition and object safepoint-check
     * entries, filled by initialize.
     */
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) private int enterSafepointCheckId;
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) private int enterSafepointFromNativeId;
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) private int enterSafepointCheckObjectId;
    /**
     * Static, so the one table is shared by every instance; it is indexed by runtime method id.
     */
    @UnknownObjectField(availability = BuildPhaseProvider.AfterCompilation.class) private static int[] runtimeMethodIdToAnalysisMethodId;

    @Platforms(Platform.HOSTED_ONLY.class)
    public void initialize(CodeInfoEncoder.Encoders encoders, MetaAccessProvider metaAccess) {
        enterSafepointCheckId = findMethodId(SafepointSlowpath.ENTER_SLOW_PATH_SAFEPOINT_CHECK_CALLEE_SAVED_CCONV, encoders, metaAccess);
        enterSafepointFromNativeId = findMethodId(SafepointSlowpath.ENTER_SLOW_PATH_TRANSITION_FROM_NATIVE_TO_NEW_STATUS, encoders, metaAccess);
        enterSafepointCheckObjectId = findMethodId(TailCallForeignCalls.ENTER_SLOW_PATH_SAFEPOINT_CHECK_OBJECT, encoders, metaAccess);

        ResolvedJavaMethod[] methods = encoders.getEncodedMethods();
        int[] map = new int[methods.length];
        // Slot 0 of the encoded methods holds no method, so the loop starts at 1 and map[0] keeps
        // its default 0; every other slot stores the id of the analysis method that the hosted
        // method wraps.
        assert methods[0] == null;
        for (int i = 1; i < methods.length; i++) {
            map[i] = ((HostedMethod) methods[i]).getWrapped().getId();
        }
        assert Arrays.stream(map).distinct().count() == map.length : "no two runtime ids should map to the same analysis id";

        runtimeMethodIdToAnalysisMethodId = map;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static int findMethodId(SnippetRuntime.SubstrateForeignCallDescriptor descriptor, CodeInfoEncoder.Encoders encoders, MetaAccessProvider metaAccess) {
        // Resolves the method behind the foreign call descriptor, then looks up the index the
        // encoders assigned to it, matched by declaring class, name, method descriptor and
        // modifiers.
        ResolvedJavaMethod method = descriptor.findMethod(metaAccess);

        return encoders.findMethodIndex(
                method,
                descriptor.getDeclaringClass(),
                descriptor.getName(),
                method.getSignature().toMethodDescriptor(),
                method.getModifiers(),
                true);
    }

    /**
     * A method id that equals any of the three stored entry ids marks a sampling code entry.
     */
    public boolean isSamplingCodeEntry(int methodId) {
        return enterSafepointCheckId == methodId ||
                enterSafepointFromNativeId == methodId ||
                enterSafepointCheckObjectId == methodId;
    }

    /**
     * Plain array lookup: id 0 maps to 0, and an id outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    public int toAnalysisMethodId(int runtimeMethodId) {
        return runtimeMethodIdToAnalysisMethodId[runtimeMethodId];
    }
}
