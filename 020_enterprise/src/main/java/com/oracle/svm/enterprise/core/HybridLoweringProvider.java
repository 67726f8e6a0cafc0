/*
 * Lowers compiler graph nodes for native images by wrapping a delegate lowering provider and
 * adding handling for String objects laid out as hybrids with their array inlined. lower() handles
 * indexed loads, indexed stores and ArrayAddressNode here and passes every other node to the
 * superclass. When string inlining is on and the array's type is exactly String, loads and stores
 * use the base offset taken from String's hub layout encoding; otherwise the delegate's default
 * addressing applies. Configuration, the lowerings map and the stamp and conversion queries are
 * forwarded to the delegate, and hosted builds guard negative array sizes with an explicit
 * throwing branch.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.graal.compiler.enterprise.EnterpriseLoweringHolder;
import com.oracle.graal.vector.architecture.VectorArchitecture;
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
import com.oracle.svm.enterprise.core.hybrid.HybridSingleton;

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
import jdk.graal.compiler.word.WordTypes;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.SerializableConstant;

public class HybridLoweringProvider extends EnterpriseLoweringHolder implements SubstrateLoweringProvider {

    /**
     * Maps a new array's element type to a JavaKind in lowerNewArray, so word-typed element types
     * get the configured word kind.
     */
    private final WordTypes wordTypes;

    public HybridLoweringProvider(DefaultJavaLoweringProvider provider, VectorArchitecture architecture) {
        super(provider, architecture, true);
        wordTypes = new SubstrateWordTypes(provider.getMetaAccess(), ConfigurationValues.getWordKind());
    }

    @Override
    public void lower(Node node, LoweringTool tool) {
        // Only these three node classes are handled here; all others fall through to the
        // superclass lowering.
        if (node instanceof LoadIndexedNode) {
            lowerLoadIndexed((LoadIndexedNode) node, tool);
        } else if (node instanceof StoreIndexedNode) {
            lowerStoreIndexed((StoreIndexedNode) node, tool);
        } else if (node instanceof ArrayAddressNode) {
            lowerArrayAddressNode((ArrayAddressNode) node, tool);
        } else {
            super.lower(node, tool);
        }
    }

    private void lowerLoadIndexed(LoadIndexedNode node, LoweringTool tool) {
        // The array input's stamp is resolved to a Java type; for an inlined String this is String
        // itself, which is what selects the hybrid offset below.
        var type = (SharedType) node.array().stamp(NodeView.DEFAULT).javaType(tool.getMetaAccess());
        if (isStringInliningType(type, tool)) {
            // If the array is an embedded String array, we must properly tweak its base offset in
            // the array address.
            delegate.lowerLoadIndexedNode(node, tool, getHybridArrayBaseOffset(type, tool));
        } else {
            delegate.lowerLoadIndexedNode(node, tool);
        }
    }

    private void lowerStoreIndexed(StoreIndexedNode node, LoweringTool tool) {
        var type = (SharedType) node.array().stamp(NodeView.DEFAULT).javaType(tool.getMetaAccess());
        if (isStringInliningType(type, tool)) {
            // If the array is an embedded String array, we must properly tweak its base offset in
            // the array address.
            delegate.lowerStoreIndexedNode(node, tool, getHybridArrayBaseOffset(type, tool));
        } else {
            delegate.lowerStoreIndexedNode(node, tool);
        }
    }

    private static boolean isStringInliningType(SharedType type, LoweringTool tool) {
        // The check uses equals against the resolved String type, so it matches only String
        // itself. It is always false when string inlining is disabled, whatever the type.
        return HybridSingleton.useStringInlining() && tool.getMetaAccess().lookupJavaType(String.class).equals(type);
    }

    private static int getHybridArrayBaseOffset(SharedType type, LoweringTool tool) {
        assert isStringInliningType(type, tool);
        DynamicHub hub = type.getHub();
        int layoutEncoding = hub.getLayoutEncoding();
        assert LayoutEncoding.isHybrid(layoutEncoding);
        // The layout encoding yields a word-sized offset; safeToInt narrows it to int and does not
        // silently truncate a value outside the int range.
        return NumUtil.safeToInt(LayoutEncoding.getArrayBaseOffset(layoutEncoding).rawValue());
    }

    private void lowerArrayAddressNode(ArrayAddressNode arrayAddress, LoweringTool tool) {
        // The node computes its own base offset from meta access. It is then replaced by the
        // delegate's plain address computation over the same array, element kind and index, and
        // deleted.
        int baseOffset = arrayAddress.getBaseOffset(tool.getMetaAccess());
        arrayAddress.replaceAndDelete(delegate.createArrayAddress(arrayAddress.graph(), arrayAddress.getArray(), baseOffset, arrayAddress.getElementKind(), arrayAddress.getIndex()));
    }

    protected void lowerNewArray(NewArrayNode node, LoweringTool tool) {
        // Passes the element kind explicitly so that word types are allocated with the word kind
        // instead of being treated as objects.
        super.lowerNewArray(node, tool, wordTypes.asKind(node.elementType()));
    }

    protected long instanceAllocationSize(ResolvedJavaType type) {
        // The size is read from the layout encoding of the type's hub; the type is cast to
        // SharedType, so it must come from the native-image universe.
        return LayoutEncoding.getPureInstanceAllocationSize(((SharedType) type).getHub().getLayoutEncoding()).rawValue();
    }

    protected long arrayAllocationSize(ResolvedJavaType type, int length) {
        // Here the passed type is the element type: the size comes from the layout encoding of its
        // array hub, evaluated for the given length.
        return LayoutEncoding.getArrayAllocationSize(((SharedType) type).getHub().getArrayHub().getLayoutEncoding(), length).rawValue();
    }

    public SubstrateLoweringProvider getDelegate() {
        // The cast fails with ClassCastException if the wrapped delegate is not a
        // SubstrateLoweringProvider.
        return (SubstrateLoweringProvider) delegate;
    }

    @Override
    public void setConfiguration(RuntimeConfiguration configuration, OptionValues options, Providers providers) {
        // The delegate is configured first. The vector snippet templates and the snippetLowering
        // field are set up only in this method.
        getDelegate().setConfiguration(configuration, options, providers);

        providers.getReplacements().registerSnippetTemplateCache(new VectorSnippets.Templates(options, SnippetCounter.Group.NullFactory, providers, ConfigurationValues.getTarget(), architecture));
        snippetLowering = new EnterpriseSnippets.Templates(options, providers);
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
    protected GuardingNode guardNegativeArraySize(AbstractNewArrayNode newarray, LogicNode negativeArraySizeCondition, LoweringTool tool) {
        // At image run time the superclass guard is used; only the hosted build takes the explicit
        // branch below.
        if (!SubstrateUtil.HOSTED) {
            return super.guardNegativeArraySize(newarray, negativeArraySizeCondition, tool);
        }

        StructuredGraph graph = newarray.graph();

        // The exception node receives the requested length as its argument and the allocation's
        // state before, so the throw reports the negative length at the allocation's bytecode
        // position.
        ThrowBytecodeExceptionNode exception = graph.add(new ThrowBytecodeExceptionNode(BytecodeExceptionNode.BytecodeExceptionKind.NEGATIVE_ARRAY_SIZE, Arrays.asList(new ValueNode[]{newarray.length()})));
        exception.setStateBefore(newarray.stateBefore());
        BeginNode falseSuccessor = graph.add(new BeginNode());

        IfNode ifNode;
        // When the negative-size condition holds, control goes to the throwing node; otherwise it
        // goes to the new begin node. DEOPT_PROFILE gives the branch its probability.
        ifNode = graph.add(new IfNode(negativeArraySizeCondition, exception, falseSuccessor, BranchProbabilityNode.DEOPT_PROFILE));

        // The guard returned is the If's false successor, the begin node reached only when the
        // length is not negative; the allocation is anchored to it.
        AbstractBeginNode trueSuccessor = ifNode.falseSuccessor();

        // The If takes the allocation's place in control flow, and the allocation is reattached
        // after the begin node, so the check always runs before the allocation.
        newarray.replaceAtPredecessor(ifNode);
        falseSuccessor.setNext(newarray);

        return trueSuccessor;
    }

    @Override
    protected SerializableConstant normalizeNullConstant(JavaConstant constant) {
        if (CompressedNullConstant.COMPRESSED_NULL.equals(constant)) {
            // The compressed null constant becomes a 32-bit zero with compressed references and a
            // 64-bit zero otherwise; any other constant is normalized by the superclass.
            return EnterpriseCoreOptions.useCompressedReferences() ? JavaConstant.INT_0 : JavaConstant.LONG_0;
        }
        return super.normalizeNullConstant(constant);
    }

    protected void initVirtualObjectHeader(VirtualObjectNode newInstance, HeaderWriter headerWriter) {
        if (newInstance instanceof VirtualInstanceNode) {
            DynamicHub hub = ((SharedType) newInstance.type()).getHub();
            // The monitor slot is written only if the hub reports a positive offset. The identity
            // hash field is written whenever the layout places it at a type-specific offset,
            // relying on that offset being positive.
            writeHeaderIfPresent(JavaKind.Object, hub.getMonitorOffset(), headerWriter, newInstance.graph());
            if (ConfigurationValues.getObjectLayout().isIdentityHashFieldAtTypeSpecificOffset()) {
                writeHeaderField(JavaKind.Int, hub.getIdentityHashOffset(), headerWriter, newInstance.graph());
            }
        } else if (newInstance instanceof VirtualArrayNode) {
            // no header fields
        } else {
            // Any virtual object that is neither an instance nor an array is rejected.
            throw VMError.shouldNotReachHereUnexpectedInput(newInstance);
        }
    }

    private static void writeHeaderIfPresent(JavaKind kind, long offset, HeaderWriter headerWriter, StructuredGraph graph) {
        // An offset of zero or below means the type has no such header slot, so nothing is
        // written.
        if (offset > 0) {
            writeHeaderField(kind, offset, headerWriter, graph);
        }
    }

    private static void writeHeaderField(JavaKind kind, long offset, HeaderWriter headerWriter, StructuredGraph graph) {
        assert offset > 0;
        // Writes the kind's default constant, null for Object and 0 for Int, at the header offset.
        headerWriter.write(ConstantNode.defaultForKind(kind, graph), kind, offset);
    }
}
