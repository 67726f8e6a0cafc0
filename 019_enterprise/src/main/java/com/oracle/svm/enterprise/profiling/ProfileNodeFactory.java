/*
 * Builds the graph nodes and runtime routines for profiling instrumentation, and converts code
 * positions between frame chains and strings. At build time the create methods insert into a graph
 * either a load of the counters address or a foreign call. Those calls reach
 * profileVirtualCallReceiver and profileMonitorEnter, which update the single counters array held
 * in ProfilingInstrumentationProfile's global data. Source positions become "id:bci" strings or
 * CodePositionKey lists, filtered by the metadata builder's include check. decodeCodePositions
 * maps stored strings back to keys through an ElementLookup.
 */
package com.oracle.svm.enterprise.profiling;

import static com.oracle.svm.core.snippets.SnippetRuntime.findForeignCall;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.graal.code.CGlobalDataInfo;
import com.oracle.svm.core.graal.nodes.CGlobalDataLoadAddressNode;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.enterprise.core.annotate.ProfilingCallTarget;
import com.oracle.svm.enterprise.profiling.adapters.ElementLookup;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePositionKey;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingInstrumentationProfile;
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

/*
 * Code positions are encoded as "id:bci" frames, joined by the '<' character.
 */
public final class ProfileNodeFactory {
    public static final SubstrateForeignCallDescriptor PROFILE_VIRTUAL_CALL_RECEIVER;
    public static final SubstrateForeignCallDescriptor PROFILE_MONITOR_ENTER;
    /**
     * Holds exactly the two descriptors declared above.
     */
    public static final SubstrateForeignCallDescriptor[] PROFILE_DESCRIPTORS;
    /**
     * This is the counter budget of one virtual call profile; a quarter of it (8) is the number of
     * receiver type slots, followed by the same number of count slots.
     */
    public static final int PROFILE_SLOT_COUNT = 32;
    public static final String FRAME_SEPARATOR = "<";
    public static final String POSITION_SEPARATOR = ":";

    static {
        // findForeignCall finds each target by its name in this class, so these strings must match
        // the method names profileVirtualCallReceiver and profileMonitorEnter.
        PROFILE_VIRTUAL_CALL_RECEIVER = findForeignCall(ProfileNodeFactory.class, "profileVirtualCallReceiver", false);
        PROFILE_MONITOR_ENTER = findForeignCall(ProfileNodeFactory.class, "profileMonitorEnter", false);
        PROFILE_DESCRIPTORS = new SubstrateForeignCallDescriptor[] {
                PROFILE_VIRTUAL_CALL_RECEIVER, PROFILE_MONITOR_ENTER
        };
    }

    /**
     * Registers the counters global data as accessed, so that it is laid out in the image, and
     * returns a node that produces its address; the assertion expects registration always to
     * return info.
     */
    public static FloatingNode createCountersAddressNode() {
        CGlobalData data = ProfilingInstrumentationProfile.instance().data().counters();
        CGlobalDataInfo info = CGlobalDataFeature.singleton().registerAsAccessedOrGet(data);
        assert info != null : "The info should be set for the profiles.";
        return new CGlobalDataLoadAddressNode(info);
    }

    public static ForeignCallNode createVirtualCallReceiverNode(StructuredGraph graph, ValueNode receiver, int profileSlot) {
        // The slot index is passed as an int constant and becomes the bci argument of
        // profileVirtualCallReceiver, which is the index of the profile's first counter;
        // graph.unique reuses an equal constant already in the graph.
        ConstantNode bciNode = (ConstantNode) graph.unique(ConstantNode.forInt(profileSlot));
        ValueNode[] arguments = new ValueNode[]{receiver, bciNode};
        return graph.add(new ForeignCallNode(ProfileNodeFactory.PROFILE_VIRTUAL_CALL_RECEIVER, arguments));
    }

