/*
 * Lowers HybridArraycopyNode by instantiating a snippet that, based on the node's constant element
 * kind, calls one of two foreign-call stubs: one for byte[] and one for char[]. Constructing an
 * instance registers the lowering in the shared lowering map, and registerForeignCalls separately
 * registers both stub descriptors with the foreign-calls provider. Each stub derives raw element
 * addresses from the arrays' hub layout encodings and hands them to RawMemoryCopy inside
 * uninterruptible code. Its null, identity, bounds and element-size checks are assertions only, so
 * callers must guarantee them. getArrayIndexScale is also used by ArrayIndexScaleReplacement.
 */
package com.oracle.svm.enterprise.core.fold;

import com.oracle.graal.enterprise.memory.RawMemoryCopy;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateTemplates;
import com.oracle.svm.core.hub.LayoutEncoding;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;

import java.util.Map;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.debug.DebugHandlersFactory;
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
import jdk.graal.compiler.word.Word;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

/**
 * Lowers {@link HybridArraycopyNode} to foreign calls that copy raw memory between two byte[] or
 * two char[] arrays.
 */
public final class HybridArraycopySnippets extends SubstrateTemplates implements Snippets {

    /**
     * The byte stub is looked up by method name in this class, so renaming
     * doUncheckedHybridByteArraycopy requires changing this string. Its location identity is the
     * byte array location.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor byteArraycopyCall = SnippetRuntime.findForeignCall(HybridArraycopySnippets.class, "doUncheckedHybridByteArraycopy", true,
                    NamedLocationIdentity.getArrayLocation(JavaKind.Byte));
    /**
     * Same lookup for the char stub, tied to the char array location.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor charArraycopyCall = SnippetRuntime.findForeignCall(HybridArraycopySnippets.class, "doUncheckedHybridCharArraycopy", true,
                    NamedLocationIdentity.getArrayLocation(JavaKind.Char));

    /**
     * Both descriptors sit in one array so that registerForeignCalls registers them in a single
     * call.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor[] arraycopyCalls = {byteArraycopyCall, charArraycopyCall};

    public static void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        foreignCalls.register(arraycopyCalls);
    }

    /**
     * Constructing an instance has the side effect of putting a HybridArraycopyLowering into
     * lowerings for HybridArraycopyNode. By Map.put semantics, this replaces any lowering already
     * registered for that node class.
     */
    protected HybridArraycopySnippets(@SuppressWarnings("hiding") OptionValues options, Iterable<DebugHandlersFactory> factories, @SuppressWarnings("hiding") Providers providers,
                    SnippetReflectionProvider snippetReflection,
                    @SuppressWarnings("hiding") Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        super(options, factories, providers, snippetReflection);
        lowerings.put(HybridArraycopyNode.class, new HybridArraycopyLowering());
    }

    @Snippet
    private static void uncheckedHybridArraycopySnippet(Object fromArray, int fromIndex, Object toArray, int toIndex, int length, @Snippet.ConstantParameter JavaKind elementKind) {
        if (elementKind == JavaKind.Byte) {
            callHybridArraycopy(byteArraycopyCall, fromArray, fromIndex, toArray, toIndex, length);
        } else {
            ReplacementsUtil.staticAssert(elementKind == JavaKind.Char, "only byte[] and char[] are supported by the hybrid arraycopy");
            callHybridArraycopy(charArraycopyCall, fromArray, fromIndex, toArray, toIndex, length);
        }
    }

