/*
 * Provides build-time and runtime pieces for profiling instrumentation. Hosted helpers turn an
 * inlined call stack into a string of methodId:bci frames joined by '<', or into a list of code
 * positions; decodeCodePositions turns such a string back into positions. Graph helpers add
 * foreign calls that count virtual-call receiver types and monitor enters, reaching their counters
 * through ProfilingCounters.getMemoryStart. A snippet, installed as the lowering of
 * MemoryKillNode, allocates counter memory on first use: a C global word moves from null, through
 * a -1 marker while one thread allocates, to the calloc'd block. registerForeignCalls registers
 * the three descriptors these calls use.
 */
package com.oracle.svm.enterprise.profiling;

import static com.oracle.svm.core.snippets.SnippetRuntime.findForeignCall;
import static jdk.graal.compiler.core.common.spi.ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT;
import static jdk.graal.compiler.replacements.SnippetTemplate.DEFAULT_REPLACER;
import static org.graalvm.word.WordFactory.nullPointer;
import static org.graalvm.word.WordFactory.signed;
import static org.graalvm.word.WordFactory.unsigned;

import com.oracle.graal.phases.pathspec.collection.PathSpecOptions;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.graal.code.CGlobalDataInfo;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.nodes.CGlobalDataLoadAddressNode;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateTemplates;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.enterprise.core.annotate.ProfilingRuntimeCode;
import com.oracle.svm.enterprise.profiling.adapters.Converter;
import com.oracle.svm.enterprise.profiling.data.ProfilingDataCounterStore;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadata;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.enterprise.profiling.nodes.MemoryKillNode;
import com.oracle.svm.enterprise.profiling.path.ProfilingCounters;
import com.oracle.svm.enterprise.profiling.path.ProfilingPathProfilePhase;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingBaseProfile;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;
import com.oracle.svm.hosted.c.CGlobalDataFeature;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PauseNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetTemplate;
import jdk.graal.compiler.replacements.SnippetTemplate.Arguments;
import jdk.graal.compiler.replacements.SnippetTemplate.SnippetInfo;
import jdk.graal.compiler.replacements.Snippets;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.Pair;
import org.graalvm.nativeimage.Platform.HOSTED_ONLY;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.nativeimage.c.function.CLibrary;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.ComparableWord;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.SignedWord;
import org.graalvm.word.UnsignedWord;

/**
 * Support for profiling. Contains classes and methods that facilitate profiling, such as snippets,
 * foreign call descriptors, etc.
 */
public final class ProfilingSupport {

    /**
     * Returns a fixed, immutable set of seven classes; Set.of throws IllegalArgumentException on
     * duplicates, so listing a class twice fails at the first call.
     */
    public static Set<Class<?>> getProfiledClasses() {
        return Set.of(
                        ProfilingCounters.class,
                        ProfilingDataCounterStore.class,
                        ProfilingSupport.class,
                        PathSpecOptions.class,
                        CountersMemorySnippets.class,
                        NativeLibrary.class,
                        ProfilingBaseProfile.class);
    }

    /**
     * Both descriptors are looked up by method name, so renaming profileVirtualCallReceiver or
     * profileMonitorEnter breaks them; HAS_SIDE_EFFECT marks the calls as effectful, since each
     * writes counters.
     */
    public static final SubstrateForeignCallDescriptor virtualCallReceiverDescriptor = findForeignCall(ProfilingSupport.class, "profileVirtualCallReceiver", HAS_SIDE_EFFECT);
    public static final SubstrateForeignCallDescriptor monitorEnterDescriptor = findForeignCall(ProfilingSupport.class, "profileMonitorEnter", HAS_SIDE_EFFECT);

    /**
     * registerForeignCalls registers exactly the entries of this array, so a new foreign-call
     * target must be added here to be registered through it.
     */
    public static final SubstrateForeignCallDescriptor[] foreignCallDescriptors = new SubstrateForeignCallDescriptor[]{
                    virtualCallReceiverDescriptor,
                    monitorEnterDescriptor,
                    CountersMemorySnippets.allocateCountersDescriptor
    };

    public static final int counterLimit = 32;
    /**
     * Both separators go through String.split as regexes, where '<' and ':' have no special
     * meaning; since frame parts are decimal ints, neither character can occur inside a part.
     */
    public static final String frameSeparator = "<";
    public static final String positionSeparator = ":";
    /**
     * Passed as the last argument of every readCounter and writeCounter call below.
     */
    private static final int initialIndex = 0;

