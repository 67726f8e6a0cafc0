/*
 * Yields the internal value field of an object when the object is a String, and the null constant
 * otherwise. On lowering, CoverageBranchNode builds an instanceof String test. The true branch
 * narrows the object with a PiNode and loads the field; the false branch returns null. A null
 * input fails the instanceof test and also gives null. fastPath true marks the String branch as
 * the likely one.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.core.common.type.TypeReference;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.FieldLocationIdentity;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.java.InstanceOfNode;
import jdk.graal.compiler.nodes.java.LoadFieldNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.replacements.StandardGraphBuilderPlugins;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_1, //
        size = NodeSize.SIZE_1)
public class CoverageStringValueNode extends CoverageBranchNode implements MemoryAccess {
    private static final NodeClass<CoverageStringValueNode> TYPE = NodeClass.create(CoverageStringValueNode.class);

    /**
     * Built once from the same field that createTrueValue loads, so the reported location matches
     * the read.
     */
    private final LocationIdentity valueLocation;

    @Input ValueNode string;

    public CoverageStringValueNode(NodeClass<? extends CoverageStringValueNode> nc, ValueNode string, MetaAccessProvider metaAccess) {
        // The stamp is an exact object type of the value field's declared type, resolved against
        // String, so the phi has the type of the loaded field.
        super(nc, createStringStamp(metaAccess), true);
        this.valueLocation = createStringLocation(metaAccess);
        this.string = string;
    }

    public CoverageStringValueNode(ValueNode string, MetaAccessProvider metaAccess) {
        this(TYPE, string, metaAccess);
    }

    private static Stamp createStringStamp(MetaAccessProvider metaAccess) {
        ResolvedJavaType stringType = metaAccess.lookupJavaType(String.class);
        ResolvedJavaField valueField = metaAccess.lookupJavaField(StandardGraphBuilderPlugins.STRING_VALUE_FIELD);
        return StampFactory.object(TypeReference.createExactTrusted(
                valueField.getType().resolve(stringType)
        ));
    }

    private static FieldLocationIdentity createStringLocation(MetaAccessProvider metaAccess) {
        ResolvedJavaField valueField = metaAccess.lookupJavaField(StandardGraphBuilderPlugins.STRING_VALUE_FIELD);
        return new FieldLocationIdentity(valueField);
    }

    private TypeReference createStringType(LoweringTool tool) {
        // Type for the instanceof test, created as a trusted reference under the graph's
        // assumptions.
        return TypeReference.createTrusted(graph().getAssumptions(), tool.getMetaAccess().lookupJavaType(String.class));
    }

    @Override
    LogicNode createCondition(LoweringTool tool) {
        return InstanceOfNode.create(createStringType(tool), this.string);
    }

    @Override
    ValueNode createTrueValue(LoweringTool tool, FixedWithNextNode begin, FixedNode end) {
        ResolvedJavaField valueField = tool.getMetaAccess().lookupJavaField(StandardGraphBuilderPlugins.STRING_VALUE_FIELD);
        TypeReference type = TypeReference.create(
                graph().getAssumptions(),
                tool.getMetaAccess().lookupJavaType(String.class)
        );
        // The PiNode is anchored at the true-branch begin and carries the non-null String stamp
        // proven by the instanceof, so the field load after it needs no check.
        PiNode pi = new PiNode(this.string, StampFactory.objectNonNull(type), begin.asNode());
        LoadFieldNode load = graph().addOrUniqueWithInputs(LoadFieldNode.create(graph().getAssumptions(), pi, valueField));
        // Placed right after begin, so the load runs only on the String branch.
        graph().addAfterFixed(begin, load);
        return load;
    }
    @Override
    ValueNode createFalseValue(LoweringTool tool, FixedWithNextNode begin, FixedNode end) {
        // The default constant for JavaKind.Object is null, which becomes the result for
        // non-String and null inputs.
        return ConstantNode.defaultForKind(JavaKind.Object);
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        return valueLocation;
    }
}
