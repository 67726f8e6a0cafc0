/*
 * Replaces a call whose first argument is a constant ForeignCallDescriptor with a foreign call
 * node in the graph being built, passing the other two arguments through. A non-constant
 * descriptor leaves the call unreplaced.
 */
package com.oracle.svm.enterprise.core.monitor;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_EnterpriseMonitorSnippets_callSlowPathMonitorExit implements PluginReplacementNode.ReplacementFunction {

    /**
     * The class holds no state, so this one shared instance serves every replacement.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_EnterpriseMonitorSnippets_callSlowPathMonitorExit();

    @Override
    @SuppressWarnings("try")
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        Stamp stamp = injection.getInjectedStamp(void.class);
        // The descriptor has to be known while the graph is built; returning false means no
        // replacement was made.
        if (!args[0].isConstant()) {
            return false;
        }
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        // Snippet reflection turns the constant back into the descriptor object.
        ForeignCallDescriptor d = snippetReflection.asObject(ForeignCallDescriptor.class, args[0].asJavaConstant());
        assert d != null;
        ValueNode v0 = args[1];
        ValueNode v1 = args[2];
        // The call node gets a void stamp and takes exactly args[1] and args[2] as arguments, and
        // the result of intrinsify is returned unchanged.
        if (ForeignCallNode.intrinsify(b, stamp, d, new ValueNode[]{v0, v1})) {
            return true;
        }
        return false;
    }

}