    /**
     * Gives compiled graphs a floating node holding the address of whichever C global
     * getProfilingMemoryBaseCGlobalData selects.
     */
    public static FloatingNode getProfilingMemoryBaseNode() {
        return createLoadAddressNode(getProfilingMemoryBaseCGlobalData());
    }

    @Fold
    public static CGlobalData<WordPointer> getProfilingMemoryBaseCGlobalData() {
        if (ProfilingPathProfilePhase.ProfilingOptions.ProfilingEnablePathProfiling.getValue()) {
            return ProfilingRuntimeProfile.instance().data().getPathCounters();
        } else {
            return ProfilingRuntimeProfile.instance().data().getPointerToPointerToMemoryStart();
        }
    }

    private static FloatingNode createLoadAddressNode(CGlobalData<WordPointer> globalData) {
        // Registers the global as accessed so the load-address node gets the CGlobalDataInfo it is
        // built from.
        CGlobalDataInfo info = CGlobalDataFeature.singleton().registerAsAccessedOrGet(globalData);
        assert info != null : "The info should be set for the profiles.";
        return new CGlobalDataLoadAddressNode(info);
    }

    public static PathSpecOptions<Integer> getPathCollection() {
        return ProfilingRuntimeProfile.instance().data().getCounterCollection();
    }

    /**
     * The bci becomes a unique int constant and follows the receiver, matching the parameter order
     * of profileVirtualCallReceiver(Object, int).
     */
    public static ForeignCallNode createVirtualCallReceiverNode(StructuredGraph graph, ValueNode object, int bci) {
        ConstantNode bciNode = graph.unique(ConstantNode.forInt(bci));
        ValueNode[] args = {object, bciNode};
        return graph.add(new ForeignCallNode(virtualCallReceiverDescriptor, args));
    }

    public static ForeignCallNode createMonitorEnterNode(StructuredGraph graph, ValueNode object) {
        ValueNode[] args = {object};
        return graph.add(new ForeignCallNode(monitorEnterDescriptor, args));
    }

    @Platforms(HOSTED_ONLY.class)
    public static Optional<String> encodeCallStack(NodeSourcePosition position) {
        // 1. Get number of frames.
        int callDepth = 0;
        // The first pass only sizes the buffer; a null position gives depth 0, the encoding loop
        // does nothing and the method returns empty.
        NodeSourcePosition positionToInspect = position;
        while (positionToInspect != null) {
            ++callDepth;
            positionToInspect = positionToInspect.getCaller();
        }
        // 2. Set up for loop by adding frames to buffer
        String[] encodedFrames = new String[callDepth];
        positionToInspect = position;
        int frameCount = 0;
        ProfilingMetadata metadata = ProfilingRuntimeProfile.metadataBuilder();
        // Frames are encoded innermost first: a position in method id 12 at bci 5, inlined into
        // method id 7 at bci 30, becomes "12:5<7:30".
        while (frameCount < encodedFrames.length) {
            ResolvedJavaMethod method = positionToInspect.getMethod();
            int methodId = getMethodId(method);
            // Frames already encoded are kept, so for a stack A<B<C where B's class is excluded
            // the result is just A, and an excluded innermost frame gives empty.
            if (!metadata.shouldInclude(method.getDeclaringClass().toJavaName())) {
                // stop at the first excluded frame
                break;
            }
            encodedFrames[frameCount] = formatPosition(methodId, positionToInspect.getBCI());
            ++frameCount;
            positionToInspect = positionToInspect.getCaller();
        }
        if (frameCount == 0) {
            // all frames were filtered out
            return Optional.empty();
        }
        // 2.2 Shorten encodedFrames array so that encodedFrames[encodedFrames.length - 1] is not
        // null
        encodedFrames = Arrays.copyOfRange(encodedFrames, 0, frameCount);
        return Optional.of(joinFrames(encodedFrames));
    }

    /**
     * Collects the call stack in a list of code positions.
     *
     * @param fallback a factory for a code position to be used for the outermost frame
     */
    @Platforms(HOSTED_ONLY.class)
    public static List<CodePosition2<?>> collectCodePositions(NodeSourcePosition callStack, BiFunction<Integer, Integer, CodePosition2<?>> fallback) {
        NodeSourcePosition current = callStack;
        List<CodePosition2<?>> result = new ArrayList<>();
        ProfilingMetadata metadata = ProfilingRuntimeProfile.metadataBuilder();

        while (current != null) {
            ResolvedJavaMethod method = current.getMethod();
            // Unlike encodeCallStack, one excluded frame anywhere clears the whole list, so the
            // result is either every frame or nothing.
            if (!metadata.shouldInclude(method.getDeclaringClass().toJavaName())) {
                result.clear();
                break;

            }
            int bci = current.getBCI();
            int methodId = getMethodId(method);
            // The caller is fetched before adding, so current == null marks the outermost frame,
            // the only one built by fallback; inner frames come from metadata.internPlain, and a
            // null callStack yields an empty list.
            current = current.getCaller();
            result.add(current == null
                            ? fallback.apply(methodId, bci)
                            : metadata.internPlain(methodId, bci));
        }
        return result;
    }

