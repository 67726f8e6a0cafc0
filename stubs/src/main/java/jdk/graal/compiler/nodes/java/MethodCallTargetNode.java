// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import com.oracle.svm.core.nodes.SubstrateMethodCallTargetNode;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.nodes.CallTargetNode;

public class MethodCallTargetNode extends CallTargetNode {
    protected MethodCallTargetNode(NodeClass<? extends MethodCallTargetNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public static MethodCallTargetNode TYPE;


    public boolean receiver() {
        return false;
    }

    public Object targetMethod() {
        return targetMethod;
    }


    public void safeDelete() {
    }

    public Object getTypeProfile() {
        return null;
    }

    public CallTargetNode.InvokeKind invokeKind() {
        return null;
    }

    public void replaceAtAllUsages(SubstrateMethodCallTargetNode arg0, boolean arg1) {
    }
}
