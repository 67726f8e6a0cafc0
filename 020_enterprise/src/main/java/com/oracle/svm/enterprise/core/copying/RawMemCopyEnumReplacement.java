/*
 * Deferred counterpart of RawMemCopyEnumIntrinsicPlugin, run when the recorded call is revisited;
 * it repeats that plugin's checks and decoding and emits the same six-argument RawMemCopyNode.
 * Arguments 0, 1 and 5 must be constants by then, and if any is not, replace returns false and
 * adds nothing. The SnippetReflectionProvider comes from the injected arguments of Replacements,
 * since this class keeps no field for it.
 */
package com.oracle.svm.enterprise.core.copying;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaKind;

final class RawMemCopyEnumReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * Stateless shared instance that the enum plugin hands to replacePlugin.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new RawMemCopyEnumReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> arguments) {
        if (!arguments.get(0).isConstant()) {
            return false;
        }
        JavaKind kind = (JavaKind) replacements.getInjectedArgument(SnippetReflectionProvider.class).asObject(JavaKind.class, arguments.get(0).asJavaConstant());
        assert kind != null;
        if (!arguments.get(1).isConstant()) {
            return false;
        }
        // Any nonzero int means forward.
        boolean forward = arguments.get(1).asJavaConstant().asInt() != 0;
        ValueNode from = arguments.get(2);
        ValueNode to = arguments.get(3);
        ValueNode size = arguments.get(4);
        if (!arguments.get(5).isConstant()) {
            return false;
        }
        Enum<?> enumValue = (Enum<?>) replacements.getInjectedArgument(SnippetReflectionProvider.class)
                        .asObject(Enum.class, arguments.get(5).asJavaConstant());
        assert enumValue != null;

        b.add(new RawMemCopyNode(kind, forward, from, to, size, enumValue));
        return true;
    }
}
