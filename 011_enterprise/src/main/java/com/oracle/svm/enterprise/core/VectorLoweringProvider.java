/*
 * Lowers graph nodes for Substrate on top of a vector-capable lowering superclass. lower handles
 * indexed loads, indexed stores and ArrayAddressNode here and passes every other node to the
 * superclass. While string inlining is on, indexed access on a String uses the String hub's
 * hybrid-layout array base offset. The Substrate-specific interface methods delegate to the base
 * lowering that getBaseLowering returns. setConfiguration must run before allocations are lowered,
 * because it configures that base, registers the vector snippet cache and installs the TLAB
 * allocation lowering. The class also computes allocation sizes from layout encodings, builds a
 * hosted negative-size check, chooses the compressed-null constant and supplies default header
 * fields for virtual instances.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.graal.vector.replacements.VectorSnippets;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;
import com.oracle.svm.core.graal.nodes.ThrowBytecodeExceptionNode;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.word.SubstrateWordTypes;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.hub.LayoutEncoding;
import com.oracle.svm.core.meta.CompressedNullConstant;
import com.oracle.svm.core.meta.SharedType;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.graal.ArrayAddressNode;
import com.oracle.svm.enterprise.core.hybrid.HybridState;

import java.util.Arrays;
import java.util.Map;

import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.BeginNode;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.nodes.extended.BytecodeExceptionNode;
import jdk.graal.compiler.nodes.extended.GuardingNode;
import jdk.graal.compiler.nodes.java.AbstractNewArrayNode;
import jdk.graal.compiler.nodes.java.LoadIndexedNode;
import jdk.graal.compiler.nodes.java.NewArrayNode;
import jdk.graal.compiler.nodes.java.StoreIndexedNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.nodes.virtual.VirtualArrayNode;
import jdk.graal.compiler.nodes.virtual.VirtualInstanceNode;
import jdk.graal.compiler.nodes.virtual.VirtualObjectNode;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;
import jdk.graal.compiler.replacements.SnippetCounter;
import jdk.graal.compiler.vector.architecture.VectorArchitecture;
import jdk.graal.compiler.word.WordTypes;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.SerializableConstant;

public class VectorLoweringProvider extends com.oracle.graal.compiler.enterprise.h implements SubstrateLoweringProvider {
    /**
     * Built from the super provider's meta access and the configured word kind, and used to give
     * word-typed array elements the word kind.
     */
    private final WordTypes wordTypes;

    public VectorLoweringProvider(DefaultJavaLoweringProvider superProvider, VectorArchitecture vectorArchitecture) {
        super(superProvider, vectorArchitecture, true);
        wordTypes = new SubstrateWordTypes(superProvider.getMetaAccess(), ConfigurationValues.getWordKind());
    }

    @Override
    public void lower(Node n, LoweringTool tool) {
        if (n instanceof LoadIndexedNode) {
            lowerLoadIndexed((LoadIndexedNode) n, tool);
        } else if (n instanceof StoreIndexedNode) {
            lowerStoreIndexed((StoreIndexedNode) n, tool);
        } else if (n instanceof ArrayAddressNode) {
            lowerArrayAddress((ArrayAddressNode) n, tool);
        } else {
            // Only the three node types above receive special treatment here.
            super.lower(n, tool);
        }
    }

    private void lowerLoadIndexed(LoadIndexedNode loadIndexed, LoweringTool tool) {
        // The stamp's type is cast to SharedType. In the string-inlining case the indexed object
        // is a String itself, not a Java array.
        SharedType arrayType = (SharedType) loadIndexed.array().stamp(NodeView.DEFAULT).javaType(tool.getMetaAccess());
        // When string inlining is on, the chars of a String live inside the String object. The
        // access is therefore offset by the base offset from the String hub's hybrid layout rather
        // than by the default array base offset.
        if (isStringInlinedType(arrayType, tool)) {
            int arrayBaseOffset = getStringArrayBaseOffset(arrayType, tool);
            aA.lowerLoadIndexedNode(loadIndexed, tool, arrayBaseOffset);
        } else {
            aA.lowerLoadIndexedNode(loadIndexed, tool);
        }
    }

    private void lowerStoreIndexed(StoreIndexedNode storeIndexed, LoweringTool tool) {
        SharedType arrayType = (SharedType) storeIndexed.array().stamp(NodeView.DEFAULT).javaType(tool.getMetaAccess());
        if (isStringInlinedType(arrayType, tool)) {
            int arrayBaseOffset = getStringArrayBaseOffset(arrayType, tool);
            aA.lowerStoreIndexedNode(storeIndexed, tool, arrayBaseOffset);
        } else {
            aA.lowerStoreIndexedNode(storeIndexed, tool);
        }
    }

    /**
     * True only when string inlining is on and the type is exactly String.
     */
    private static boolean isStringInlinedType(SharedType arrayType, LoweringTool tool) {
        return HybridState.useStringInlining() && tool.getMetaAccess().lookupJavaType(String.class).equals(arrayType);
    }

    /**
     * Only valid for a string-inlined String, whose layout must be hybrid. The raw offset is
     * narrowed to int with a checked conversion.
     */
    private static int getStringArrayBaseOffset(SharedType arrayType, LoweringTool tool) {
        assert isStringInlinedType(arrayType, tool);
        int arrayLayout = arrayType.getHub().getLayoutEncoding();
        assert LayoutEncoding.isHybrid(arrayLayout);
        return NumUtil.safeToInt(LayoutEncoding.getArrayBaseOffset(arrayLayout).rawValue());
    }

    private void lowerArrayAddress(ArrayAddressNode arrayAddressNode, LoweringTool tool) {
        // Creates the address from the node's array, base offset, element kind and index.
        // replaceAndDelete then moves every user onto that address and removes the placeholder
        // node.
        ValueNode addr = aA.createArrayAddress(arrayAddressNode.graph(), arrayAddressNode.getArray(), arrayAddressNode.getArrayBaseOffset(tool.getMetaAccess()),
                        arrayAddressNode.getElementKind(), arrayAddressNode.getIndex());
        arrayAddressNode.replaceAndDelete(addr);
    }

    protected void a(NewArrayNode node, LoweringTool tool) {
        // The element type is mapped through wordTypes, so arrays of word types are lowered with
        // the word kind rather than Object.
        super.a(node, tool, wordTypes.asKind(node.elementType()));
    }

    protected long a(ResolvedJavaType type) {
        SharedType instanceType = (SharedType) type;
        // The instance size is read from the hub's layout encoding, so it matches the runtime
        // object layout.
        return LayoutEncoding.getPureInstanceAllocationSize(instanceType.getHub().getLayoutEncoding()).rawValue();
    }

    protected long a(ResolvedJavaType type, int array) {
        SharedType instanceType = (SharedType) type;
        // The type is the element type and array is the length. The size uses the layout encoding
        // of the hub for the array whose elements have this type.
        return LayoutEncoding.getArrayAllocationSize(instanceType.getHub().getArrayHub().getLayoutEncoding(), array).rawValue();
    }

    /*
     * Delegate methods to base lowering.
     */
    public SubstrateLoweringProvider getBaseLowering() {
        return (SubstrateLoweringProvider) aA;
    }

    @Override
    public void setConfiguration(RuntimeConfiguration runtimeConfig, OptionValues options, Providers p) {
        // Configures the base first, then registers the vector snippet cache, then replaces the
        // allocation lowering with TLAB snippets built from the same options and providers.
        getBaseLowering().setConfiguration(runtimeConfig, options, p);
        p.getReplacements().registerSnippetTemplateCache(new VectorSnippets.c(options, SnippetCounter.Group.NullFactory, p, ConfigurationValues.getTarget(), aB));
        aC = new TlabAllocationSnippets.AllocationSnippetLowering(options, p);
    }

    @Override
    public Map<Class<? extends Node>, NodeLoweringProvider<?>> getLowerings() {
        return getBaseLowering().getLowerings();
    }

    @Override
    public ValueNode implicitLoadConvertWithBooleanCoercionIfNecessary(StructuredGraph graph, JavaKind kind, ValueNode value) {
        return getBaseLowering().implicitLoadConvertWithBooleanCoercionIfNecessary(graph, kind, value);
    }

    @Override
    public Stamp loadStamp(Stamp stamp, JavaKind memoryKind) {
        return getBaseLowering().loadStamp(stamp, memoryKind);
    }

    /*
     * Methods overridden from base to add specializations for Substrate or delegate methods.
     */
    @Override
    protected GuardingNode a(AbstractNewArrayNode newArray, LogicNode sizeComparison, LoweringTool tool) {
        // Only while hosted is the check built here; at image run time the superclass version is
        // used.
        if (!SubstrateUtil.HOSTED) {
            return super.a(newArray, sizeComparison, tool);
        }

        StructuredGraph graph = newArray.graph();
        // The exception node carries the length as its argument and takes newArray's state before,
        // so the throw has a valid frame state.
        ThrowBytecodeExceptionNode negativeArraySizeException = graph
                        .add(new ThrowBytecodeExceptionNode(BytecodeExceptionNode.BytecodeExceptionKind.NEGATIVE_ARRAY_SIZE, Arrays.asList(newArray.length())));
        negativeArraySizeException.setStateBefore(newArray.stateBefore());

        BeginNode positiveArraySizeBranch = graph.add(new BeginNode());
        // A true comparison means a negative size and leads to the throw. A false comparison leads
        // through the new begin node to the allocation.
        IfNode sizeCheck = graph.add(new IfNode(sizeComparison, negativeArraySizeException, positiveArraySizeBranch, BranchProbabilityNode.DEOPT_PROFILE));

        AbstractBeginNode testSuccess = sizeCheck.falseSuccessor();
        // Splices the check in front of the allocation: the predecessor now reaches sizeCheck, and
        // the false branch continues into newArray. The returned false successor,
        // positiveArraySizeBranch, then serves as the guard that the size passed.
        newArray.replaceAtPredecessor(sizeCheck);
        positiveArraySizeBranch.setNext(newArray);
        return testSuccess;
    }

    @Override
    protected SerializableConstant a(JavaConstant constant) {
        // Compressed null is encoded as int 0 when compressed references are used and as long 0
        // otherwise. All other constants go to the superclass.
        if (CompressedNullConstant.COMPRESSED_NULL.equals(constant)) {
            return EnterpriseOptions.useCompressedReferences() ? JavaConstant.INT_0 : JavaConstant.LONG_0;
        }
        return super.a(constant);
    }

    protected void a(VirtualObjectNode object, d initializer) {
        // Virtual instances get the monitor field only when its offset is positive. They get the
        // identity-hash field only when the object layout puts it at a type-specific offset.
        // Virtual arrays add nothing, and any other virtual object kind is rejected.
        if (object instanceof VirtualInstanceNode) {
            DynamicHub hub = ((SharedType) object.type()).getHub();
            addDefaultFieldIfPresent(JavaKind.Object, hub.getMonitorOffset(), initializer, object.graph());

            if (ConfigurationValues.getObjectLayout().isIdentityHashFieldAtTypeSpecificOffset()) {
                addDefaultFieldAt(JavaKind.Int, hub.getIdentityHashOffset(), initializer, object.graph());
            }
        } else if (!(object instanceof VirtualArrayNode)) {
            throw VMError.shouldNotReachHereUnexpectedInput(object);
        }
    }

    private static void addDefaultFieldIfPresent(JavaKind kind, long offset, d initializer, StructuredGraph graph) {
        // An offset of 0 or below is skipped; for example, a hub whose monitor offset is 0 adds no
        // monitor field.
        if (offset > 0) {
            addDefaultFieldAt(kind, offset, initializer, graph);
        }
    }

    private static void addDefaultFieldAt(JavaKind kind, long offset, d initializer, StructuredGraph graph) {
        // The identity-hash path calls this method directly without a check, so this assertion is
        // the only guard that its offset is positive. The default constant of the kind goes to the
        // initializer at that offset.
        assert offset > 0;
        initializer.a(ConstantNode.defaultForKind(kind, graph), kind, offset);
    }
}
