// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.nodes;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;

import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;

public class SubstrateMethodCallTargetNode extends MethodCallTargetNode {
    public SubstrateMethodCallTargetNode(Object arg0, ResolvedJavaMethod arg1, ValueNode[] arg2, Object arg3) {
        super(null, null);
        this.invokeKind = (jdk.graal.compiler.nodes.CallTargetNode.InvokeKind) arg0;
        this.targetMethod = arg1;
        arguments.addAll(java.util.Arrays.asList(arg2));
    }

    private JavaMethodProfile methodProfile;

    @Override
    public JavaTypeProfile getTypeProfile() { return typeProfile; }
    public JavaMethodProfile getMethodProfile() { return methodProfile; }
    public void setProfiles(JavaTypeProfile arg0, JavaMethodProfile arg1) {
        this.typeProfile = arg0;
        this.methodProfile = arg1;
    }
    public void setJavaMethodProfile(JavaMethodProfile arg0) {
        this.methodProfile = arg0;
    }

    /**
     * Always null in this stub, while the image builder's node returns the static type profile it
     * was given.
     */
    public JavaTypeProfile getStaticTypeProfile() {
        return null;
    }
}
