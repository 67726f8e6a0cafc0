/*
 * Replaces the lowering of both invoke node kinds with one that routes direct calls to selected
 * methods through a table. For each method the call policy selects, the call target is loaded at
 * run time from that method's table entry, addressed relative to the heap base, and an indirect
 * PltGotCallNode is built. Any other method is lowered by the inherited direct-call path. The
 * policy and the manager are image singletons read once at registration and shared by the lowering
 * for both invoke classes.
 */
package com.oracle.svm.enterprise.core.graal.pltgot;

import com.oracle.svm.core.FrameAccess;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.graal.meta.KnownOffsets;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.nodes.ReadReservedRegister;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.NonSnippetLowerings;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.enterprise.core.pltgot.PltGotCallPolicy;
import com.oracle.svm.enterprise.core.pltgot.PltGotLayout;
import com.oracle.svm.enterprise.core.pltgot.PltGotManager;

import java.util.Map;
import java.util.function.Predicate;

import jdk.vm.ci.code.CallingConvention;
import jdk.vm.ci.meta.JavaType;

import jdk.graal.compiler.core.common.memory.BarrierType;
import jdk.graal.compiler.core.common.memory.MemoryOrderMode;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.InvokeNode;
import jdk.graal.compiler.nodes.InvokeWithExceptionNode;
import jdk.graal.compiler.nodes.LoweredCallTargetNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.graal.compiler.nodes.memory.ReadNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

@Platforms(Platform.HOSTED_ONLY.class)
public final class PltGotLoweringRegistrar {

    public static void registerLowerings(RuntimeConfiguration runtimeConfig, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        // The policy's shouldUsePltGot is bound as a predicate, so the lowering only asks yes or
        // no for each target method.
        Predicate<SharedMethod> pltGotCallPolicy = ImageSingletons.lookup(PltGotCallPolicy.class)::shouldUsePltGot;
        PltGotManager pltGotManager = ImageSingletons.lookup(PltGotManager.class);

        PltGotDirectCallLowering lowering = new PltGotDirectCallLowering(runtimeConfig, pltGotCallPolicy, pltGotManager);
        // The same lowering instance serves both invoke classes; put replaces any lowering already
        // registered for these keys.
        lowerings.put(InvokeNode.class, lowering);
        lowerings.put(InvokeWithExceptionNode.class, lowering);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static final class PltGotDirectCallLowering extends NonSnippetLowerings.InvokeLowering {

        private final Predicate<SharedMethod> methodFilter;
        private final PltGotManager pltGotManager;

        PltGotDirectCallLowering(RuntimeConfiguration runtimeConfig, Predicate<SharedMethod> methodFilter, PltGotManager pltGotManager) {
            // The inherited invoke lowering is set up with the VerifyTypes option and the
            // known-offsets singleton.
            super(runtimeConfig, SubstrateOptions.VerifyTypes.getValue(), KnownOffsets.singleton());
            this.methodFilter = methodFilter;
            this.pltGotManager = pltGotManager;
        }

        @Override
        protected LoweredCallTargetNode createDirectCall(StructuredGraph graph, MethodCallTargetNode callTarget, NodeInputList<ValueNode> parameters, JavaType[] signature,
                        CallingConvention.Type callType, CallTargetNode.InvokeKind invokeKind, SharedMethod targetMethod, FixedNode invoke) {
            LoweredCallTargetNode replacement;

            if (methodFilter.test(targetMethod)) {
                // The call target is read from the method's table entry, addressed relative to the heap base.
                ValueNode heapBase = ReadReservedRegister.createReadHeapBaseNode(graph);
                // addOrUnique reuses an equal heap-base node already in the graph instead of
                // adding a duplicate.
                heapBase = graph.addOrUnique(heapBase);

                // The manager gives the method's table index, and PltGotLayout turns it into a
                // byte offset from the heap base.
                int tableIndex = pltGotManager.getGotIndex(targetMethod);
                int tableOffset = PltGotLayout.getGotEntryOffset(tableIndex);
                // The offset is a word-kind constant so the address arithmetic matches the pointer
                // width.
                ValueNode offsetNode = ConstantNode.forIntegerKind(FrameAccess.getWordKind(), tableOffset, graph);
                AddressNode targetAddress = graph.unique(new OffsetAddressNode(heapBase, offsetNode));
                // The entry is read as a word with no barrier and plain ordering; ANY_LOCATION
                // keeps it from being reordered across any other memory access.
                ReadNode targetCode = graph.add(new ReadNode(targetAddress, LocationIdentity.ANY_LOCATION,
                                FrameAccess.getWordStamp(), BarrierType.NONE, MemoryOrderMode.PLAIN));

                // The loaded word becomes the call target, and the parameters are copied into an
                // array for the new call node.
                replacement = graph.add(new PltGotCallNode(targetCode, parameters.toArray(ValueNode.EMPTY_ARRAY), callTarget.returnStamp(), signature, targetMethod, callType, invokeKind));

                // The read is a fixed node, so it is linked into control flow just before the
                // invoke; this makes the loaded target available when the call executes.
                graph.addBeforeFixed(invoke, targetCode);
            } else {
                // Methods the policy rejects keep the normal direct-call lowering.
                replacement = super.createDirectCall(graph, callTarget, parameters, signature, callType, invokeKind, targetMethod, invoke);
            }

            return replacement;
        }
    }
}
