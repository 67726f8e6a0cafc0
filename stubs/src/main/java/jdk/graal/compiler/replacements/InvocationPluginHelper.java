// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements;

import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/** Builds the control flow of an invocation plugin that may fall back to calling the method itself. */
public class InvocationPluginHelper implements AutoCloseable {
    private final GraphBuilderContext b;
    private final ResolvedJavaMethod targetMethod;

    public InvocationPluginHelper(GraphBuilderContext b, ResolvedJavaMethod targetMethod) {
        this.b = b;
        this.targetMethod = targetMethod;
    }

    /** Calls the method itself, with the given probability, when the condition does not hold. */
    public void doFallbackIfNot(LogicNode condition, double probability) {
        // Throws in this stub; the compiler's helper builds the fallback branch.
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    /** Returns the value of that kind from the intrinsic, merged with the fallback's return. */
    public void emitFinalReturn(JavaKind kind, ValueNode value) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    @Override
    public void close() {
    }
}