    public static <T, M> List<CodePosition2<?>> decodeCodePositions(String encodedCallStack, BiFunction<M, Integer, CodePosition2<?>> constructor, Converter<T, M> converter) {

        List<CodePosition2<?>> codePositions = new ArrayList<>();
        // Reverses encodeCallStack in the same innermost-first order; an empty string splits into
        // one empty frame, and parsePosition then throws NumberFormatException instead of
        // returning an empty list.
        for (String s : splitFrames(encodedCallStack)) {
            // Parse the string
            Pair<Integer, Integer> position = parsePosition(s);
            // Expand the position to the runtime member of the source method
            M runtimeMethod = converter.intToM(position.getLeft());
            // Only method id 0 may convert to null.
            assert runtimeMethod != null || position.getLeft() == 0;
            // Call the constructor
            codePositions.add(constructor.apply(runtimeMethod, position.getRight()));
        }
        return codePositions;
    }

    @Platforms(HOSTED_ONLY.class)
    private static String joinFrames(String[] keys) {
        return String.join(frameSeparator, keys);
    }

    /**
     * String.valueOf makes a null method format as "null:5"; a negative bci like -1 gives "12:-1",
     * which still parses back because '-' is not a separator.
     */
    public static <T> String formatPosition(T method, int bci) {
        return String.valueOf(method).concat(positionSeparator).concat(String.valueOf(bci));
    }

