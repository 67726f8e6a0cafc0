/*
 * Stands for a long operation that is to become a static call to an emulation method.
 * getLong64BinaryArithmeticNode packs the target method, calling method, result stamp and
 * arguments into macro parameters with a static invoke kind. createCallTarget later turns those
 * stored parameters into a call target in the node's graph.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64;

import com.oracle.svm.core.nodes.SubstrateMethodCallTargetNode;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampPair;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.graal.compiler.replacements.nodes.MacroNode;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * This node represents any macro node that gets replaced with a call to one of the long64 static
 * methods instead.
 */
@NodeInfo
public class Long64EmulationOperationNode extends MacroNode {
    public static final NodeClass<Long64EmulationOperationNode> TYPE = NodeClass.create(Long64EmulationOperationNode.class);

    protected Long64EmulationOperationNode(MacroParams macroParams) {
        super(TYPE, macroParams);
    }

    public static Long64EmulationOperationNode getLong64BinaryArithmeticNode(ResolvedJavaMethod m, ResolvedJavaMethod callerMethod, Stamp stamp, ValueNode[] methodParams) {
        MacroParams params;
        // The bytecode index is fixed at 0, and the one stamp given serves as the whole return
        // stamp pair.
        params = MacroParams.of(CallTargetNode.InvokeKind.Static, callerMethod, m, 0, StampPair.createSingle(stamp), methodParams);
        return new Long64EmulationOperationNode(params);
    }

    /**
     * Create a call to the equivalent 64bit emulation static method.
     */
    @Override
    public MethodCallTargetNode createCallTarget() {
        // The stored arguments are copied into a new array, and the call target is added to this
        // node's graph before it is returned.
        return (MethodCallTargetNode) graph().add(new SubstrateMethodCallTargetNode(invokeKind, targetMethod, arguments.toArray(new ValueNode[arguments.size()]), returnStamp));
    }
}
