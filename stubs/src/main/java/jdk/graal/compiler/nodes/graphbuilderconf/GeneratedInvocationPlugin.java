// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.graphbuilderconf;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/** A plugin generated for an annotated method; {@link #getSource} names the annotation. */
public abstract class GeneratedInvocationPlugin extends InvocationPlugin {
    public GeneratedInvocationPlugin(String name, Type... argumentTypes) {
        super(name, argumentTypes);
    }

    public abstract Class<? extends Annotation> getSource();

    /** An injected argument is passed as null by the caller and supplied by the plugin. */
    protected boolean checkInjectedArgument(GraphBuilderContext b, jdk.graal.compiler.nodes.ValueNode arg, jdk.vm.ci.meta.ResolvedJavaMethod foldAnnotatedMethod) {
        return arg.isNullConstant();
    }
}
