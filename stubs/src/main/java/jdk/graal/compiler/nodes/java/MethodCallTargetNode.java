// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import com.oracle.svm.core.nodes.SubstrateMethodCallTargetNode;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.vm.ci.meta.JavaTypeProfile;

public class MethodCallTargetNode extends CallTargetNode {
    protected MethodCallTargetNode(NodeClass<? extends MethodCallTargetNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public static final NodeClass<MethodCallTargetNode> TYPE = NodeClass.create(MethodCallTargetNode.class);


    /** The receiver of a call that has one: its first argument. */
    public jdk.graal.compiler.nodes.ValueNode receiver() {
        return arguments().isEmpty() ? null : arguments().get(0);
    }

    public jdk.vm.ci.meta.ResolvedJavaMethod targetMethod() {
        return targetMethod;
    }


    public void safeDelete() {
    }

    protected JavaTypeProfile typeProfile;

    public JavaTypeProfile getTypeProfile() {
        return typeProfile;
    }

    public void replaceAtAllUsages(SubstrateMethodCallTargetNode arg0, boolean arg1) {
    }
}
