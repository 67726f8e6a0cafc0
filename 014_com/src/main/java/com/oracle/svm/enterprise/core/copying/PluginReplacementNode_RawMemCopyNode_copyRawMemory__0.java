package com.oracle.svm.enterprise.core.copying;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;
import jdk.vm.ci.meta.JavaKind;

/**
 * Plugin replacement function for {@link RawMemCopyNode#copyRawMemory}.
 */
@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_RawMemCopyNode_copyRawMemory__0 implements PluginReplacementNode.ReplacementFunction {

    /**
     * Shared stateless instance that deferred plugin nodes point to, so one object serves every
     * call site.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_RawMemCopyNode_copyRawMemory__0();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {

        // The kind must be a compile-time constant; without it there is nothing to build, and
        // false leaves the call for later processing.
        if (args[0].isConstant()) {
            /* Start substitution of the 'kind' method parameter */
            SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
            JavaKind kind = snippetReflection.asObject(JavaKind.class, args[0].asJavaConstant());
            /* End substitution of the 'kind' method parameter */
            assert kind != null;

            /* Start substitution of the 'disjoint' method parameter */
            if (!args[1].isConstant()) {
                // Cannot replace here, needs further inputs to be processed.
                return false;
            }
            // Booleans arrive as int constants, so any non-zero value means disjoint.
            boolean disjoint = args[1].asJavaConstant().asInt() != 0;
            /* End substitution of the 'disjoint' method parameter */

            ValueNode src = args[2];

            ValueNode dest = args[3];

            ValueNode size = args[4];

            // src, dest and size may stay non-constant; only kind and disjoint are folded into the
            // node.
            RawMemCopyNode node = new RawMemCopyNode(kind, disjoint, src, dest, size);

            b.add(node);

            return true;
        } else {
            return false;
        }
    }
}
