/*
 * Wraps a static call to a method given by reflection as a macro node, which can stay in the graph
 * until it is turned into an ordinary invoke. createForMethod resolves the reflected method and
 * packs the call parameters. createCallTarget supplies the Substrate call target used when the
 * macro becomes a real call.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64;

import com.oracle.svm.core.nodes.SubstrateMethodCallTargetNode;

import java.lang.reflect.Method;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampPair;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.graal.compiler.replacements.nodes.MacroNode;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Macro node for a static call to a supplied method.
 */
@NodeInfo
public class LongMacroCallNode extends MacroNode {

    public static final NodeClass<LongMacroCallNode> TYPE = NodeClass.create(LongMacroCallNode.class);

    protected LongMacroCallNode(MacroParams p) {
        super(TYPE, p);
    }

    /**
     * @return a new node corresponding to a call to the supplied method.
     */
    public static LongMacroCallNode createForMethod(Method m, ResolvedJavaMethod caller, MetaAccessProvider metaAccess, Stamp stamp, ValueNode[] args) {
        // The reflected method must resolve through metaAccess to become the call target.
        ResolvedJavaMethod method = metaAccess.lookupJavaMethod(m);
        // The call is recorded at bytecode index 0 with the caller given, and the single stamp
        // serves as the return stamp.
        MacroParams p = MacroParams.of(CallTargetNode.InvokeKind.Static, caller, method, 0, StampPair.createSingle(stamp), args);
        return new LongMacroCallNode(p);
    }

    @Override
    public MethodCallTargetNode createCallTarget() {
        // The arguments are copied into a new array. The target is added to this node's graph, so
        // the node must already be in one.
        return graph().add(new SubstrateMethodCallTargetNode(invokeKind, targetMethod, arguments.toArray(new ValueNode[arguments.size()]), returnStamp));
    }
}
