/*
 * Lowers compiler graph nodes into low-level form. Index loads and stores, index-address nodes and
 * new-array nodes are handled here, and every other node goes to the inherited lowering, which
 * works with a wrapped provider. While string inlining is on, indexed accesses whose array operand
 * is typed as String use a base offset read from String's layout encoding. Configuration, the
 * lowering table, load conversion and load stamps are forwarded to the wrapped provider, which
 * must be a SubstrateLoweringProvider. When hosted, negative array lengths branch to an explicit
 * exception throw, and compressed null constants serialize as a 32-bit or 64-bit zero.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.graal.compiler.enterprise.DelegatingLoweringProvider;
import com.oracle.graal.vector.replacements.VectorSnippets;
import com.oracle.svm.core.FrameAccess;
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
import com.oracle.svm.enterprise.core.graal.SubstrateIndexAddressNode;
import com.oracle.svm.enterprise.core.hybrid.HybridState;

import java.util.Arrays;
import java.util.Map;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.SerializableConstant;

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
import jdk.graal.compiler.word.WordTypes;

/**
 * Wraps a DefaultJavaLoweringProvider as the delegate and adds the Substrate-specific allocation
 * sizes, String handling and null-constant encoding on top of the inherited lowering.
 */
public class EnterpriseLoweringProvider extends DelegatingLoweringProvider implements SubstrateLoweringProvider {
    /**
     * Word-type view used only by lowerNewArray to turn word-typed element types into the machine
     * word kind.
     */
    private final WordTypes wordTypes;

    public EnterpriseLoweringProvider(DefaultJavaLoweringProvider loweringProvider, com.oracle.graal.vector.architecture.VectorArchitecture arch) {
        super(loweringProvider, arch, true);
        // The word kind comes from FrameAccess, so word-typed values take the target's pointer
        // width.
        this.wordTypes = new SubstrateWordTypes(loweringProvider.getMetaAccess(), FrameAccess.getWordKind());
    }

    @Override
    public void lower(Node n, LoweringTool tool) {
        // Only these three node classes are intercepted; anything else, including NewArrayNode,
        // goes through super.lower, which may call back into the protected overrides below.
        if (n instanceof LoadIndexedNode) {
            lowerLoadIndexed((LoadIndexedNode) n, tool);
        } else if (n instanceof StoreIndexedNode) {
            lowerStoreIndexed((StoreIndexedNode) n, tool);
        } else if (n instanceof SubstrateIndexAddressNode) {
            lowerArrayAddress((SubstrateIndexAddressNode) n, tool);
        } else {
            super.lower(n, tool);
        }
    }

    private void lowerLoadIndexed(LoadIndexedNode node, LoweringTool tool) {
        // The array's stamp must resolve to a SharedType, or the cast throws ClassCastException.
        SharedType arrayType = (SharedType) node.array().stamp(NodeView.DEFAULT).javaType(tool.getMetaAccess());
        // When the operand is String under string inlining, its elements are reached at the String
        // hub's own array base offset instead of the offset the delegate uses by default.
        if (isStringInliningType(arrayType, tool)) {
            delegate.lowerLoadIndexedNode(node, tool, arrayBaseOffset(arrayType, tool));
        } else {
            delegate.lowerLoadIndexedNode(node, tool);
        }
    }

    private void lowerStoreIndexed(StoreIndexedNode node, LoweringTool tool) {
        SharedType arrayType = (SharedType) node.array().stamp(NodeView.DEFAULT).javaType(tool.getMetaAccess());
        if (isStringInliningType(arrayType, tool)) {
            delegate.lowerStoreIndexedNode(node, tool, arrayBaseOffset(arrayType, tool));
        } else {
            delegate.lowerStoreIndexedNode(node, tool);
        }
    }

    /**
     * True only when HybridState.useStringInlining() is on and the type equals the String type
     * looked up through the tool's meta access; any other type, including char[] or byte[], gives
     * false.
     */
    private static boolean isStringInliningType(SharedType type, LoweringTool tool) {
        return HybridState.useStringInlining() && tool.getMetaAccess().lookupJavaType(String.class).equals(type);
    }

    /**
     * Only valid for the String type under string inlining, and both assertions check that only
     * when assertions are enabled. The raw offset is narrowed with NumUtil.safeToInt.
     */
    private static int arrayBaseOffset(SharedType arrayType, LoweringTool tool) {
        assert isStringInliningType(arrayType, tool);
        // Reads the layout encoding of the type's own hub, which must describe a hybrid layout so
        // that it carries an array base offset.
        int arrayHubLayoutEncoding = arrayType.getHub().getLayoutEncoding();
        assert LayoutEncoding.isHybrid(arrayHubLayoutEncoding);
        return NumUtil.safeToInt(LayoutEncoding.getArrayBaseOffset(arrayHubLayoutEncoding).rawValue());
    }

    /**
     * The node computes its own base offset from meta access, and the delegate builds the address
     * from array, offset, element kind and index. replaceAndDelete then moves all users of the
     * node to that address and removes the node.
     */
    private void lowerArrayAddress(SubstrateIndexAddressNode node, LoweringTool tool) {
        ValueNode data = delegate.createArrayAddress(node.graph(), node.getArray(), node.computeArrayBaseOffset(tool.getMetaAccess()),
                node.getElementKind(), node.getIndex());
        node.replaceAndDelete(data);
    }

    /**
     * Mapping the element type through wordTypes makes an array of word types allocate word-kind
     * slots rather than object references.
     */
    protected void lowerNewArray(NewArrayNode node, LoweringTool tool) {
        super.lowerNewArray(node, tool, wordTypes.asKind(node.elementType()));
    }

