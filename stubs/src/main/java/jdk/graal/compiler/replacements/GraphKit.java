// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements;

import java.util.List;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.java.FrameStateBuilder;
import jdk.graal.compiler.nodes.CallTargetNode.InvokeKind;
import jdk.graal.compiler.nodes.AbstractMergeNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.InvokeWithExceptionNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderTool;
import jdk.graal.compiler.phases.util.Providers;
import jdk.vm.ci.meta.ConstantReflectionProvider;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/** Builds a graph node by node; the control flow and calls are made only by the compiler. */
public class GraphKit implements GraphBuilderTool {
    protected final StructuredGraph graph;
    protected final Providers providers;

    protected GraphKit(StructuredGraph graph, Providers providers) {
        this.graph = graph;
        this.providers = providers;
    }

    public StructuredGraph getGraph() {
        return graph;
    }

    public MetaAccessProvider getMetaAccess() {
        return providers.getMetaAccess();
    }

    public ConstantReflectionProvider getConstantReflection() {
        return providers.getConstantReflection();
    }

    public <T extends Node> T unique(T node) {
        return graph.unique(node);
    }

    @Override
    public <T extends Node> T append(T node) {
        // Only adds the node to the graph, so a fixed node is not linked into any control flow in
        // this stub, unlike the compiler's GraphKit, which also makes an appended fixed node the
        // new last fixed node.
        return graph.add(node);
    }

    /** The declared method of that name and kind, which must be the only one. */
    public ResolvedJavaMethod findMethod(Class<?> declaringClass, String name, boolean isStatic) {
        java.lang.reflect.Method found = null;
        for (java.lang.reflect.Method m : declaringClass.getDeclaredMethods()) {
            if (m.getName().equals(name) && java.lang.reflect.Modifier.isStatic(m.getModifiers()) == isStatic) {
                if (found != null) {
                    throw new IllegalArgumentException("more than one method " + name + " in " + declaringClass.getName());
                }
                found = m;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no method " + name + " in " + declaringClass.getName());
        }
        return getMetaAccess().lookupJavaMethod(found);
    }

    public ResolvedJavaMethod findMethod(Class<?> declaringClass, String name, Class<?>... parameterTypes) {
        try {
            return getMetaAccess().lookupJavaMethod(declaringClass.getDeclaredMethod(name, parameterTypes));
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void startIf(LogicNode condition, double trueProbability) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public void thenPart() {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public void elsePart() {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public AbstractMergeNode endIf() {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public InvokeWithExceptionNode createInvokeWithExceptionAndUnwind(ResolvedJavaMethod method, InvokeKind invokeKind, FrameStateBuilder frameStateBuilder, int invokeBci, int exceptionEdgeBci,
                    ValueNode... args) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public InvokeWithExceptionNode createInvokeWithExceptionAndUnwind(ResolvedJavaMethod method, InvokeKind invokeKind, FrameStateBuilder frameStateBuilder, int bci, ValueNode... args) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public InvokeWithExceptionNode createInvokeWithExceptionAndUnwind(Class<?> declaringClass, String name, InvokeKind invokeKind, ValueNode... args) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public InvokeWithExceptionNode createJavaCallWithExceptionAndUnwind(InvokeKind invokeKind, ResolvedJavaMethod method, ValueNode... args) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public void createReturn(ValueNode returnValue, JavaKind returnKind) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public void mergeUnwinds() {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public FrameStateBuilder getFrameState() {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public int bci() {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public List<ValueNode> loadArguments(JavaType[] paramTypes) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }
}
