// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.graphbuilderconf;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.graph.Node.NodeIntrinsic;

/** A plugin generated for a {@link NodeIntrinsic} method: the call becomes the node it names. */
public abstract class GeneratedNodeIntrinsicInvocationPlugin extends GeneratedInvocationPlugin {
    public GeneratedNodeIntrinsicInvocationPlugin(String name, Type... argumentTypes) {
        super(name, argumentTypes);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return NodeIntrinsic.class;
    }

    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        return false;
    }

    /** Checks, in assertions, that the intrinsic is called with a foreign call descriptor. */
    protected boolean verifyForeignCallDescriptor(GraphBuilderContext b, ResolvedJavaMethod targetMethod, ForeignCallDescriptor descriptor) {
        return descriptor != null && targetMethod != null;
    }
}
