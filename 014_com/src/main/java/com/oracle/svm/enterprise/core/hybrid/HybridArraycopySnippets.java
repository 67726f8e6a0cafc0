/*
 * Lowers SubstrateHybridArraycopyNode, a byte[] copy, into a foreign call to one of two runtime
 * routines. The constructor builds the snippet info and puts a lowering into the shared map. That
 * lowering fills the snippet's arguments from the node, and the node's side-effect flag, fixed at
 * compile time, picks either the checking routine or the assert-only routine. Both routines end in
 * copyBytes, which turns indices into byte offsets from each array's layout encoding and copies
 * forward. registerForeignCalls must register both descriptors so the foreign calls can be linked.
 */
package com.oracle.svm.enterprise.core.hybrid;

import com.oracle.svm.core.JavaMemoryUtil;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateTemplates;
import com.oracle.svm.core.hub.LayoutEncoding;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.core.util.ArrayUtil;

import java.util.Map;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.NamedLocationIdentity;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.java.ArrayLengthNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.ReplacementsUtil;
import jdk.graal.compiler.replacements.SnippetTemplate;
import jdk.graal.compiler.replacements.Snippets;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.word.UnsignedWord;
import org.graalvm.word.impl.Word;

public final class HybridArraycopySnippets extends SubstrateTemplates implements Snippets {

