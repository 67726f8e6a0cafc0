/*
 * Turns a call to RawObjectMemCopyNode.copyRawObjects into graph nodes once its arguments are
 * known. replace reads the disjoint flag from args[0] and passes it, with the other five
 * arguments, to RawObjectMemCopyNode.intrinsify, which adds the nodes to the builder context. It
 * returns false when args[0] is still not a constant or when intrinsify declines, so the call
 * stays in place.
 */
package com.oracle.svm.enterprise.core.copying;

import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

/**
 * Plugin replacement function for {@link RawObjectMemCopyNode#copyRawObjects}.
 */
@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_RawObjectMemCopyNode_copyRawObjects implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_RawObjectMemCopyNode_copyRawObjects();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {

        // Only args[0] has to be a constant. Any nonzero int counts as disjoint, so a constant 1
        // gives true and 0 gives false. The other arguments pass through as graph values.
        if (args[0].isConstant()) {
            /* Start substitution of the 'disjoint' method parameter */
            boolean disjoint = args[0].asJavaConstant().asInt() != 0;
            /* End substitution of the 'disjoint' method parameter */

            ValueNode src = args[1];

            ValueNode srcOffset = args[2];

            ValueNode dest = args[3];

            ValueNode destOffset = args[4];

            ValueNode size = args[5];

            boolean succeeded = RawObjectMemCopyNode.intrinsify(b, disjoint, src, srcOffset, dest, destOffset, size);

            if (succeeded) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
