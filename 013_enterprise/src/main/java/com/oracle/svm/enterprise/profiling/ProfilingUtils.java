/*
 * Helpers shared by profiling instrumentation at build time and at run time. At build time they
 * build graph nodes that load counter base addresses from C global data, and foreign-call nodes
 * that invoke the two runtime probes. They also turn node source positions into lists of position
 * keys or into strings of id:bci pairs joined by '<'. At run time, profileVirtualCallReceiver and
 * profileMonitorEnter bump counters through the profile's PathCounterTable in the memory found
 * through the profile data's globals. Strings built by encodePosition and joinCallStack are read
 * back by splitCodePositions and parsePositionPair, so the two separators must stay in step.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.graal.code.CGlobalDataInfo;
import com.oracle.svm.core.graal.nodes.CGlobalDataLoadAddressNode;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.enterprise.core.annotate.ForeignCallAnnotation;
import com.oracle.svm.enterprise.profiling.adapters.MethodAdapter;
import com.oracle.svm.enterprise.profiling.metadata.MetadataBuilder;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.PositionKey;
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

import com.oracle.graal.phases.pathspec.collection.PathProfile;

public final class ProfilingUtils {

    public static FloatingNode pathCounterAddress() {
        CGlobalData<CLongPointer> addr;
        // The hosted option is read on each call. With path profiling enabled, nodes address the
        // pathCounters global; otherwise they address memoryStart, the block allocated at thread
        // start.
        if (ProfilingPathProfilePhase.Options.ProfilingEnablePathProfiling.getValue()) {
            addr = ProfilingRuntimeProfile.instance().data().pathCounters();
        } else {
            addr = ProfilingRuntimeProfile.instance().data().memoryStart();
        }
        return globalDataLoadNode(addr);
    }

    private static FloatingNode globalDataLoadNode(CGlobalData<CLongPointer> addr) {
        // Registering the global as accessed makes it part of the image, and the returned info is
        // what the load-address node refers to.
        CGlobalDataInfo info = CGlobalDataFeature.singleton().registerAsAccessedOrGet(addr);
        assert info != null : "The info should be set for the profiles.";
        return new CGlobalDataLoadAddressNode(info);
    }

    public static FloatingNode uninterruptibleCounterAddress() {
        // The uninterruptibleCounters global is the area that the probes use for call sites in
        // uninterruptible code.
        return globalDataLoadNode(ProfilingRuntimeProfile.instance().data().uninterruptibleCounters());
    }

    public static PathProfile<Integer> pathProfile() {
        return ProfilingRuntimeProfile.instance().data().getCollection();
    }

    /**
     * A foreign call for profiling the type of the receiver for a virtual call.
     * <p>
     * The index parameter is used to differentiate between different virtual calls within the same
     * method for profiling as they have a unique index.
     * <p>
     * The uninterruptible parameter selects the counters used for uninterruptible code.
     *
     * @see ProfilingUtils#profileVirtualCallReceiver
     */
    public static final SnippetRuntime.SubstrateForeignCallDescriptor profileVirtualCallDescriptor = SnippetRuntime.findForeignCall(ProfilingUtils.class, "profileVirtualCallReceiver", false);

    public static ForeignCallNode profileVirtualCallNode(StructuredGraph graph, ValueNode receiver, int index, boolean isUninterruptible) {
        // graph.unique reuses an identical constant if the graph already has one. The argument
        // order receiver, index, flag matches the parameters of profileVirtualCallReceiver.
        ConstantNode idxNode = graph.unique(ConstantNode.forInt(index));
        ConstantNode uninterruptibleNode = graph.unique(ConstantNode.forBoolean(isUninterruptible));
        ValueNode[] args = new ValueNode[]{receiver, idxNode, uninterruptibleNode};
        return graph.add(new ForeignCallNode(profileVirtualCallDescriptor, args));
    }

    /**
     * A foreign call for profiling the object type for a monitor-enter.
     *
     * @see ProfilingUtils#profileMonitorEnter
     */
    public static final SnippetRuntime.SubstrateForeignCallDescriptor profileMonitorEnterDescriptor = SnippetRuntime.findForeignCall(ProfilingUtils.class, "profileMonitorEnter", false);

    public static ForeignCallNode profileMonitorEnterNode(StructuredGraph graph, ValueNode objectNode) {
        // The single argument is the object being locked, whose type the probe counts.
        ValueNode[] args = new ValueNode[]{objectNode};
        return graph.add(new ForeignCallNode(profileMonitorEnterDescriptor, args));
    }

    /**
     * Foreign calls used for profiling.
     */

    public static final SnippetRuntime.SubstrateForeignCallDescriptor[] profilingDescriptors = new SnippetRuntime.SubstrateForeignCallDescriptor[]{profileVirtualCallDescriptor, profileMonitorEnterDescriptor};

    public static final int tableSize = 32;

    @Platforms(Platform.HOSTED_ONLY.class)
    public static Optional<String> describeCallStack(NodeSourcePosition pos) {
        // The first pass counts frames from pos out to the outermost caller. For example, a
        // position inlined two levels deep gives size 3, and a null pos gives 0, which leads to an
        // empty result.
        int size = 0;
        NodeSourcePosition iterator = pos;
        while (iterator != null) {
            iterator = iterator.getCaller();
            size++;
        }
        String[] methods = new String[size];
        iterator = pos;
        int added = 0;
        MetadataBuilder metadata = ProfilingRuntimeProfile.metadataBuilder();
        // The second pass encodes frames from the innermost outward and stops at the first frame
        // whose declaring class the metadata builder does not include. It keeps only the frames
        // before that one, so an excluded innermost frame yields an empty Optional. For example,
        // method 5 at bci 10 inlined into method 7 at bci 3, both included, gives "5:10<7:3".
        while (added < methods.length) {
            var method = iterator.getMethod();
            int id = methodId(method);
            String methodClass = method.getDeclaringClass().toJavaName();
            if (!metadata.includesClass(methodClass)) {
                break;
            }
            int bci = iterator.getBCI();
            methods[added] = encodePosition(id, bci);
            iterator = iterator.getCaller();
            added++;
        }
        if (added == 0) {
            return Optional.empty();
        }

        // copyOfRange drops the null slots left unfilled when the walk stopped early.
        String callstack = joinCallStack(Arrays.copyOfRange(methods, 0, added));
        return Optional.of(callstack);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static List<PositionKey<?>> collectCodePositions(NodeSourcePosition pos, BiFunction<Integer, Integer, PositionKey<?>> treeToTable) {
        // Walks from the innermost frame outward. Unlike describeCallStack, an excluded class
        // anywhere in the chain clears the whole list, so the result is either the complete stack
        // or empty.
        NodeSourcePosition iterator = pos;
        List<PositionKey<?>> callstack = new ArrayList<>();
        MetadataBuilder metadata = ProfilingRuntimeProfile.metadataBuilder();
        while (iterator != null) {
            var method = iterator.getMethod();
            String methodClass = method.getDeclaringClass().toJavaName();
            if (!metadata.includesClass(methodClass)) {
                callstack.clear();
                break;
            }
            int bci = iterator.getBCI();
            // Ids come from methodId, so hosted and analysis methods map to the same number.
            int id = methodId(method);

            // the outermost caller is converted by the supplied function
            iterator = iterator.getCaller();
            if (iterator == null) {
                callstack.add(treeToTable.apply(id, bci));
            } else {
                // the other frames come from the metadata builder
                callstack.add(metadata.codePosition(id, bci));
            }
        }

        return callstack;
    }

    /**
     * Generic iterator for the encoded StackTraceElements.
     * 
     * @param encodedStackTraceElement the string describing the trace.
     * @param elementExtractor operation to create the element from the method and bci.
     * @param methodExtractor operation to look up the method for an encoded id.
     */
    public static <T, M> List<PositionKey<?>> collectEncodedCodePositions(String encodedStackTraceElement,
                    BiFunction<M, Integer, PositionKey<?>> elementExtractor, MethodAdapter<T, M> methodExtractor) {
        List<PositionKey<?>> callstack = new ArrayList<>();

        // Reads strings in the describeCallStack format. For example, "5:10<7:3" yields method 5
        // with bci 10, then method 7 with bci 3, in innermost-first order.
        for (String pos : splitCodePositions(encodedStackTraceElement)) {
            // each element is an encoded (id, bci) pair
            var values = parsePositionPair(pos);
            var m = methodExtractor.methodById(values.getLeft());
            var bci = values.getRight();
            // An unresolved method is allowed only for id 0, and the null is passed on to
            // elementExtractor as is.
            assert m != null || values.getLeft() == 0;
            callstack.add(elementExtractor.apply(m, bci));
        }

        return callstack;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static String joinCallStack(String[] methods) {
        return String.join(OUTER_SEPARATOR, methods);
    }

    public static final String OUTER_SEPARATOR = "<";

    public static <T> String encodePosition(T t, int bci) {
        // Formats a position as id:bci, for example (5, 10) gives "5:10". String.valueOf turns a
        // null id into "null".
        return String.valueOf(t).concat(FIELD_SEPARATOR).concat(String.valueOf(bci));
    }

    public static Pair<Integer, Integer> parsePositionPair(String pos) {
        // split takes a regular expression, but ':' has no special meaning there, so it splits
        // literally. An element without ':' throws ArrayIndexOutOfBoundsException, and non-numeric
        // parts throw NumberFormatException.
        String[] values = pos.split(FIELD_SEPARATOR);
        return Pair.create(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
    }

    public static String[] splitCodePositions(String pos) {
        // An empty string yields one empty element, which parsePositionPair then rejects with
        // NumberFormatException.
        return pos.split(OUTER_SEPARATOR);
    }

    public static final String FIELD_SEPARATOR = ":";

    /**
     * Passed as the trailing index argument of every table access made by the two probes.
     */
    private static final int defaultIndex = 0;

    @Platforms(Platform.HOSTED_ONLY.class)
    public static int typeId(ResolvedJavaType type) {
        // Analysis types use their analysis id. Any other type is cast to HostedType, so a
        // different ResolvedJavaType implementation throws ClassCastException.
        if (type instanceof AnalysisType) {
            int typeID = ((AnalysisType) type).getId();
            return typeID;
        }
        int typeId = ((HostedType) type).getTypeID();
        return typeId;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static int methodId(ResolvedJavaMethod method) {
        // Hosted methods are unwrapped to their AnalysisMethod, so a method yields the same id in
        // both phases. Any other implementation fails the cast.
        AnalysisMethod analysisMethod = method instanceof AnalysisMethod ? (AnalysisMethod) method : ((HostedMethod) method).getWrapped();
        return analysisMethod.getId();
    }

    /**
     * Internal profiling methods used through ForeignCalls.
     */
    @ForeignCallAnnotation
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @Uninterruptible(reason = "This method must not have a stack-overflow check as it is used before the thread register is assigned")
    static void profileVirtualCallReceiver(Object receiver, int idx, boolean isUninterruptible) {
        // the type id of the receiver's hub is the profiled key
        var hub = DynamicHub.fromClass(receiver.getClass());
        int tid = hub.getTypeID();

        // Uninterruptible call sites count into the uninterruptibleCounters area, and all other
        // call sites count into the memoryStart block allocated at thread start.
        CLongPointer memory;
        if (isUninterruptible) {
            memory = ProfilingRuntimeProfile.instance().data().uninterruptibleCounters().get();
        } else {
            memory = ProfilingRuntimeProfile.instance().data().memoryStart().get();
        }

        int i = 0;
        var table = ProfilingRuntimeProfile.instance().data().getPathCounterTable();
        // Each call site owns 2 * 4 = 8 type slots starting at idx, followed by 8 count slots. The
        // loop probes the type slots in order and stops at the receiver's type id or at the first
        // free (0) slot. For example, with idx 16 and slots 16 and 17 holding types 40 and 52,
        // receiver type 52 stops at i = 1.
        while (i < 2 * 4) {
            if (table.load(memory, idx + i, defaultIndex, isUninterruptible) == tid) {
                break;
            } else if (table.load(memory, idx + i, defaultIndex, isUninterruptible) == 0) {
                // table entry is free
                break;
            }
            i++;
        }
        // Reached when all eight slots hold other types, and in that case this receiver is not
        // counted at all.
        if (i == 2 * 4) {
            // early exit if we fail to acquire an index
            return;
        }

        // A free slot is claimed by writing the type id; a slot that already holds it is left
        // unchanged.
        if (table.load(memory, idx + i, defaultIndex, isUninterruptible) == 0) {
            table.store(memory, idx + i, defaultIndex, isUninterruptible, tid);
        }

        // The count for slot i sits 8 entries after its type slot. For example, idx 16 and i = 1
        // increments entry 25.
        long current = table.load(memory, idx + 2 * 4 + i, defaultIndex, isUninterruptible);
        current++;
        table.store(memory, idx + 2 * 4 + i, defaultIndex, isUninterruptible, current);
    }

    @ForeignCallAnnotation
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @Uninterruptible(reason = "This method must not have a stack-overflow check as it is used before the thread register is assigned")
    static void profileMonitorEnter(Object receiver) {
        // Unlike the virtual-call probe, this one has no per-site table. It uses the receiver's
        // type id directly as the counter index in the memoryStart area, and it reads and writes
        // through get and set rather than load and store.
        var profile = ProfilingRuntimeProfile.instance();
        var table = profile.data().getPathCounterTable();

        var hub = DynamicHub.fromClass(receiver.getClass());
        int tid = hub.getTypeID();

        var mem = profile.data().memoryStart().get();
        long current = table.get(mem, tid, defaultIndex);
        current++;
        table.set(mem, tid, defaultIndex, current);
    }

}