    public static ForeignCallNode createMonitorEnterNode(StructuredGraph graph, ValueNode receiver) {
        ValueNode[] arguments = new ValueNode[]{receiver};
        return graph.add(new ForeignCallNode(ProfileNodeFactory.PROFILE_MONITOR_ENTER, arguments));
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static Optional<String> encodePositions(NodeSourcePosition nodePosition) {
        // The first pass counts the frames from the innermost position up the caller chain, to
        // size the array.
        int length = 0;
        for (NodeSourcePosition position = nodePosition; position != null; position = position.getCaller()) {
            length++;
        }
        String[] framePositions = new String[length];
        // Fill positions from the innermost frame outwards.
        NodeSourcePosition position = nodePosition;
        int frameCount = 0;
        var builder = ProfilingInstrumentationProfile.metadataBuilder();
        for (; frameCount < framePositions.length; frameCount++, position = position.getCaller()) {
            // Encode the frame into a string.
            ResolvedJavaMethod method = position.getMethod();
            int methodId = methodId(method);
            // The loop stops at the first frame whose declaring class is not included and keeps
            // only the frames inside it. For example, A at id 5, bci 3, inlined into an included B
            // at id 7, bci 12, gives "5:3<7:12"; if B were excluded, the result is only "5:3".
            if (!builder.isIncluded(method.getDeclaringClass().toJavaName())) {
                break;
            }
            framePositions[frameCount] = encodePosition(methodId, position.getBCI());
        }
        // If the innermost frame is not included, no encoding is produced at all.
        if (frameCount == 0) {
            return Optional.empty();
        }
        return Optional.of(joinPositions(Arrays.copyOfRange(framePositions, 0, frameCount)));
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static List<CodePositionKey<?>> collectCodePositions(NodeSourcePosition nodePosition, BiFunction<Integer, Integer, CodePositionKey<?>> codePositionSupplier) {
        NodeSourcePosition position = nodePosition;
        List<CodePositionKey<?>> output = new ArrayList<>();
        var builder = ProfilingInstrumentationProfile.metadataBuilder();
        while (position != null) {
            ResolvedJavaMethod method = position.getMethod();
            // A frame of a type that is not included discards all collected positions.
            if (!builder.isIncluded(method.getDeclaringClass().toJavaName())) {
                output.clear();
                break;
            }
            int methodId = methodId(method);
            int frameBci = position.getBCI();
            position = position.getCaller();
            // Inner frames get their keys from the metadata builder; only the outermost frame,
            // whose caller is null, uses the supplied function.
            output.add(position == null ? codePositionSupplier.apply(methodId, frameBci) : builder.codePosition(methodId, frameBci));
        }
        return output;
    }

    @SuppressWarnings("unchecked")
    public static <T, M> List<CodePositionKey<?>> decodeCodePositions(String encodedRecord, BiFunction<M, Integer, CodePositionKey<?>> codePositionSupplier, ElementLookup<T, M> inputParser) {
        List<CodePositionKey<?>> frames = new ArrayList<>();
        String[] framesEncodedInStrings = splitPositions(encodedRecord);
        for (String frameEncodedInString : framesEncodedInStrings) {
            Pair<Integer, Integer> position = decodePosition(frameEncodedInString);
            // Ids are looked up through the parser, and the assertion allows a missing element
            // only for id 0.
            Object element = inputParser.lookup(position.getLeft());
            assert element != null || position.getLeft() == 0;
            // The element is cast, unchecked, to the supplier's parameter type M.
            frames.add(codePositionSupplier.apply((M) element, position.getRight()));
        }
        return frames;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static String joinPositions(String[] framePositions) {
        return String.join(FRAME_SEPARATOR, framePositions);
    }

    public static <T> String encodePosition(T declaringClassOrMethod, int bci) {
        // String.valueOf turns a null argument into "null", which decodePosition cannot parse
        // back.
        return String.valueOf(declaringClassOrMethod).concat(POSITION_SEPARATOR).concat(String.valueOf(bci));
    }

    public static Pair<Integer, Integer> decodePosition(String frameEncodedInString) {
        // The input must be exactly "int:int"; a non-numeric part throws NumberFormatException and
        // a missing bci throws ArrayIndexOutOfBoundsException.
        String[] typeOrMethodAndBCI = frameEncodedInString.split(POSITION_SEPARATOR);
        return Pair.create(Integer.parseInt(typeOrMethodAndBCI[0]), Integer.parseInt(typeOrMethodAndBCI[1]));
    }

    public static String[] splitPositions(String encodedRecord) {
        // split takes a regular expression, and '<' has no special meaning in one; an empty record
        // gives one empty frame, which then fails in decodePosition.
        return encodedRecord.split(FRAME_SEPARATOR);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static int typeId(ResolvedJavaType type) {
        // Any type that is not an AnalysisType is cast to HostedType, so any other implementation
        // throws ClassCastException.
        return (type instanceof AnalysisType) ? ((AnalysisType) type).getId() : ((HostedType) type).getTypeID();
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static int methodId(ResolvedJavaMethod method) {
        // A HostedMethod is unwrapped to its AnalysisMethod, so both compilation stages produce
        // the same id for a method.
        AnalysisMethod aMethod = (AnalysisMethod) ((method instanceof AnalysisMethod) ? method : ((HostedMethod) method).getWrapped());
        return aMethod.getId();
    }

    /**
     * Records the type of {@code receiver} in the profile that starts at counter {@code bci}.
     *
     * @param receiver the receiver object
     * @param bci      the first counter of the profile
     */
    @ProfilingCallTarget
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @Uninterruptible(reason = "This method must not have a stack-overflow check as it is used before the" +
            " thread register is assigned")
    static void profileVirtualCallReceiver(Object receiver, int bci) {
        // One profile is laid out as follows, with PROFILE_SLOT_COUNT / 4 = 8: counters bci to
        // bci+7 hold type ids, and bci+8 to bci+15 hold their counts. For bci 40, a type in slot 2
        // is stored at 42 and counted at 40+8+2 = 50. A stored value of 0 marks a free slot.
        int slot = 0;
        int type = DynamicHub.fromClass(receiver.getClass()).getTypeID();
        CLongPointer counters = (CLongPointer) ProfilingInstrumentationProfile.instance().data().counters().get();
        // Find the slot of this type or a free slot.
        while (slot < PROFILE_SLOT_COUNT / 4 && counters.read(bci + slot) != type &&
                counters.read(bci + slot) != 0) {
            slot++;
        }

        // No more profiling info can be written if there is no free slot.
        // The type is just not profiled in this case.
        if (slot == PROFILE_SLOT_COUNT / 4) {
            return;
        }

        // Write the id of type to the free slot only once.
        if (counters.read(bci + slot) == 0) {
            counters.write(bci + slot, type);
        }
        // Increment type count.
        long count = counters.read(bci + PROFILE_SLOT_COUNT / 4 + slot);
        counters.write(bci + PROFILE_SLOT_COUNT / 4 + slot, count + 1);
    }

    /**
     * Counts a monitor enter on an object of the type of {@code receiver}.
     *
     * @param receiver the receiver object
     */
    @ProfilingCallTarget
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @Uninterruptible(reason = "This method must not have a stack-overflow check as it is used before the" +
            " thread register is assigned")
    static void profileMonitorEnter(Object receiver) {
        ProfilingInstrumentationProfile serializedProfiles = ProfilingInstrumentationProfile.instance();
        int type = DynamicHub.fromClass(receiver.getClass()).getTypeID();
        CLongPointer counters = (CLongPointer) serializedProfiles.data().counters().get();
        // Counters are indexed directly by type id from the start of the counters array, one
        // counter per type, with no profile offset.
        long count = counters.read(type);
        counters.write(type, count + 1);
    }
}
