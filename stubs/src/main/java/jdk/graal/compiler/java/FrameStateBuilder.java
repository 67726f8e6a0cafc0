// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.java;

import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.StateSplit;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.nodes.AbstractMergeNode;

public class FrameStateBuilder {
    /**
     * Ignores its arguments, and the methods below throw or give null, whereas the compiler's
     * builder tracks a method's locals and stack.
     */
    public FrameStateBuilder(CoreProviders providers, ResolvedJavaMethod method, StructuredGraph graph) {
    }

    public void initializeForMethodStart(Assumptions assumptions, boolean eagerResolve, GraphBuilderConfiguration.Plugins plugins) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public FrameState create(int bci, StateSplit forStateSplit) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public ValueNode loadLocal(int i, JavaKind slotKind) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public Object create(Object arg0, AbstractMergeNode arg1) { return null; }
}