    public static Pair<Integer, Integer> parsePosition(String pos) {
        // Expects "int:int": input "12" has no second part and throws
        // ArrayIndexOutOfBoundsException, while non-numeric text throws NumberFormatException.
        String[] parts = pos.split(positionSeparator);
        return Pair.create(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    public static String[] splitFrames(String encodedFrames) {
        // String.split drops trailing empty strings, so "12:5<" yields the single frame "12:5".
        return encodedFrames.split(frameSeparator);
    }

    /**
     * Get an analysis or hosted id for the given {@link ResolvedJavaType}.
     *
     * @return the id of the type
     */
    @Platforms(HOSTED_ONLY.class)
    public static int getTypeId(ResolvedJavaType type) {
        // Any type that is neither an AnalysisType nor a HostedType throws ClassCastException.
        return type instanceof AnalysisType ? ((AnalysisType) type).getId() : ((HostedType) type).getTypeID();
    }

    /**
     * Get an analysis id for the given {@link ResolvedJavaMethod}.
     *
     * @return the id of the analysis method
     */
    @Platforms(HOSTED_ONLY.class)
    public static int getMethodId(ResolvedJavaMethod method) {
        // Hosted methods are unwrapped to their analysis method, so a method yields the same id in
        // either universe; any other ResolvedJavaMethod throws ClassCastException.
        AnalysisMethod am = (method instanceof AnalysisMethod) ? (AnalysisMethod) method : ((HostedMethod) method).getWrapped();
        return am.getId();
    }

    /**
     * Foreign call to profile the type of the virtual call receiver. Maintain a table with at most
     * 8 types that are seen. If there are already 8 existing types then new ones are ignored.
     */
    @ProfilingRuntimeCode
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @Uninterruptible(reason = "This method must not have a stack-overflow check as it is used before the thread register is assigned")
    static void profileVirtualCallReceiver(Object receiverType, int bci) {
        // Table slots store this id, and a slot reading 0 counts as empty.
        int receiverTypeTotalID = DynamicHub.fromClass(receiverType.getClass()).getTypeID();

        // Step 1. get pointer to the memory space
        ProfilingCounters counters = ProfilingRuntimeProfile.instance().data().getPathProfiler();
        // Each call site owns 16 slots starting at index bci: slots bci to bci+7 hold receiver
        // type ids, and slots bci+8 to bci+15 hold the matching counts.
        CLongPointer memoryStart = (CLongPointer) counters.getMemoryStart();

        // Step 2. query for the existing individual types, or empty spaces
        int individualReceiverTypeId;
        // The scan stops at the first slot holding this type or the first empty slot; since types
        // are written only into the first empty slot, a match never lies beyond an empty one. With
        // id slots [40, 17, 0, ...], type 17 stops at 1 and type 99 at 2.
        for (individualReceiverTypeId = 0; individualReceiverTypeId < 8; individualReceiverTypeId++) {
            if (counters.readCounter(memoryStart, bci + individualReceiverTypeId, initialIndex) == receiverTypeTotalID) {
                // found individual type or an empty position
                break;
            }
            if (counters.readCounter(memoryStart, bci + individualReceiverTypeId, initialIndex) == 0) {
                break;
            }
        }

        // Step 3. write counting information
        if (individualReceiverTypeId == 8) {
            // vtbl is filled, we cannot add a new type
            return;
        }
        // Stopping on an empty slot claims it for this type before counting; stopping on a
        // matching slot goes straight to the increment.
        if (counters.readCounter(memoryStart, bci + individualReceiverTypeId, initialIndex) == 0) {
            counters.writeCounter(memoryStart, bci + individualReceiverTypeId, initialIndex, receiverTypeTotalID);
        }
        // Increments the count paired with the slot, 8 positions further on; for type 99 above
        // that is slot bci+10, going from 0 to 1.
        counters.writeCounter(memoryStart, bci + 8 + individualReceiverTypeId, initialIndex,
                        counters.readCounter(memoryStart, bci + 8 + individualReceiverTypeId, initialIndex) + 1);
    }

    /**
     * Foreign call that counts monitor enters per receiver type.
     */
    @ProfilingRuntimeCode
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @Uninterruptible(reason = "This method must not have a stack-overflow check as it is used before the thread register is assigned")
    static void profileMonitorEnter(Object receiverType) {

        // Step 1. get pointer to the memory space
        ProfilingCounters counters = ProfilingRuntimeProfile.instance().data().getPathProfiler();

        // One counter per type id: the counter at index receiverTypeId is read, incremented and
        // written back, with no split by call site.
        int receiverTypeId = DynamicHub.fromClass(receiverType.getClass()).getTypeID();

        CLongPointer memoryStart = (CLongPointer) counters.getMemoryStart();
        counters.writeCounter(memoryStart, receiverTypeId, initialIndex, counters.readCounter(memoryStart, receiverTypeId, initialIndex) + 1);
    }

    /**
     * Only the constructor's side effects matter: it builds the snippet info and puts the
     * MemoryKillNode lowering into lowerings, and the instance is not kept.
     */
    public static void installSnippets(OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        new CountersMemorySnippets(options, providers, lowerings);
    }

    public static void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        for (SubstrateForeignCallDescriptor descriptor : foreignCallDescriptors) {
            foreignCalls.register(descriptor);
        }
    }

    /**
     * With assertions disabled, a method that is not a SharedMethod fails at the cast with
     * ClassCastException.
     */
    public static boolean isEntryPointMethod(ResolvedJavaMethod method) {
        assert method instanceof SharedMethod;
        return ((SharedMethod) method).isEntryPoint();
    }

    /**
     * Snippets that allocate the profiling counters memory on first use through a foreign call.
     */
    public static class CountersMemorySnippets extends SubstrateTemplates implements Snippets {
        private final SnippetInfo allocateCountersSnippetInfo;

        /**
         * Looked up by the name allocateCountersMemory and declared with PROFILING_LOCATION, the
         * same location the snippet and target use for their volatile reads of the counter-base
         * word.
         */
        static final SubstrateForeignCallDescriptor allocateCountersDescriptor = SnippetRuntime.findForeignCall(ProfilingSupport.CountersMemorySnippets.class,
                        "allocateCountersMemory", HAS_SIDE_EFFECT, com.oracle.svm.enterprise.profiling.data.ProfilingDataCounterStore.PROFILING_LOCATION);
        /**
         * The counter-base word holds null before allocation, this value as a signed word while
         * one thread allocates, and the block address afterwards.
         */
        private static final int unallocatedMarker = -1;

        @Node.NodeIntrinsic(ForeignCallNode.class)
        private static native void runtimeAllocateProfilingCountersMemory(@Node.ConstantNodeParameter ForeignCallDescriptor descriptor);

        CountersMemorySnippets(OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
            super(options, providers);
            // The snippet is found by method name, so renaming allocateCountersMemorySnippet
            // breaks this lookup.
            this.allocateCountersSnippetInfo = snippet(providers, CountersMemorySnippets.class, "allocateCountersMemorySnippet");
            lowerings.put(com.oracle.svm.enterprise.profiling.nodes.MemoryKillNode.class, new CountersNodeLowering());
        }

        @Snippet(allowMissingProbabilities = true)
        private static void allocateCountersMemorySnippet() {
            // Fast path placed where a MemoryKillNode was: only a null or marker word leads to the
            // foreign call, so once the block is published each run costs one volatile read.
            Pointer counterMemory = (Pointer) getProfilingMemoryBaseCGlobalData().get();
            ComparableWord profilingMemoryStart = counterMemory.readWordVolatile(0, com.oracle.svm.enterprise.profiling.data.ProfilingDataCounterStore.PROFILING_LOCATION);
            if (profilingMemoryStart.equal(nullPointer()) || profilingMemoryStart.equal(signed(ProfilingSupport.CountersMemorySnippets.unallocatedMarker))) {
                runtimeAllocateProfilingCountersMemory(ProfilingSupport.CountersMemorySnippets.allocateCountersDescriptor);
            }
        }

        @ProfilingRuntimeCode
        @SubstrateForeignCallTarget(stubCallingConvention = false)
        @Uninterruptible(reason = "This method must not have a stack-overflow check as it is used before the thread register is assigned.")
        private static void allocateCountersMemory() {
            ProfilingDataCounterStore dataStore = ProfilingRuntimeProfile.instance().data();
            Pointer counterMemory = (Pointer) getProfilingMemoryBaseCGlobalData().get();
            ComparableWord profilingMemoryStart = counterMemory.readWordVolatile(0, com.oracle.svm.enterprise.profiling.data.ProfilingDataCounterStore.PROFILING_LOCATION);
            SignedWord markerWord = signed(ProfilingSupport.CountersMemorySnippets.unallocatedMarker);
            // The marker check sends threads that see allocation in progress straight to waiting;
            // otherwise the CAS from null to the marker lets one thread allocate. A word already
            // holding an address also fails the CAS, and the wait loop then exits at once.
            if (profilingMemoryStart.notEqual(markerWord) && counterMemory.logicCompareAndSwapWord(0, nullPointer(), markerWord, dataStore.PROFILING_LOCATION)) {
                // The size is read from a C global at run time; calloc(1, size) returns
                // zero-filled memory, so every counter in the block starts at 0.
                long allocatedMemorySize = ((CLongPointer) dataStore.getProfilingCountersMemorySize().get()).read();
                PointerBase mem = NativeLibrary.calloc(unsigned(1), unsigned(allocatedMemorySize));
                if (mem.isNull()) {
                    CCharPointer allocationFailedErrorMessage = (CCharPointer) dataStore.getAllocationFailedErrorMessage().get();
                    NativeLibrary.exitWithMessage(3, allocationFailedErrorMessage);
                }
                // The volatile write publishes the block address, which ends the wait loop of
                // threads spinning on the marker.
                counterMemory.writeWordVolatile(0, mem);
            } else {
                // Another thread is already allocating memory.
                while (markerWord.equal(counterMemory.readWordVolatile(0, com.oracle.svm.enterprise.profiling.data.ProfilingDataCounterStore.PROFILING_LOCATION))) {
                    // Re-reads the word with a CPU spin-wait hint between reads until it no longer
                    // holds the marker.
                    PauseNode.pause();
                }
            }
        }

        public class CountersNodeLowering implements NodeLoweringProvider<MemoryKillNode> {

            @Override
            public void lower(MemoryKillNode node, LoweringTool tool) {
                // The allocation snippet replaces a kill node that must sit directly after the
                // graph's start node.
                assert node.predecessor().equals(node.graph().start());
                Arguments args = new Arguments(allocateCountersSnippetInfo, node.graph().getGuardsStage(), tool.getLoweringStage());
                SnippetTemplate template = template(tool, node, args);
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), node, DEFAULT_REPLACER, args);
            }
        }
    }

    /**
     * Both functions use NO_TRANSITION, so the thread stays in Java state during the call;
     * exitWithMessage comes from libchelper, which must be linked statically.
     */
    private static class NativeLibrary {
        @CLibrary(value = "libchelper", requireStatic = true)
        @CFunction(transition = CFunction.Transition.NO_TRANSITION)
        static native UnsignedWord exitWithMessage(int status, CCharPointer message);

        @CFunction(transition = CFunction.Transition.NO_TRANSITION)
        static native PointerBase calloc(UnsignedWord nmemb, UnsignedWord size);
    }
}
