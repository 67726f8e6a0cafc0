/*
 * Replacement function that builds a plain RawMemoryCopyNode, with no guarding enum, from a
 * five-argument call. The source, destination and byte count nodes are wired into the copy
 * unchanged. If either the kind or the direction is not a constant, false is returned and nothing
 * is added.
 */
package com.oracle.svm.enterprise.core.copying;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Adds a {@link RawMemoryCopyNode} once the element kind and the direction are constants.
 */
final class CopyNodeKindReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new CopyNodeKindReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        if (!args.get(0).isConstant()) {
            return false;
        }
        // Snippet reflection unwraps the constant into the JavaKind object it holds; the assert
        // expects that object to be non-null.
        SnippetReflectionProvider snippetReflectionProvider = injection.getInjectedArgument(SnippetReflectionProvider.class);
        JavaKind kind = snippetReflectionProvider.asObject(JavaKind.class, args.get(0).asJavaConstant());
        assert kind != null;
        if (!args.get(1).isConstant()) {
            return false;
        }
        // A nonzero int, such as 1, gives a forward copy; 0 gives a backward one.
        boolean forward = args.get(1).asJavaConstant().asInt() != 0;
        ValueNode from = args.get(2);
        ValueNode to = args.get(3);
        ValueNode byteCount = args.get(4);
        b.add(new RawMemoryCopyNode(kind, forward, from, to, byteCount));
        return true;
    }
}
