// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/** Stands for a plugin call whose replacement is deferred until the graph is decoded. */
public class PluginReplacementNode {
    /**
     * Does the deferred replacement. The parts implement the form of their compiler version; a
     * form an implementation does not handle leaves the call in place (returns false).
     */
    public interface ReplacementFunction {
        default boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp stamp, NodeInputList<ValueNode> args) {
            return false;
        }

        default boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
            return false;
        }

        default boolean replace(GraphBuilderContext b, ResolvedJavaMethod targetMethod, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
            return false;
        }

        default boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> args) {
            return false;
        }
    }
}
