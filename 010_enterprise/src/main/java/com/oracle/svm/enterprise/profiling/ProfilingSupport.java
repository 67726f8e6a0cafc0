package com.oracle.svm.enterprise.profiling;

import com.oracle.graal.phases.pathspec.collection.PathCollection;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.graal.code.CGlobalDataInfo;
import com.oracle.svm.core.graal.nodes.CGlobalDataLoadAddressNode;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.enterprise.core.annotate.ExcludeFromProfiling;
import com.oracle.svm.enterprise.profiling.adapters.HandleAdapter;
import com.oracle.svm.enterprise.profiling.metadata.MetadataBuilder;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition;
import com.oracle.svm.enterprise.profiling.path.ProfileCounters;
import com.oracle.svm.enterprise.profiling.path.ProfilingPathProfilePhase;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;
import com.oracle.svm.hosted.c.CGlobalDataFeature;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.word.LocationIdentity;

/**
 * Support for instrumenting compiled code with profiling counters: address nodes of the counter
 * memory, foreign calls that record virtual call receiver types and monitor enters, and the
 * encoding and decoding of (inlined) source positions.
 */
public final class ProfilingSupport {

    /**
     * Records the receiver types of virtual calls.
     */
    public static final SnippetRuntime.SubstrateForeignCallDescriptor virtualCallReceiverCall = SnippetRuntime.findForeignCall(ProfilingSupport.class, "profileVirtualCallReceiver", false,
                    //
                    new LocationIdentity[0]);

    /**
     * Counts monitor enters per type of the locked object.
     */
    public static final SnippetRuntime.SubstrateForeignCallDescriptor monitorEnterCall = SnippetRuntime.findForeignCall(ProfilingSupport.class, "profileMonitorEnter", false,
                    //
                    new LocationIdentity[0]);

    public static final SnippetRuntime.SubstrateForeignCallDescriptor[] profileCalls = {//
                    virtualCallReceiverCall, //
                    monitorEnterCall};

    /**
     * Size of one entry in bytes.
     */
    public static final int ENTRY_BYTES = 32;

    /**
     * Separates frames in an encoded position, for example "12:5<7:30" is two frames, innermost
     * first.
     */
    public static final String FRAME_SEPARATOR = "<";
    /**
     * Separates method id and bci within one frame, as in "12:5".
     */
    public static final String POSITION_SEPARATOR = ":";

    private static final int INITIAL_COUNT = 0;

    /**
     * Returns the address node of the counter memory: the path counters if path profiling is
     * enabled, otherwise the start of the counter memory.
     *
     * @return The profiling address node.
     */
    public static FloatingNode getProfileAddressNode() {
        // The raw CGlobalData type lets either data field be passed to createDataAddressNode.
        CGlobalData target;
        if (ProfilingPathProfilePhase.Options.ProfilingEnablePathProfiling.getValue()) {
            // Path profiling is enabled
            target = ProfilingRuntimeProfile.instance().data().pathCounters();
        } else {
            // Path profiling is disabled
            target = ProfilingRuntimeProfile.instance().data().memoryStart();
        }
        // The selection depends on the build option, so all instrumented code in one image shares
        // the same base.
        return createDataAddressNode(target);
    }

    private static FloatingNode createDataAddressNode(CGlobalData<CLongPointer> target) {
        // Registers the global data as accessed so it is emitted into the image.
        CGlobalDataInfo globalDataInfo = CGlobalDataFeature.singleton().registerAsAccessedOrGet(target);
        assert globalDataInfo != null : "The info should be set for the profiles.";

        return new CGlobalDataLoadAddressNode(globalDataInfo);
    }

    /**
     * Counters used for collecting data in uninterruptible code.
     *
     * @return The address node of the uninterruptible counters.
     */
    public static FloatingNode getUninterruptibleCountersNode() {
        // Separate memory used when profileVirtualCallReceiver is called with inAtomicSection set.
        return createDataAddressNode(ProfilingRuntimeProfile.instance().data().uninterruptibleCounters());
    }

    /**
     * Accessor for the path collection of the runtime profile data.
     *
     * @return The {@link PathCollection} of the {@link ProfilingRuntimeProfile}.
     */
    public static PathCollection<Integer> getPathCollection() {
        return ProfilingRuntimeProfile.instance().data().pathCollection();
    }

    /**
     * Creates a call node for {@link #virtualCallReceiverCall}.
     *
     * @param g Graph to insert the node into.
     * @param receiver The value describing the receiver.
     * @param offset Collection profile offset for receiver statistics.
     * @return Inserted call node
     */
    public static ForeignCallNode createVirtualCallReceiverCall(StructuredGraph g, ValueNode receiver, int offset, boolean inAtomicSection) {
        // unique() shares identical constant nodes already in the graph.
        ConstantNode offsetNode = g.unique(ConstantNode.forInt(offset));
        ConstantNode atomicNode = g.unique(ConstantNode.forBoolean(inAtomicSection));

        // Argument order must match the parameters of profileVirtualCallReceiver: receiver,
        // offset, inAtomicSection.
        ValueNode[] arguments = new ValueNode[]{receiver, offsetNode, atomicNode};
        return g.add(new ForeignCallNode(virtualCallReceiverCall, arguments));
    }

