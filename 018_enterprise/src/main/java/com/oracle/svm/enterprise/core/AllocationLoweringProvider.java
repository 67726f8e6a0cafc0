/*
 * Lowers compiler nodes for native images. Indexed loads and stores, and array-address nodes, are
 * handled here, and every other node goes to the superclass. When string inlining is enabled and
 * the indexed type is String, loads and stores get an explicit base offset taken from the hub's
 * layout encoding. Instance and array sizes also come from hub layout encodings. The class also
 * builds the negative-array-size check around allocations, maps the compressed null constant, and
 * records a default monitor value for virtual instances. setConfiguration forwards to the
 * delegate, then registers snippet template caches and builds the allocation snippet templates.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.graal.enterprise.ah.a;
import com.oracle.graal.vector.replacements.VectorSnippets;
import com.oracle.svm.core.FrameAccess;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;
import com.oracle.svm.core.graal.nodes.LoweredDeadEndNode;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.word.SubstrateWordTypes;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.hub.LayoutEncoding;
import com.oracle.svm.core.meta.CompressedNullConstant;
import com.oracle.svm.core.meta.SharedType;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.guards.ArrayIndexAddressNode;

import java.util.Map;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.SerializableConstant;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.debug.DebugHandlersFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.BeginNode;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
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

public class AllocationLoweringProvider extends com.oracle.graal.enterprise.a.j implements SubstrateLoweringProvider {

    /**
     * Built in the constructor from the delegate's meta access and the platform word kind; the
     * NewArrayNode path uses it to turn element types into kinds.
     */
    private final WordTypes wordTypes;

    public AllocationLoweringProvider(DefaultJavaLoweringProvider delegate, a config) {
        super(delegate, config, true);
        wordTypes = new SubstrateWordTypes(delegate.getMetaAccess(), FrameAccess.getWordKind());
    }

    /**
     * Only three node classes are intercepted; anything else, including allocation nodes, goes
     * through the superclass lowering.
     */
    @Override
    public void lower(Node n, LoweringTool tool) {
        if (n instanceof LoadIndexedNode) {
            lowerLoadIndexed((LoadIndexedNode) n, tool);
        } else if (n instanceof StoreIndexedNode) {
            lowerStoreIndexed((StoreIndexedNode) n, tool);
        } else if (n instanceof ArrayIndexAddressNode) {
            lowerArrayAddress((ArrayIndexAddressNode) n, tool);
        } else {
            super.lower(n, tool);
        }
    }

    /**
     * The array's static type is read from its stamp and cast to SharedType. An inlined String is
     * indexed like an array, so it needs the explicit base offset; all other arrays use the
     * delegate's default addressing.
     */
    private void lowerLoadIndexed(LoadIndexedNode node, LoweringTool tool) {
        SharedType type = (SharedType) node.array().stamp(NodeView.DEFAULT).javaType(tool.getMetaAccess());
        if (isStringInlined(type, tool)) {
            ad.lowerLoadIndexedNode(node, tool, arrayBaseOffset(type, tool));
        } else {
            ad.lowerLoadIndexedNode(node, tool);
        }
    }

    /**
     * Mirrors lowerLoadIndexed for stores, with the same String-inlining test and base-offset
     * choice.
     */
    private void lowerStoreIndexed(StoreIndexedNode node, LoweringTool tool) {
        SharedType type = (SharedType) node.array().stamp(NodeView.DEFAULT).javaType(tool.getMetaAccess());
        if (isStringInlined(type, tool)) {
            ad.lowerStoreIndexedNode(node, tool, arrayBaseOffset(type, tool));
        } else {
            ad.lowerStoreIndexedNode(node, tool);
        }
    }

    /**
     * True only when the string-inlining option is on and the type equals String as looked up
     * through the tool's meta access; for every other array type it is false.
     */
    private static boolean isStringInlined(SharedType type, LoweringTool tool) {
        return DebugOptions.useStringInlining() && tool.getMetaAccess().lookupJavaType(String.class).equals(type);
    }

    /**
     * Called only for an inlined String, whose hub layout encoding must be an array encoding, as
     * the assertions check. The raw offset is a long and is narrowed with NumUtil.safeToInt.
     */
    private static int arrayBaseOffset(SharedType type, LoweringTool tool) {
        assert isStringInlined(type, tool);
        int layoutEncoding = type.getHub().getLayoutEncoding();
        assert LayoutEncoding.isArray(layoutEncoding);
        return NumUtil.safeToInt(LayoutEncoding.getArrayBaseOffset(layoutEncoding).rawValue());
    }

    /**
     * The delegate builds the address from the array, the element kind, the index and the index
     * scale resolved through meta access. replaceAndDelete then moves all usages to that address
     * and removes the original node.
     */
    private void lowerArrayAddress(ArrayIndexAddressNode node, LoweringTool tool) {
        node.replaceAndDelete(ad.createArrayAddress(node.graph(), node.getArray(),
                        node.getIndexScale(tool.getMetaAccess()), node.getElementKind(),
                        node.getIndex()));
    }

    /**
     * The element type is mapped through wordTypes, so a Word element type lowers with the word
     * kind rather than as an object reference.
     */
    protected void a(NewArrayNode node, LoweringTool tool) {
        super.a(node, tool, wordTypes.asKind(node.elementType()));
    }

    /**
     * Instance size in bytes, decoded from the hub's layout encoding.
     */
    @Override
    protected long a(ResolvedJavaType type) {
        SharedType sharedType = (SharedType) type;
        return LayoutEncoding.getInstanceSize(sharedType.getHub().getLayoutEncoding()).rawValue();
    }

    /**
     * The given type is the element type: its array hub's layout encoding, together with length,
     * gives the total array size.
     */
    @Override
    protected long a(ResolvedJavaType type, int length) {
        SharedType sharedType = (SharedType) type;
        return LayoutEncoding.getArraySize(sharedType.getHub().getArrayHub().getLayoutEncoding(), length).rawValue();
    }

    /**
     * Casts the inherited delegate field; the SubstrateLoweringProvider methods below depend on
     * this cast succeeding.
     */
    public SubstrateLoweringProvider delegate() {
        return (SubstrateLoweringProvider) ad;
    }

    /**
     * The delegate is configured first. Then a vector snippet cache and a second template cache
     * are registered, and the allocation snippet templates are built for the configured target.
     */
    @Override
    public void setConfiguration(RuntimeConfiguration runtimeConfig, OptionValues options, Iterable<DebugHandlersFactory> factories, Providers providers, SnippetReflectionProvider snippetReflection) {
        delegate().setConfiguration(runtimeConfig, options, factories, providers, snippetReflection);
        providers.getReplacements().registerSnippetTemplateCache(new VectorSnippets.c(options, factories, SnippetCounter.Group.NullFactory, providers, snippetReflection, ConfigurationValues.getTarget(), ae));
        providers.getReplacements().registerSnippetTemplateCache(new com.oracle.graal.enterprise.c.h.a(options, factories, providers, snippetReflection, ConfigurationValues.getTarget(), Integer.MAX_VALUE));
        af = new AllocationSnippets.AllocationSnippetTemplates(options, factories, providers, snippetReflection, ConfigurationValues.getTarget());
    }

    /**
     * This method and the two below forward unchanged to the delegate.
     */
    @Override
    public Map<Class<? extends Node>, NodeLoweringProvider<?>> getLowerings() {
        return delegate().getLowerings();
    }

    @Override
    public ValueNode implicitLoadConvertWithBooleanCoercionIfNecessary(StructuredGraph graph, JavaKind storageKind, ValueNode value) {
        return delegate().implicitLoadConvertWithBooleanCoercionIfNecessary(graph, storageKind, value);
    }

    @Override
    public Stamp loadStamp(Stamp stamp, JavaKind kind) {
        return delegate().loadStamp(stamp, kind);
    }

    /**
     * Builds an If on condition. The true successor is a foreign call that throws
     * NegativeArraySizeException, and the false successor, the begin node named trueBegin, leads
     * to the original allocation node. That begin node is returned as the guard for the
     * allocation.
     */
    @Override
    protected GuardingNode a(AbstractNewArrayNode node, LogicNode condition, LoweringTool tool) {
        StructuredGraph graph = node.graph();
        ForeignCallNode fcn = graph.add(new ForeignCallNode(negativeArraySizeDescriptor));
        // The throw uses the frame state from before the allocation, so the exception appears to
        // come from the allocating instruction.
        fcn.setStateDuring(node.stateBefore());
        // The call always throws, so a dead end follows it instead of normal control flow.
        fcn.setNext(graph.add(new LoweredDeadEndNode()));
        BeginNode trueBegin = graph.add(new BeginNode());

        IfNode ifNode = graph.add(new IfNode(condition, fcn, trueBegin, BranchProbabilityNode.DEOPT_PROFILE));
        GuardingNode guard = ifNode.falseSuccessor();
        // The If takes the allocation's place in control flow, and the allocation is then
        // reattached after the begin node.
        node.replaceAtPredecessor(ifNode);
        trueBegin.setNext(node);
        return guard;
    }

    public static final SnippetRuntime.SubstrateForeignCallDescriptor negativeArraySizeDescriptor =
            SnippetRuntime.findForeignCall(AllocationLoweringProvider.class, "throwNegativeArraySizeException", true);

    /**
     * Reached from compiled code through the stub calling convention; it never returns normally.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = true)
    private static void throwNegativeArraySizeException() {
        throw new NegativeArraySizeException();
    }

    /**
     * The compressed null becomes INT_0 with compressed references and LONG_0 without them; every
     * other constant is left to the superclass.
     */
    @Override
    protected SerializableConstant a(JavaConstant constant) {
        if (CompressedNullConstant.COMPRESSED_NULL.equals(constant)) {
            return DebugOptions.useCompressedReferences() ? JavaConstant.INT_0 : JavaConstant.LONG_0;
        } else {
            return super.a(constant);
        }
    }

    @Override
    protected void a(VirtualObjectNode virtual, d recorder) {
        if (virtual instanceof VirtualInstanceNode) {
            DynamicHub hub = ((SharedType) virtual.type()).getHub();
            // Instances get their monitor slot set to the default value; arrays need nothing
            writeDefaultField(JavaKind.Object, hub.getMonitorOffset(), recorder, virtual.graph());
        } else if (!(virtual instanceof VirtualArrayNode)) {
            // Only virtual instances and virtual arrays are expected; any other virtual object is
            // a fatal VM error.
            throw VMError.shouldNotReachHere();
        }
    }

    /**
     * An offset of 0 is skipped and records nothing. Otherwise the kind's default constant, null
     * for Object, is recorded at that offset.
     */
    private static void writeDefaultField(JavaKind assumedKind, int offset, d recorder, StructuredGraph graph) {
        if (offset != 0) {
            ConstantNode nullValueNode = ConstantNode.defaultForKind(assumedKind, graph);
            recorder.a(nullValueNode, assumedKind, offset);
        }
    }
}