    /**
     * The instance size comes from the hub's layout encoding, so the type must be a SharedType.
     */
    protected long instanceAllocationSize(ResolvedJavaType type) {
        SharedType sharedType = (SharedType) type;
        return LayoutEncoding.getPureInstanceAllocationSize(sharedType.getHub().getLayoutEncoding()).rawValue();
    }

    /**
     * Sizes the allocation from the layout encoding of the hub returned by getArrayHub() on the
     * given type's hub, for length elements.
     */
    protected long arrayAllocationSize(ResolvedJavaType arrayType, int length) {
        SharedType sharedArrayType = (SharedType) arrayType;
        return LayoutEncoding.getArrayAllocationSize(sharedArrayType.getHub().getArrayHub().getLayoutEncoding(), length).rawValue();
    }

    /**
     * Throws ClassCastException if the wrapped provider is not a SubstrateLoweringProvider.
     */
    public SubstrateLoweringProvider getDelegate() {
        return (SubstrateLoweringProvider) delegate;
    }

    @Override
    public void setConfiguration(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers) {
        // The delegate is configured first, then the vector snippet templates are registered with
        // the replacements, then this provider's own snippet templates are built from the same
        // options and providers.
        getDelegate().setConfiguration(runtimeConfig, options, providers);
        providers.getReplacements().registerSnippetTemplateCache(new VectorSnippets.Templates(options,
                SnippetCounter.Group.NullFactory, providers, ConfigurationValues.getTarget(), vectorArchitecture));

        snippetTemplates = new EnterpriseSnippets.Templates(options, providers);
    }

    @Override
    public Map<Class<? extends Node>, NodeLoweringProvider<?>> getLowerings() {
        return getDelegate().getLowerings();
    }

    @Override
    public ValueNode implicitLoadConvertWithBooleanCoercionIfNecessary(StructuredGraph graph, JavaKind kind, ValueNode value) {
        return getDelegate().implicitLoadConvertWithBooleanCoercionIfNecessary(graph, kind, value);
    }

    @Override
    public Stamp loadStamp(Stamp stamp, JavaKind kind) {
        return getDelegate().loadStamp(stamp, kind);
    }

    @Override
    protected GuardingNode createNegativeLengthGuard(AbstractNewArrayNode n, LogicNode condition, LoweringTool tool) {
        // Outside the hosted build, the inherited guard is used unchanged.
        if (!SubstrateUtil.HOSTED) {
            return super.createNegativeLengthGuard(n, condition, tool);
        }

        // When hosted, branch to an explicit exception throw instead of using the default guard.
        StructuredGraph graph = n.graph();
        // The exception node carries the requested length as its argument and copies the
        // allocation's state before, so the throw resumes with the frame state of the array
        // allocation.
        ThrowBytecodeExceptionNode thenNode = (ThrowBytecodeExceptionNode) graph.add(new ThrowBytecodeExceptionNode(
                BytecodeExceptionNode.BytecodeExceptionKind.NEGATIVE_ARRAY_SIZE, Arrays.asList(n.length())));
        thenNode.setStateBefore(n.stateBefore());

        BeginNode beginNode = graph.add(new BeginNode());
        // The true branch of the condition goes to the throw; the false branch goes to a fresh
        // begin node that will lead into the allocation.
        IfNode ifNode = graph.add(new IfNode(condition, thenNode, beginNode, BranchProbabilityNode.DEOPT_PROFILE));

        AbstractBeginNode fastPath = ifNode.falseSuccessor();
        // The If must take n's place before the begin node is linked to n. Linking first would
        // make beginNode n's predecessor, and the replacement would then rewire the wrong edge.
        n.replaceAtPredecessor(ifNode);
        beginNode.setNext(n);
        // The false successor (beginNode) is returned as the guard for the allocation.
        return fastPath;
    }

    @Override
    protected SerializableConstant asSerializableConstant(JavaConstant c) {
        // The compressed null constant is serialized as plain zero of reference width. With
        // compressed references that is JavaConstant.INT_0 (4 bytes); otherwise it is
        // JavaConstant.LONG_0 (8 bytes).
        if (CompressedNullConstant.COMPRESSED_NULL.equals(c)) {
            return EnterpriseOptions.useCompressedReferences() ? JavaConstant.INT_0 : JavaConstant.LONG_0;
        } else {
            return super.asSerializableConstant(c);
        }
    }

    /**
     * Writes the initial field values of a virtual object as it materializes; a virtual object
     * that is neither an instance nor an array fails with shouldNotReachHere.
     */
    protected void initializeVirtualObject(VirtualObjectNode virtualObject, FieldWriter obj) {
        // Virtual instances get their monitor field cleared.
        if (virtualObject instanceof VirtualInstanceNode) {
            // The monitor offset comes from the instance type's hub, and the monitor slot is
            // written as an Object-kind default, which is a null constant.
            DynamicHub hub = ((SharedType) virtualObject.type()).getHub();
            clearField(JavaKind.Object, hub.getMonitorOffset(), obj, virtualObject.graph());
        } else if (virtualObject instanceof VirtualArrayNode) {
            // Nothing to do for arrays.
        } else {
            throw VMError.shouldNotReachHere();
        }
    }

    /**
     * A zero offset is treated as no field, and nothing is written; otherwise the kind's default
     * constant is written at that offset.
     */
    private static void clearField(JavaKind fieldKind, int offset, FieldWriter obj, StructuredGraph graph) {
        if (offset != 0) {
            obj.write(ConstantNode.defaultForKind(fieldKind, graph), fieldKind, offset);
        }
    }
}
