// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.graphbuilderconf;

import java.util.function.Supplier;

import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * What a plugin can do to the graph the compiler builds from bytecode; the compiler's graph builder
 * implements it.
 */
public interface GraphBuilderContext extends CoreProviders, GraphBuilderTool {
    <T extends ValueNode> T add(T value);

    <T extends ValueNode> T addPush(JavaKind kind, T value);

    void push(JavaKind kind, ValueNode value);

    StructuredGraph getGraph();

    ResolvedJavaMethod getMethod();

    boolean isPluginEnabled(GeneratedInvocationPlugin plugin);

    /** Whether the plugin may be replaced by a {@link PluginReplacementNode} at all. */
    boolean canDeferPlugin(GeneratedInvocationPlugin plugin);

    /** Whether the plugin is to be replaced by a {@link PluginReplacementNode} now. */
    boolean shouldDeferPlugin(GeneratedInvocationPlugin plugin);

    void replacePlugin(GeneratedInvocationPlugin plugin, ResolvedJavaMethod targetMethod, ValueNode[] args, PluginReplacementNode.ReplacementFunction replacementFunction);

    /** Folds a call to the constant that the supplier computes, as a node of the graph. */
    ValueNode executeFold(ResolvedJavaMethod targetMethod, ValueNode[] args, Supplier<JavaConstant> fold);

    /** Whether the plugin may fall back to a call of the method it intrinsifies. */
    boolean canInvokeFallback();

    /** Makes the call of the replaced invoke go through the given call target, pushing its result of that kind. */
    void handleReplacedInvoke(CallTargetNode callTarget, JavaKind resultType);
}
