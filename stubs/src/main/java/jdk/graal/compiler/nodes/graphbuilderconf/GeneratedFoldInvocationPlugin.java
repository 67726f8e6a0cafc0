// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.graphbuilderconf;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;

/** A plugin generated for a {@link Fold} method: the call becomes the constant it returns. */
public abstract class GeneratedFoldInvocationPlugin extends GeneratedInvocationPlugin {
    public GeneratedFoldInvocationPlugin(String name, Type... argumentTypes) {
        super(name, argumentTypes);
    }

    /** The older form: the name and argument types are given when the plugin is registered. */
    protected GeneratedFoldInvocationPlugin() {
        super(null);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        return false;
    }
}
