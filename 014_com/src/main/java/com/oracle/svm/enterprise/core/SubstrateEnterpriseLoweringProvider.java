/*
 * Adds Substrate-specific rules on top of the enterprise lowering and hands most work to the
 * wrapped basic provider. When string inlining is on, array loads and stores whose array stamp is
 * String use the hybrid array base offset taken from the String hub's layout encoding, and hybrid
 * index address nodes are replaced by plain array addresses. Allocation sizes for instances and
 * arrays come from hub layout encodings, and virtual instances get their monitor and identity-hash
 * slots written with defaults. setConfiguration configures the wrapped provider first, then
 * installs the vector, bulk allocation and, under Ristretto, StringBuilder snippet templates.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.graal.compiler.enterprise.EnterpriseLoweringProvider;
import com.oracle.graal.enterprise.phases.strings.StringBuilderSnippets;
import com.oracle.graal.vector.replacements.VectorSnippets;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateTarget;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;
import com.oracle.svm.core.graal.nodes.ThrowBytecodeExceptionNode;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.word.SubstrateWordTypes;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.hub.LayoutEncoding;
import com.oracle.svm.core.meta.CompressedNullConstant;
import com.oracle.svm.core.meta.SharedType;
import com.oracle.svm.enterprise.core.graal.SubstrateHybridIndexAddressNode;
import com.oracle.svm.enterprise.core.hybrid.StringInliningSupport;
import com.oracle.svm.shared.util.SubstrateUtil;
import com.oracle.svm.shared.util.VMError;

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
import jdk.graal.compiler.nodes.memory.address.AddressNode;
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

import org.graalvm.word.UnsignedWord;

public class SubstrateEnterpriseLoweringProvider extends EnterpriseLoweringProvider implements SubstrateLoweringProvider {

    /**
     * Built over Substrate's word kind; vector array lowering uses it to map word element types to
     * that kind.
     */
    private final WordTypes wordTypes;

    public SubstrateEnterpriseLoweringProvider(DefaultJavaLoweringProvider basicLoweringProvider, VectorArchitecture vectorArchitecture) {
        super(basicLoweringProvider, vectorArchitecture, true);
        this.wordTypes = new SubstrateWordTypes(basicLoweringProvider.getMetaAccess(), SubstrateTarget.getWordKind());
    }

    @Override
    public void lower(Node node, LoweringTool tool) {
        // Only these three node classes are handled here; every other node goes to the enterprise
        // superclass.
        if (node instanceof LoadIndexedNode) {
            lowerLoadIndexedNode((LoadIndexedNode) node, tool);
        } else if (node instanceof StoreIndexedNode) {
            lowerStoreIndexedNode((StoreIndexedNode) node, tool);
        } else if (node instanceof SubstrateHybridIndexAddressNode) {
            lowerHybridIndexAddressNode((SubstrateHybridIndexAddressNode) node, tool);
        } else {
            super.lower(node, tool);
        }
    }

    private void lowerLoadIndexedNode(LoadIndexedNode loadIndexed, LoweringTool tool) {
        // The array's static type is taken from its stamp; the cast relies on Substrate meta
        // access returning SharedType instances.
        SharedType arrayType = (SharedType) loadIndexed.array().stamp(NodeView.DEFAULT).javaType(tool.getMetaAccess());
        // For a String array stamp under string inlining, element addressing starts at the hybrid
        // base offset rather than the default array base offset.
        if (isHybridArrayType(arrayType, tool)) {
            basicLoweringProvider.lowerLoadIndexedNode(loadIndexed, tool, getHybridArrayBaseOffset(arrayType, tool));
        } else {
            basicLoweringProvider.lowerLoadIndexedNode(loadIndexed, tool);
        }
    }

    private void lowerStoreIndexedNode(StoreIndexedNode storeIndexed, LoweringTool tool) {
        SharedType arrayType = (SharedType) storeIndexed.array().stamp(NodeView.DEFAULT).javaType(tool.getMetaAccess());
        if (isHybridArrayType(arrayType, tool)) {
            basicLoweringProvider.lowerStoreIndexedNode(storeIndexed, tool, getHybridArrayBaseOffset(arrayType, tool));
        } else {
            basicLoweringProvider.lowerStoreIndexedNode(storeIndexed, tool);
        }
    }

    /**
     * True only when string inlining is enabled and the type equals the String type exactly.
     */
    private static boolean isHybridArrayType(SharedType arrayType, LoweringTool tool) {
        return StringInliningSupport.useStringInlining() && tool.getMetaAccess().lookupJavaType(String.class).equals(arrayType);
    }

    /**
     * Reads the array base offset from the hub's layout encoding, which the assertion requires to
     * be hybrid; safeToInt guards the narrowing of the raw offset to int.
     */
    private static int getHybridArrayBaseOffset(SharedType hybridArrayType, LoweringTool tool) {
        assert isHybridArrayType(hybridArrayType, tool);
        int encoding = hybridArrayType.getHub().getLayoutEncoding();
        assert LayoutEncoding.isHybrid(encoding);
        return NumUtil.safeToInt(LayoutEncoding.getArrayBaseOffset(encoding).rawValue());
    }

    private void lowerHybridIndexAddressNode(SubstrateHybridIndexAddressNode indexAddress, LoweringTool tool) {
        // Builds an ordinary array address from the node's array, base offset, element kind and
        // index; replaceAndDelete then redirects every usage to it and removes the hybrid node.
        AddressNode lowered = basicLoweringProvider.createArrayAddress(indexAddress.graph(),
                        indexAddress.getArray(),
                        indexAddress.getArrayBaseOffset(tool.getMetaAccess()),
                        indexAddress.getElementKind(),
                        indexAddress.getIndex());
        indexAddress.replaceAndDelete(lowered);
    }

    protected void lowerNewArrayToVector(NewArrayNode newArray, LoweringTool tool) {
        /*
         * The element kind is mapped through the word types so that arrays of words get the
         * word kind.
         */
        super.lowerNewArrayToVector(newArray, tool, wordTypes.asKind(newArray.elementType()));
    }

    /**
     * The size is read from the hub's layout encoding rather than computed from fields; the
     * unsigned raw value is returned as a long.
     */
    protected long instanceSize(ResolvedJavaType t) {
        SharedType type = (SharedType) t;
        UnsignedWord size = LayoutEncoding.getPureInstanceAllocationSize(type.getHub().getLayoutEncoding());
        return size.rawValue();
    }

    /**
     * Uses the array hub of the component type, so for component int the encoding of int[] is
     * combined with the given length.
     */
    protected long arraySize(ResolvedJavaType ct, int length) {
        SharedType componentType = (SharedType) ct;
        UnsignedWord size = LayoutEncoding.getArrayAllocationSize(componentType.getHub().getArrayHub().getLayoutEncoding(), length);
        return size.rawValue();
    }

    /**
     * The basic provider is expected to be a SubstrateLoweringProvider; the cast throws
     * ClassCastException otherwise.
     */
    public SubstrateLoweringProvider getWrapped() {
        return (SubstrateLoweringProvider) basicLoweringProvider;
    }

    @Override
    public void setConfiguration(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers) {
        // The wrapped provider is configured first. Vector templates are registered as a cache,
        // and bulk allocation templates are only kept in the field. StringBuilder templates are
        // created, stored and registered only under Ristretto.
        getWrapped().setConfiguration(runtimeConfig, options, providers);
        providers.getReplacements().registerSnippetTemplateCache(
                        new VectorSnippets.Templates(options, SnippetCounter.Group.NullFactory, providers, SubstrateTarget.singleton(), vectorArchitecture));
        this.bulkAllocationSnippets = new SubstrateBulkAllocationSnippets.Templates(options, providers);
        if (SubstrateOptions.useRistretto()) {
            this.stringBuilderSnippets = new StringBuilderSnippets.Templates(options, providers, SubstrateTarget.getWordSize());
            providers.getReplacements().registerSnippetTemplateCache(this.stringBuilderSnippets);
        }
    }

    @Override
    public Map<Class<? extends Node>, NodeLoweringProvider<?>> getLowerings() {
        // Lowerings and load stamps are answered entirely by the wrapped Substrate provider.
        return getWrapped().getLowerings();
    }

    @Override
    public Stamp loadStamp(Stamp stamp, JavaKind kind) {
        return getWrapped().loadStamp(stamp, kind);
    }

    /*
     * When hosted, a negative array length throws through a ThrowBytecodeExceptionNode on the
     * true branch of an explicit IfNode.
     */
    @Override
    protected GuardingNode createNegativeArrayLengthGuard(AbstractNewArrayNode newArray, LogicNode condition, LoweringTool tool) {
        // Outside the hosted build, the enterprise default guard is used unchanged.
        if (!SubstrateUtil.HOSTED) {
            return super.createNegativeArrayLengthGuard(newArray, condition, tool);
        }
        StructuredGraph graph = newArray.graph();
        // The exception node gets the requested length as its argument and the allocation's state
        // before, so the throw resumes from the frame state of the allocation.
        ThrowBytecodeExceptionNode throwBytecodeExceptionNode = graph.add(new ThrowBytecodeExceptionNode(BytecodeExceptionNode.BytecodeExceptionKind.NEGATIVE_ARRAY_SIZE, Arrays.asList(new ValueNode[]{newArray.length()})));
        throwBytecodeExceptionNode.setStateBefore(newArray.stateBefore());

        BeginNode success = graph.add(new BeginNode());
        // A true condition leads to the throw; a false one goes to the success begin.
        // DEOPT_PROFILE weights the throwing branch as rare.
        IfNode ifNode = graph.add(new IfNode(condition, throwBytecodeExceptionNode, success, BranchProbabilityNode.DEOPT_PROFILE));
        // The false successor is the success begin and is returned as the guard, so nodes
        // depending on a non-negative length anchor on the non-throwing path.
        AbstractBeginNode noDeoptSuccessor = ifNode.falseSuccessor();
        // The If takes the allocation's place at its predecessor, and only after that is the
        // allocation attached behind the success begin.
        newArray.replaceAtPredecessor(ifNode);
        success.setNext(newArray);
        return noDeoptSuccessor;
    }

    @Override
    protected SerializableConstant asSerializable(JavaConstant c) {
        // A compressed null becomes a zero of reference width: a 4-byte int zero with compressed
        // references, otherwise an 8-byte long zero.
        if (CompressedNullConstant.COMPRESSED_NULL.equals(c)) {
            return SubstrateEnterpriseOptions.useCompressedReferences() ? JavaConstant.INT_0 : JavaConstant.LONG_0;
        }

        return super.asSerializable(c);
    }

    /**
     * Instances get their monitor slot only when the hub has one, and an int identity-hash slot
     * only when the layout puts that field at a type-specific offset. Arrays get no writes here,
     * and any other kind of virtual object raises a VMError.
     */
    protected void initializeSyntheticFields(VirtualObjectNode virtualObject, WriteCollector collector) {
        if (virtualObject instanceof VirtualInstanceNode) {
            DynamicHub hub = ((SharedType) virtualObject.type()).getHub();
            maybeInitializeSlot(JavaKind.Object, hub.getMonitorOffset(), collector, virtualObject.graph());
            if (ObjectLayout.singleton().isIdentityHashFieldAtTypeSpecificOffset()) {
                initializeSlot(JavaKind.Int, hub.getIdentityHashOffset(), collector, virtualObject.graph());
            }
        } else if (!(virtualObject instanceof VirtualArrayNode)) {
            throw VMError.shouldNotReachHereUnexpectedInput(virtualObject);
        }
    }

    private static void maybeInitializeSlot(JavaKind kind, long offset, WriteCollector collector, StructuredGraph graph) {
        // A non-positive offset means no slot is written, which keeps the assertion in
        // initializeSlot from firing.
        if (offset > 0) {
            initializeSlot(kind, offset, collector, graph);
        }
    }

    private static void initializeSlot(JavaKind kind, long offset, WriteCollector collector, StructuredGraph graph) {
        assert offset > 0;
        // The write stores the kind's default constant, null for Object and 0 for Int, at the
        // given offset.
        collector.addInitializingWrite(ConstantNode.defaultForKind(kind, graph), kind, offset);
    }
}