    /**
     * Calls to this method become a ForeignCallNode. The descriptor must be a constant node
     * parameter, and the five remaining values are passed through as the call's arguments.
     */
    @Node.NodeIntrinsic(ForeignCallNode.class)
    private static native void callHybridArraycopy(@Node.ConstantNodeParameter ForeignCallDescriptor descriptor, Object fromArray, int fromIndex, Object toArray, int toIndex, int length);

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void doUncheckedHybridByteArraycopy(Object fromArray, int fromIndex, Object toArray, int toIndex, int length) {
        // These preconditions are checked only with assertions enabled: distinct non-null arrays,
        // length at least 0, and both ranges within bounds. For example, fromIndex 3 with length 5
        // needs a fromArray length of at least 8, and length 0 is accepted.
        assert fromArray != toArray : "Expected fromArray and toArray to be different objects";
        assert fromArray != null && toArray != null : "Expected fromArray and toArray to be non-null";
        assert length >= 0 : "Expected length to be positive";
        assert 0 <= fromIndex && fromIndex <= ArrayLengthNode.arrayLength(fromArray) - length : "fromIndex is out of bounds";
        assert 0 <= toIndex && toIndex <= ArrayLengthNode.arrayLength(toArray) - length : "toIndex is out of bounds";

        // The hub's layout encoding is combined with fromIndex to get the byte offset of that
        // element from the array start.
        int fromLayoutEncoding = KnownIntrinsics.readHub(fromArray).getLayoutEncoding();
        UnsignedWord fromOffset = LayoutEncoding.getArrayElementOffset(fromLayoutEncoding, fromIndex);
        // The result is an untracked raw address. The method is uninterruptible so that the
        // addresses stay valid while the raw copy runs.
        Word fromPointer = Word.objectToUntrackedPointer(fromArray).add(fromOffset);

        int toLayoutEncoding = KnownIntrinsics.readHub(toArray).getLayoutEncoding();
        UnsignedWord toOffset = LayoutEncoding.getArrayElementOffset(toLayoutEncoding, toIndex);
        Word toPointer = Word.objectToUntrackedPointer(toArray).add(toOffset);

        // The destination is identified as byte[] only by its index scale, and the source must
        // have the same scale.
        assert LayoutEncoding.getArrayIndexScale(toLayoutEncoding) == getArrayIndexScale(JavaKind.Byte) : "Expected a byte[]";
        assert LayoutEncoding.getArrayIndexScale(toLayoutEncoding) == LayoutEncoding.getArrayIndexScale(fromLayoutEncoding) : "Expected fromArray and toArray to have the same array element size";

        // Copies length elements of kind Byte from the source address to the destination address.
        RawMemoryCopy.copyRawMemory(JavaKind.Byte, true, fromPointer, toPointer, WordFactory.signed(length));
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void doUncheckedHybridCharArraycopy(Object fromArray, int fromIndex, Object toArray, int toIndex, int length) {
        assert fromArray != toArray : "Expected fromArray and toArray to be different objects";
        assert fromArray != null && toArray != null : "Expected fromArray and toArray to be non-null";
        assert length >= 0 : "Expected length to be positive";
        assert 0 <= fromIndex && fromIndex <= ArrayLengthNode.arrayLength(fromArray) - length : "fromIndex is out of bounds";
        assert 0 <= toIndex && toIndex <= ArrayLengthNode.arrayLength(toArray) - length : "toIndex is out of bounds";

        int fromLayoutEncoding = KnownIntrinsics.readHub(fromArray).getLayoutEncoding();
        UnsignedWord fromOffset = LayoutEncoding.getArrayElementOffset(fromLayoutEncoding, fromIndex);
        Word fromPointer = Word.objectToUntrackedPointer(fromArray).add(fromOffset);

        int toLayoutEncoding = KnownIntrinsics.readHub(toArray).getLayoutEncoding();
        UnsignedWord toOffset = LayoutEncoding.getArrayElementOffset(toLayoutEncoding, toIndex);
        Word toPointer = Word.objectToUntrackedPointer(toArray).add(toOffset);

        // The destination must have the char index scale, and the source must match it.
        assert LayoutEncoding.getArrayIndexScale(toLayoutEncoding) == getArrayIndexScale(JavaKind.Char) : "Expected a char[]";
        assert LayoutEncoding.getArrayIndexScale(toLayoutEncoding) == LayoutEncoding.getArrayIndexScale(fromLayoutEncoding) : "Expected fromArray and toArray to have the same array element size";

        RawMemoryCopy.copyRawMemory(JavaKind.Char, true, fromPointer, toPointer, WordFactory.signed(length));
    }

    @Fold
    protected static int getArrayIndexScale(JavaKind elementKind) {
        return ConfigurationValues.getObjectLayout().getArrayIndexScale(elementKind);
    }

    /**
     * An inner class, so it can use the enclosing templates' snippet, template and providers.
     */
    final class HybridArraycopyLowering implements NodeLoweringProvider<HybridArraycopyNode> {
        /**
         * The snippet is resolved by method name once per lowering instance, so the string must
         * follow any rename of uncheckedHybridArraycopySnippet.
         */
        private final SnippetTemplate.SnippetInfo snippetInfo = snippet(HybridArraycopySnippets.class, "uncheckedHybridArraycopySnippet");

        public void lowerArraycopy(HybridArraycopyNode arraycopy, LoweringTool tool) {
            // The graph's guards stage and the tool's lowering stage are part of the arguments
            // used to pick the template.
            SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(snippetInfo, arraycopy.graph().getGuardsStage(), tool.getLoweringStage());
            // Each argument name must match a parameter name of uncheckedHybridArraycopySnippet.
            args.add("fromArray", arraycopy.getSource());
            args.add("fromIndex", arraycopy.getSourcePosition());
            args.add("toArray", arraycopy.getDestination());
            args.add("toIndex", arraycopy.getDestinationPosition());
            args.add("length", arraycopy.getLength());
            // addConst bakes the element kind into the template, so byte and char copies get
            // separately specialized templates.
            args.addConst("elementKind", arraycopy.getElementKind());
            // Instantiating the template replaces the arraycopy node with the snippet's graph.
            template(arraycopy, args).instantiate(providers.getMetaAccess(), arraycopy, SnippetTemplate.DEFAULT_REPLACER, args);
        }

        @Override
        public void lower(Node n, LoweringTool tool) {
            // The cast relies on this lowering being registered only under
            // HybridArraycopyNode.class.
            lowerArraycopy((HybridArraycopyNode) n, tool);
        }
    }
}
