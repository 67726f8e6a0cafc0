/*
 * Replaces a call during graph building with a foreign call when the first argument is a
 * compile-time constant. That constant is read back as a ForeignCallDescriptor through the
 * injected SnippetReflectionProvider. It is then intrinsified with no arguments and the injected
 * stamp for long.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

/**
 * Generated node replacement objects for instrumentation.
 */
@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_InstrumentationSnippets_runtimeAllocateProfilingCountersMemory implements PluginReplacementNode.ReplacementFunction {

    /**
     * One stateless instance serves every use, since replace reads no instance state.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_InstrumentationSnippets_runtimeAllocateProfilingCountersMemory();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // The result stamp is the injected stamp for long, so the foreign call yields a 64-bit
        // value.
        Stamp stamp = injection.getInjectedStamp(long.class);
        // Only a constant can be turned back into a descriptor object; otherwise false reports
        // that nothing was replaced.
        if (args[0].isConstant()) {
            SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
            ForeignCallDescriptor foreignCall = snippetReflection.asObject(ForeignCallDescriptor.class, args[0].asJavaConstant());
            assert foreignCall != null;
            // The call is built with an empty argument array, so args[0] serves only as the
            // descriptor; a false result from intrinsify is passed on unchanged.
            if (ForeignCallNode.intrinsify(b, stamp, foreignCall, new ValueNode[0])) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
