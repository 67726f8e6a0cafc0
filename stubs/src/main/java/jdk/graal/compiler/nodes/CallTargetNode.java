// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import com.oracle.svm.hosted.meta.HostedMethod;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public abstract class CallTargetNode extends ValueNode {
    protected CallTargetNode(NodeClass<? extends CallTargetNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public Invoke invoke() {
        return null;
    }

    public Object targetMethod() {
        return null;
    }

    public enum InvokeKind {
        Static,
        Virtual,
        Interface;
        public boolean isIndirect() { return false; }
    }

    public void setTargetMethod(HostedMethod arg0) {
    }

    public Object invokeKind() {
        return null;
    }
}
