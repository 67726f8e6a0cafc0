/*
 * Lowers HybridArrayCopyNode into a call to one of two foreign call targets that copy bytes
 * between two distinct byte arrays. The constructor builds the snippet template and registers the
 * lowering. registerForeignCalls is needed separately so that both targets are known to the
 * foreign calls provider. During lowering, ArraycopyLowering fills the snippet arguments from the
 * node. The constant hasSideEffect flag then selects the checking or non-checking target, so each
 * template instance keeps exactly one call. Both targets end in copyBytes, which turns indices
 * into offsets using each array's layout encoding.
 */
package com.oracle.svm.enterprise.core.hybrid;

import com.oracle.svm.core.JavaMemoryUtil;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateTemplates;
import com.oracle.svm.core.hub.DynamicHub;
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
import org.graalvm.word.WordFactory;

public final class HybridArraycopySnippets extends SubstrateTemplates implements Snippets {

    /**
     * Descriptor for doHybridByteArraycopy, found by method name. It is marked as having a side
     * effect and as touching byte-array memory, so byte-array accesses are not moved across the
     * call.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor byteCopyCall = SnippetRuntime.findForeignCall(
            HybridArraycopySnippets.class, "doHybridByteArraycopy", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, NamedLocationIdentity.getArrayLocation(JavaKind.Byte));
    /**
     * Descriptor for the non-checking target, declared without side effects. The snippet picks it
     * only when the node's hasSideEffect is false.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor byteCopyNonThrowingCall = SnippetRuntime.findForeignCall(
            HybridArraycopySnippets.class, "doHybridByteArraycopyNonThrowing", ForeignCallDescriptor.CallSideEffect.NO_SIDE_EFFECT, NamedLocationIdentity.getArrayLocation(JavaKind.Byte));

    // @formatter:off
    // Checkstyle: stop
    private static final SnippetRuntime.SubstrateForeignCallDescriptor[] foreignCallDescriptors = new SnippetRuntime.SubstrateForeignCallDescriptor[] {
            byteCopyCall,
            byteCopyNonThrowingCall,
    };

    // @formatter:on
    // Checkstyle: resume

    private final SnippetTemplate.SnippetInfo arraycopyTemplate;

    /**
     * Registers both copy targets with the provider; these are the only two calls the snippet can
     * emit.
     */
    public static void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        foreignCalls.register(foreignCallDescriptors);
    }

    /**
     * Builds the template once per instance and maps HybridArrayCopyNode to this lowering. Map.put
     * replaces any earlier provider for that class.
     */
    public HybridArraycopySnippets(OptionValues options, Providers providers,
                                Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        super(options, providers);
        this.arraycopyTemplate = snippet(providers, HybridArraycopySnippets.class, "hybridArraycopySnippet");

        lowerings.put(HybridArrayCopyNode.class, new ArraycopyLowering());
    }

    /**
     * elementKind and hasSideEffect are constant parameters, so each template is specialised. The
     * non-byte case is rejected when the template is built, and the branch folds down to a single
     * call.
     */
    @Snippet
    private static void hybridArraycopySnippet(Object src, int srcPos, Object dest, int destPos, int length,
                                            @Snippet.ConstantParameter JavaKind elementKind,
                                            @Snippet.ConstantParameter boolean hasSideEffect) {
        ReplacementsUtil.staticAssert(elementKind == JavaKind.Byte, "only byte[] is supported");
        if (hasSideEffect) {
            callHybridArraycopy(byteCopyCall, src, srcPos, dest, destPos, length);
        } else {
            callHybridArraycopy(byteCopyNonThrowingCall, src, srcPos, dest, destPos, length);
        }
    }

    /**
     * Copies bytes between two arrays, throwing on null arrays or out-of-bounds ranges.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    private static void doHybridByteArraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        // Nulls are checked before bounds, so a null array throws NullPointerException instead of
        // failing while its length is read.
        if (src == null || dest == null) {
            throw new NullPointerException();
        }
        // For example, srcPos 6 with length 5 on an 8-byte source fails, because 6 + 5 exceeds 8.
        ArrayUtil.boundsCheckInSnippet(src, srcPos, dest, destPos, length);
        copyBytes(src, srcPos, dest, destPos, length);

    }

    /**
     * Performs no checks of its own. The caller must guarantee non-null arrays and in-range
     * positions, because the assertions below are the only guards and they run only with
     * assertions enabled.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    private static void doHybridByteArraycopyNonThrowing(Object src, int srcPos, Object dest, int destPos, int length) {
        assert src != null && dest != null : "Expected fromArray and toArray to be non-null";
        assert length >= 0 : "Expected length to be positive";
        // The valid range is 0 to length(src) minus length. For a 10-byte source and length 4,
        // srcPos 6 is the largest allowed value.
        assert 0 <= srcPos && srcPos <= ArrayLengthNode.arrayLength(src) - length : "fromIndex is out of bounds";
        assert 0 <= destPos && destPos <= ArrayLengthNode.arrayLength(dest) - length : "toIndex is out of bounds";
        copyBytes(src, srcPos, dest, destPos, length);
    }

    /**
     * Each offset is computed from that array's own hub, then length elements are copied forward.
     * The asserts require distinct arrays with equal byte-sized elements, so overlap within one
     * array never arises.
     */
    private static void copyBytes(Object src, int srcPos, Object dest, int destPos, int length) {
        DynamicHub srcHub = KnownIntrinsics.readHub(src);
        // For example, with base offset B and index scale s, srcPos 3 gives an offset of B + 3s.
        UnsignedWord sourceOffset = LayoutEncoding.getArrayElementOffset(srcHub.getLayoutEncoding(), srcPos);

        DynamicHub destHub = KnownIntrinsics.readHub(dest);
        UnsignedWord destinationOffset = LayoutEncoding.getArrayElementOffset(destHub.getLayoutEncoding(), destPos);

        assert src != dest : "Expected fromArray and toArray to be different objects";
        assert LayoutEncoding.getArrayIndexScale(destHub.getLayoutEncoding()) == getArrayIndexScale(JavaKind.Byte) : "Expected a byte[]";
        assert (LayoutEncoding.getArrayIndexScale(destHub.getLayoutEncoding()) == LayoutEncoding.getArrayIndexScale(srcHub.getLayoutEncoding()))
                : "Expected fromArray and toArray to have the same array element size";

        // The int length is widened to a signed word for the copy routine.
        JavaMemoryUtil.copyPrimitiveArrayForward(src, sourceOffset, dest, destinationOffset, WordFactory.signed(length));
    }

    @Fold
    protected static int getArrayIndexScale(JavaKind elementKind) {
        return ConfigurationValues.getObjectLayout().getArrayIndexScale(elementKind);
    }

    /**
     * A node intrinsic with no Java body. Each call becomes a ForeignCallNode for the constant
     * descriptor, with the five operands in the order used by ForeignCallIntrinsicReplacement.
     */
    @Node.NodeIntrinsic(ForeignCallNode.class)
    private static native void callHybridArraycopy(@Node.ConstantNodeParameter ForeignCallDescriptor descriptor,
                                                                        Object src, int srcPos, Object dest, int destPos, int length);

    /**
     * Not static, because it uses the enclosing instance's arraycopyTemplate and template method.
     */
    final class ArraycopyLowering implements NodeLoweringProvider<HybridArrayCopyNode> {
        public void lowerArraycopy(HybridArrayCopyNode node, LoweringTool tool) {
            // Each argument name must match a snippet parameter name. The constant values for
            // elementKind and hasSideEffect decide which specialised template is used.
            SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(arraycopyTemplate, node.graph().getGuardsStage(), tool.getLoweringStage());
            args.add("src", node.getSource());
            args.add("srcPos", node.getSourcePosition());
            args.add("dest", node.getDestination());
            args.add("destPos", node.getDestinationPosition());
            args.add("length", node.getLength());
            args.add("elementKind", node.getElementKind());
            args.add("hasSideEffect", node.hasSideEffect());

            SnippetTemplate template = template(tool, node, args);

            // Replaces the node in its graph with the instantiated snippet body.
            template.instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
        }

        @Override
        public void lower(HybridArrayCopyNode n, LoweringTool tool) {
            lowerArraycopy(n, tool);
        }
    }
}
