/*
 * Builds a graph node standing for a read of the value field of a String that may not be a String
 * at run time: it yields that field's contents when the input passes an instanceof String test and
 * null otherwise. The constructor fixes the result stamp and the memory location from that field.
 * The three overridden hooks supply the test, the value on the passing path and the value on the
 * failing path, which the guarded-or-default base class receives during lowering.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.core.common.type.TypeReference;
import jdk.graal.compiler.graph.Node;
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

/**
 * Node that replaces conditional loads of string values through java.lang.String#value.
 * <p>
 * Example: {@code str.value} where {@code str} is a {@link java.lang.String} is replaced by
 * {@code str instanceof String ? str.value : null}.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_1, size = NodeSize.SIZE_1)
public class GuardedStringValueOrNullNode extends GetGuardedOrDefaultNode implements MemoryAccess {
    private static final NodeClass<GuardedStringValueOrNullNode> TYPE = NodeClass.create(GuardedStringValueOrNullNode.class);

    /**
     * Memory location returned by getLocationIdentity, built once from the String value field so
     * that scheduling orders this node against accesses to that field.
     */
    private final LocationIdentity location;

    /**
     * The object to test and read from; it may be null or of another type, which is why the read
     * is guarded.
     */
    @Node.Input
    ValueNode strNode;

    public GuardedStringValueOrNullNode(NodeClass<? extends GuardedStringValueOrNullNode> c, ValueNode strNode, MetaAccessProvider meta) {
        super(c, stringValueStamp(meta), true);
        this.location = stringValueLocationIdentity(meta);
        this.strNode = strNode;
    }

    public GuardedStringValueOrNullNode(ValueNode strNode, MetaAccessProvider meta) {
        this(TYPE, strNode, meta);
    }

    /**
     * The stamp is the field's declared type, resolved against String and marked exact, but not
     * non-null, because the failing path produces null.
     */
    private static Stamp stringValueStamp(MetaAccessProvider meta) {
        ResolvedJavaType stringType = meta.lookupJavaType(String.class);
        ResolvedJavaType valueType = meta.lookupJavaField(StandardGraphBuilderPlugins.STRING_VALUE_FIELD).getType().resolve(stringType);
        return StampFactory.object(TypeReference.createExactTrusted(valueType));
    }

    private static FieldLocationIdentity stringValueLocationIdentity(MetaAccessProvider meta) {
        ResolvedJavaField stringValueField = meta.lookupJavaField(StandardGraphBuilderPlugins.STRING_VALUE_FIELD);
        return new FieldLocationIdentity(stringValueField);
    }

    private TypeReference getStringType(LoweringTool tool) {
        return TypeReference.createTrusted(graph().getAssumptions(), tool.getMetaAccess().lookupJavaType(String.class));
    }

    /**
     * A Java instanceof test is false for null, so a null input takes the default path rather than
     * reaching the field load.
     */
    @Override
    LogicNode makeCondition(LoweringTool tool) {
        return InstanceOfNode.create(getStringType(tool), strNode);
    }

    @Override
    ValueNode makeTrueValuePath(LoweringTool tool, FixedWithNextNode beginNode, FixedNode endNode) {
        ResolvedJavaField valueField = tool.getMetaAccess().lookupJavaField(StandardGraphBuilderPlugins.STRING_VALUE_FIELD);
        // Anchoring the PiNode below to beginNode ties its non-null String stamp to the passing
        // branch only, so the field load sees a receiver that can be neither null nor of another
        // type.
        TypeReference stringType = TypeReference.create(graph().getAssumptions(), tool.getMetaAccess().lookupJavaType(String.class));

        // Type check promotion
        // Create pi node restricted to a non-null String
        PiNode legalString = new PiNode(strNode, StampFactory.objectNonNull(stringType), beginNode.asNode());

        // Now, load the value field
        LoadFieldNode legalStringValue = ((LoadFieldNode) graph().addOrUniqueWithInputs((LoadFieldNode.create(graph().getAssumptions(), legalString, valueField))));

        // addOrUniqueWithInputs only registers the load and its PiNode input in the graph; this
        // call links the load into control flow right after the branch start so it executes only
        // on that path.
        graph().addAfterFixed(beginNode, legalStringValue);

        return legalStringValue;
    }

    @Override
    ValueNode makeFalseValuePath(LoweringTool tool, FixedWithNextNode beginNode, FixedNode endNode) {
        // The default of the Object kind is the null constant, which matches the nullable stamp
        // chosen in the constructor.
        return ConstantNode.defaultForKind(JavaKind.Object);
    }

    public LocationIdentity getLocationIdentity() {
        return this.location;
    }

}
