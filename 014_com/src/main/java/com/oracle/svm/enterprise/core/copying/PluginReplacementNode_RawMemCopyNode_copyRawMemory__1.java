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
final class PluginReplacementNode_RawMemCopyNode_copyRawMemory__1 implements PluginReplacementNode.ReplacementFunction {

    /**
     * Shared stateless instance used by deferred plugin nodes for the six-argument form.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_RawMemCopyNode_copyRawMemory__1();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {

        // Kind, disjoint and condition must all be constants before a node can be built; each
        // missing constant returns false so the replacement is tried again later.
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
            boolean disjoint = args[1].asJavaConstant().asInt() != 0;
            /* End substitution of the 'disjoint' method parameter */

            ValueNode src = args[2];

            ValueNode dest = args[3];

            ValueNode size = args[4];

            /* Start substitution of the 'condition' method parameter */
            if (!args[5].isConstant()) {
                // Cannot replace here, needs further inputs to be processed.
                return false;
            }
            // The provider is fetched again here, though the call returns the same kind of
            // injected argument as above.
            snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
            // The condition is read as a plain Enum, so any enum constant passes here; only null
            // is rejected, and only by the assert.
            Enum condition = snippetReflection.asObject(Enum.class, args[5].asJavaConstant());
            /* End substitution of the 'condition' method parameter */
            assert condition != null;

            // Same as the five-argument form, plus the condition carried into the node.
            RawMemCopyNode node = new RawMemCopyNode(kind, disjoint, src, dest, size, condition);

            b.add(node);

            return true;
        } else {
            return false;
        }
    }
}