    /**
     * Creates a call node for {@link #monitorEnterCall}.
     *
     * @param g Graph to insert the node into.
     * @param receiver The value describing the receiver.
     * @return Inserted call node
     */
    public static ForeignCallNode createMonitorEnterCall(StructuredGraph g, ValueNode receiver) {
        // The single argument matches the parameter of profileMonitorEnter.
        ValueNode[] arguments = new ValueNode[]{receiver};
        return g.add(new ForeignCallNode(monitorEnterCall, arguments));
    }

    /**
     * Encodes {@code pos} as "methodId:bci" entries, innermost frame first, joined by
     * {@link #FRAME_SEPARATOR}. Stops at the first frame whose class is not included; returns an
     * empty result if that is the first frame.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public static Optional<String> encodeSourcePosition(NodeSourcePosition pos) {
        // Count the frames first so the array fits the whole caller chain.
        int size = 0;
        for (NodeSourcePosition iter = pos; iter != null; iter = iter.getCaller()) {
            size++;
        }
        String[] result = new String[size];
        NodeSourcePosition iter = pos;
        int i = 0;
        MetadataBuilder builder = ProfilingRuntimeProfile.metadataBuilder();
        while (i < result.length) {
            ResolvedJavaMethod method = iter.getMethod();
            int methodId = getMethodId(method);
            // The frame's method id is computed before the inclusion check, so getMethodId runs
            // even for a frame that is then excluded.
            if (!builder.isIncluded(method.getDeclaringClass().toJavaName())) {
                // Frames above an excluded frame are dropped; only the inner prefix collected so
                // far is kept.
                break;
            }
            result[i] = formatPosition(methodId, iter.getBCI());
            i++;
            iter = iter.getCaller();
        }
        // An empty result means the innermost frame itself was excluded.
        if (i != 0) {
            return Optional.of(joinPositions(Arrays.copyOfRange(result, 0, i)));
        }
        return Optional.empty();
    }

    /**
     * Collect all {@link CodePosition}s from the given {@link NodeSourcePosition}. The outermost
     * position is created by {@code endPosition}.
     * 
     * @param position The {@link NodeSourcePosition} to encode.
     * @param endPosition Creates the final {@link CodePosition} from the method id and bci.
     * @return A list of {@link CodePosition}s extracted from the {@link NodeSourcePosition}. An
     *         empty list is returned if a frame's class is not included.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public static List<CodePosition<?>> collectCodePositions(NodeSourcePosition position,
                    BiFunction<Integer, Integer, CodePosition<?>> endPosition) {
        // Walks from the innermost frame outward; the list has the same order.
        NodeSourcePosition currentPosition = position;
        List<CodePosition<?>> result = new ArrayList<>();
        MetadataBuilder builder = ProfilingRuntimeProfile.metadataBuilder();
        while (currentPosition != null) {
            ResolvedJavaMethod method = currentPosition.getMethod();
            if (!builder.isIncluded(method.getDeclaringClass().toJavaName())) {
                // Class not included, abort construction of positions
                result.clear();
                break;
            }
            int bci = currentPosition.getBCI();
            int i = getMethodId(method);
            // The caller is read first so the last frame can be detected and built with
            // endPosition.
            currentPosition = currentPosition.getCaller();
            // Only the outermost frame uses endPosition; inner frames use the builder's position.
            result.add(currentPosition == null ? endPosition.apply(i, bci) : builder.createPosition(i, bci));
        }
        return result;
    }

    /**
     * Interpret the given {@code line} as encoded positions and create a code position for each of
     * them. Uses the {@link HandleAdapter} to resolve the method id.
     * 
     * @param line The encoded positions.
     * @param endPosition Creates a code position from the resolved method and the bci.
     * @param adapter Resolves the method ids.
     * @param <T> Type of the handle
     * @param <M> Types of the method used in Code Positions
     * @return A list of bci indexed positions.
     */
    @SuppressWarnings("unchecked")
    public static <T, M> List<CodePosition<?>> parseCodePositions(String line,
                    BiFunction<M, Integer, CodePosition<?>> endPosition,
                    HandleAdapter<T, M> adapter) {
        // Every position, including inner frames, is built by endPosition, unlike
        // collectCodePositions.
        List<CodePosition<?>> result = new ArrayList<>();
        String[] events = splitPositions(line);
        for (String event : events) {
            Pair<Integer, Integer> stackEvent = parsePosition(event);
            Object resolvedHandle = adapter.resolve(stackEvent.getLeft());
            Integer bci = stackEvent.getRight();
            // A handle that does not resolve is only accepted for method id 0; the null is then
            // passed to endPosition.
            assert resolvedHandle != null || stackEvent.getLeft() == 0;
            result.add(endPosition.apply((M) resolvedHandle, bci));
        }
        return result;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static String joinPositions(String[] positions) {
        return String.join(FRAME_SEPARATOR, positions);
    }

    /**
     * Retrieves the id of a type: the id of an {@link AnalysisType}, or the type id of a
     * {@link HostedType}.
     * 
     * @param type The type to extract the id from
     * @return The type's id
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public static int getTypeId(ResolvedJavaType type) {
        // Any type that is neither an AnalysisType nor a HostedType fails with a
        // ClassCastException.
        return (type instanceof AnalysisType) ? ((AnalysisType) type).getId() : ((HostedType) type).getTypeID();
    }

    /**
     * Retrieves the id of a method: the id of an {@link AnalysisMethod}, or the id of the
     * {@link AnalysisMethod} wrapped by a {@link HostedMethod}.
     * 
     * @param method The method to extract the id from
     * @return The method's id
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public static int getMethodId(ResolvedJavaMethod method) {
        // A hosted method maps to its wrapped analysis method so both give the same id.
        AnalysisMethod analysisMethod = (method instanceof AnalysisMethod) ? ((AnalysisMethod) method) : ((HostedMethod) method).getWrapped();
        return analysisMethod.getId();
    }

    /**
     * Example: member 12 with bci 5 gives "12:5".
     */
    public static <T> String formatPosition(T memberId, int bci) {
        return String.valueOf(memberId).concat(POSITION_SEPARATOR).concat(String.valueOf(bci));
    }

    /**
     * Expects exactly "id:bci" with integer parts; other input throws.
     */
    public static Pair<Integer, Integer> parsePosition(String event) {
        String[] parts = event.split(ProfilingSupport.POSITION_SEPARATOR);
        return Pair.create(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    /**
     * String.split takes a regex; "<" has no special meaning there, so it splits literally.
     */
    public static String[] splitPositions(String line) {
        return line.split(FRAME_SEPARATOR);
    }

    /************************
     * Collection Methods ***
     ***********************/

    /**
     * Records the receiver type at {@code offset}. Up to 8 receiver types are kept per call site;
     * their invocation counts are stored 8 entries after the types.
     * 
     * @param receiver The receiver's object.
     * @param offset Collector's field association
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @ExcludeFromProfiling
    @Uninterruptible(reason = "This method must not have a stack-overflow check as it is used before the thread register is assigned")
    static void profileVirtualCallReceiver(Object receiver, int offset, boolean inAtomicSection) {
        // Layout per call site: 8 type slots from offset, then 8 count slots from offset + 8. A
        // slot holding 0 is free.
        int next = 0;
        // The type id of the receiver's class is recorded.
        DynamicHub currentHub = DynamicHub.fromClass(receiver.getClass());
        int receiverType = currentHub.getTypeID();
        CLongPointer memoryStart;
        if (inAtomicSection) {
            // Use uninterruptible counters
            memoryStart = ProfilingRuntimeProfile.instance().data().uninterruptibleCounters().get();
        } else {
            memoryStart = ProfilingRuntimeProfile.instance().data().memoryStart().get();
        }
        ProfileCounters collection = ProfilingRuntimeProfile.instance().data().counters();
        // Stops at the slot already holding this type or at the first free slot.
        while ((next < 8) && //
                        (collection.read(memoryStart, offset + next, 0, inAtomicSection) != receiverType) && //
                        (collection.read(memoryStart, offset + next, 0, inAtomicSection) != 0)) {
            next++;
        }
        // All 8 slots hold other types; the call is not counted at all.
        if (next == 8) {
            // Limit the maximal number of receiver types
            return;
        }
        // Claim the free slot for this type.
        if (collection.read(memoryStart, offset + next, 0, inAtomicSection) == 0) {
            collection.write(memoryStart, offset + next, 0, inAtomicSection, receiverType);
        }
        // Example: a type in slot 2 has its count at offset + 10.
        long numberOfInvocations = collection.read(memoryStart, offset + 8 + next, 0, inAtomicSection) + 1;
        // Read then write without atomic update, so concurrent callers can lose increments.
        collection.write(memoryStart, offset + 8 + next, 0, inAtomicSection, numberOfInvocations);
    }

    /**
     * Increments the counter of the type of the locked object.
     * 
     * @param object The object being synchronized to
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @ExcludeFromProfiling
    @Uninterruptible(reason = "This method must not have a stack-overflow check as it is used before the thread register is assigned")
    static void profileMonitorEnter(Object object) {
        // The counter index is the type id of the locked object's class, relative to memoryStart.
        ProfilingRuntimeProfile profile = ProfilingRuntimeProfile.instance();
        ProfileCounters collection = ProfilingRuntimeProfile.instance().data().counters();
        DynamicHub currentHub = DynamicHub.fromClass(object.getClass());
        int objectId = currentHub.getTypeID();
        CLongPointer memoryStart = profile.data().memoryStart().get();
        // Non-atomic read-modify-write; concurrent monitor enters on the same type can lose
        // counts.
        collection.writeCounter(memoryStart, objectId, 0, collection.readCounter(memoryStart, objectId, 0) + 1);
    }

}
