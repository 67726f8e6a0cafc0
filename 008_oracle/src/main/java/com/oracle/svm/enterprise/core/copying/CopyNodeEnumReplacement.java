/*
 * Replacement function that turns a six-argument call into a RawMemoryCopyNode that also carries
 * an enum. The first, second and sixth arguments must be compile-time constants, while the source,
 * destination and byte count pass through as graph values. Returning false reports that no
 * replacement was made.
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
 * Adds a {@link RawMemoryCopyNode} once the element kind, the direction and the enum argument are
 * constants.
 */
final class CopyNodeEnumReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new CopyNodeEnumReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The first argument must be a constant wrapping a JavaKind; if it is not, nothing is
        // added to the graph.
        if (!args.get(0).isConstant()) {
            return false;
        }
        // The injected snippet reflection provider turns each constant back into the host object
        // it wraps, here the JavaKind and later the enum.
        SnippetReflectionProvider snippetReflectionProvider = injection.getInjectedArgument(SnippetReflectionProvider.class);
        JavaKind kind = snippetReflectionProvider.asObject(JavaKind.class, args.get(0).asJavaConstant());
        assert kind != null;
        if (!args.get(1).isConstant()) {
            return false;
        }
        // Direction is encoded as an int: any nonzero value, such as 1, means forward, and 0 means
        // backward.
        boolean forward = args.get(1).asJavaConstant().asInt() != 0;
        ValueNode from = args.get(2);
        ValueNode to = args.get(3);
        ValueNode byteCount = args.get(4);
        if (!args.get(5).isConstant()) {
            return false;
        }
        // Argument 5 is unwrapped as a plain Enum, so a constant of any enum type is accepted.
        Enum<?> guardedByEnum = snippetReflectionProvider.asObject(Enum.class, args.get(5).asJavaConstant());
        assert guardedByEnum != null;
        b.add(new RawMemoryCopyNode(kind, forward, from, to, byteCount, guardedByEnum));
        return true;
    }
}