    /**
     * Descriptor for the routine that checks for null and bounds before copying. It is declared
     * with a side effect on byte array memory.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor HYBRID_BYTE_ARRAYCOPY = SnippetRuntime.findForeignCall(
                    HybridArraycopySnippets.class, "doHybridByteArraycopy",
                    ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, NamedLocationIdentity.getArrayLocation(JavaKind.Byte));
    /**
     * Descriptor for the routine that only asserts its preconditions. It is declared without a
     * side effect, and callers are expected to pass valid arrays and positions.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor HYBRID_BYTE_ARRAYCOPY_NON_THROWING = SnippetRuntime.findForeignCall(
                    HybridArraycopySnippets.class, "doHybridByteArraycopyNonThrowing",
                    ForeignCallDescriptor.CallSideEffect.NO_SIDE_EFFECT, NamedLocationIdentity.getArrayLocation(JavaKind.Byte));
    private static final SnippetRuntime.SubstrateForeignCallDescriptor[] FOREIGN_CALLS = new SnippetRuntime.SubstrateForeignCallDescriptor[]{
                    HYBRID_BYTE_ARRAYCOPY,
                    HYBRID_BYTE_ARRAYCOPY_NON_THROWING};

    /** Registers the throwing and the non-throwing byte[] copy foreign calls. */
    public static void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        foreignCalls.register(FOREIGN_CALLS);
    }

    /**
     * A non-static inner class, so it can read the enclosing instance's hybridArrayCopy snippet
     * info and inherited template method.
     */
    final class HybridArraycopyLowering implements NodeLoweringProvider<SubstrateHybridArraycopyNode> {
        @Override
        public void lower(SubstrateHybridArraycopyNode node, LoweringTool tool) {
            // Arguments are added by name and must match the snippet's parameter names.
            // elementKind and hasSideEffect are constant parameters, so each combination gets its
            // own specialised template.
            SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(hybridArrayCopy, node.graph(), tool.getLoweringStage());
            args.add("fromArray", node.getSource());
            args.add("fromIndex", node.getSourcePosition());
            args.add("toArray", node.getDestination());
            args.add("toIndex", node.getDestinationPosition());
            args.add("length", node.getLength());
            args.add("elementKind", node.getElementKind());
            args.add("hasSideEffect", node.hasSideEffect());
            // Instantiation replaces the node in its graph with the snippet body.
            template(tool, node, args).instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
        }
    }

    /**
     * Snippet info for hybridArraycopySnippet, created once in the constructor and used by every
     * lowering of this instance.
     */
    private final SnippetTemplate.SnippetInfo hybridArrayCopy;

    public HybridArraycopySnippets(OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        super(options, providers);
        this.hybridArrayCopy = snippet(providers, HybridArraycopySnippets.class, "hybridArraycopySnippet");
        // Map.put replaces any lowering already registered for SubstrateHybridArraycopyNode.
        lowerings.put(SubstrateHybridArraycopyNode.class, new HybridArraycopyLowering());
    }

    /**
     * Because hasSideEffect is a constant parameter, each instantiated template keeps only one of
     * the two branches.
     */
    @Snippet
    private static void hybridArraycopySnippet(Object fromArray, int fromIndex, Object toArray, int toIndex, int length,
                    @Snippet.ConstantParameter JavaKind elementKind,
                    @Snippet.ConstantParameter boolean hasSideEffect) {
        // Compile-time check: a template for any element kind other than byte fails to build,
        // instead of copying with the wrong element size.
        ReplacementsUtil.staticAssert(elementKind == JavaKind.Byte, "only byte[] is supported");
        if (hasSideEffect) {
            callHybridArraycopy(HYBRID_BYTE_ARRAYCOPY, fromArray, fromIndex, toArray, toIndex, length);
        } else {
            callHybridArraycopy(HYBRID_BYTE_ARRAYCOPY_NON_THROWING, fromArray, fromIndex, toArray, toIndex, length);
        }
    }

    /**
     * Runtime target when the node has a side effect. It throws NullPointerException for a null
     * array and runs ArrayUtil.boundsCheckInSnippet on positions and length before any byte is
     * moved.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    private static void doHybridByteArraycopy(Object fromArray, int fromIndex, Object toArray, int toIndex, int length) {
        if (fromArray == null || toArray == null) {
            throw new NullPointerException();
        }
        ArrayUtil.boundsCheckInSnippet(fromArray, fromIndex, toArray, toIndex, length);
        copyBytes(fromArray, fromIndex, toArray, toIndex, length);
    }

    /**
     * Runtime target for the side-effect-free case. It checks nothing at run time beyond
     * assertions before copying.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    private static void doHybridByteArraycopyNonThrowing(Object fromArray, int fromIndex, Object toArray, int toIndex, int length) {
        assert fromArray != null && toArray != null : "Expected fromArray and toArray to be non-null";
        // A zero length passes this assert, and the copy then moves nothing.
        assert length >= 0 : "Expected length to be positive";
        // Written as index <= arrayLength - length rather than index + length <= arrayLength, so
        // the sum cannot overflow int. Example: with array length 10 and length 4, fromIndex may
        // range from 0 to 6.
        assert 0 <= fromIndex && fromIndex <= ArrayLengthNode.arrayLength(fromArray) - length : "fromIndex is out of bounds";
        assert 0 <= toIndex && toIndex <= ArrayLengthNode.arrayLength(toArray) - length : "toIndex is out of bounds";
        copyBytes(fromArray, fromIndex, toArray, toIndex, length);
    }

    /**
     * Shared by both routines. It reads each array's hub for its layout encoding, converts the
     * element index into a byte offset from the object start, and copies forward.
     */
    private static void copyBytes(Object fromArray, int fromIndex, Object toArray, int toIndex, int length) {
        int fromLayoutEncoding = KnownIntrinsics.readHub(fromArray).getLayoutEncoding();
        // For a byte[] the element size is 1, so index 5 lies 5 bytes past element 0.
        UnsignedWord fromOffset = LayoutEncoding.getArrayElementOffset(fromLayoutEncoding, fromIndex);
        int toLayoutEncoding = KnownIntrinsics.readHub(toArray).getLayoutEncoding();
        UnsignedWord toOffset = LayoutEncoding.getArrayElementOffset(toLayoutEncoding, toIndex);
        // A forward copy needs distinct arrays. Within one array, an overlapping target range that
        // starts later would overwrite source bytes before they are read.
        assert fromArray != toArray : "Expected fromArray and toArray to be different objects";
        assert LayoutEncoding.getArrayIndexScale(toLayoutEncoding) == getArrayIndexScale(JavaKind.Byte) : "Expected a byte[]";
        assert LayoutEncoding.getArrayIndexScale(toLayoutEncoding) == LayoutEncoding.getArrayIndexScale(fromLayoutEncoding) : "Expected fromArray and toArray to have the same array element size";
        // length is passed as the byte count, which equals the element count only because both
        // arrays are byte[], as the asserts require. Word.signed keeps the int's sign, so length
        // must already be non-negative or it would become a huge unsigned count.
        JavaMemoryUtil.copyPrimitiveArrayForward(fromArray, fromOffset, toArray, toOffset, (UnsignedWord) Word.signed(length));
    }

    /**
     * Folded at build time to the layout's element size for the kind, so the assert above compares
     * against a constant.
     */
    @Fold
    protected static int getArrayIndexScale(JavaKind kind) {
        return ObjectLayout.singleton().getArrayIndexScale(kind);
    }

    /**
     * Node intrinsic with no Java body: each call becomes a ForeignCallNode for the constant
     * descriptor with the five copy arguments, so it works only where the graph builder expands
     * it.
     */
    @Node.NodeIntrinsic(ForeignCallNode.class)
    private static native void callHybridArraycopy(@Node.ConstantNodeParameter ForeignCallDescriptor descriptor, Object fromArray, int fromIndex, Object toArray, int toIndex, int length);
}
