/*
 * Carries out the deferred fold of ProfilingRuntimeProfile.metadata(). When the receiver argument
 * is constant, it converts the receiver back into the ProfilingRuntimeProfile object, calls
 * metadata() during compilation and pushes the resulting ProfilingMetadataView as an object
 * constant. A receiver that is not constant makes it return false without pushing anything.
 */
package com.oracle.svm.enterprise.profiling.profiles;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaKind;

final class PluginReplacementNode_ProfilingRuntimeProfile_metadata implements PluginReplacementNode.ReplacementFunction {
    /**
     * The class has no fields, so this one shared object serves every replacement.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_ProfilingRuntimeProfile_metadata();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp invokeReturnStamp, NodeInputList<ValueNode> r) {
        // Only a constant receiver can be evaluated during compilation.
        if (r.get(0).isConstant()) {
            com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile arg0cst = (com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile) ((SnippetReflectionProvider) replacements.getInjectedArgument(SnippetReflectionProvider.class)).asObject(
                            com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile.class, r.get(0).asJavaConstant());
            // Fails when assertions are enabled if the constant maps to no object.
            assert arg0cst != null;
            com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadataView result = arg0cst.metadata();
            ConstantNode node = ConstantNode.forConstant(((SnippetReflectionProvider) replacements.getInjectedArgument(SnippetReflectionProvider.class)).forObject(result),
                            b.getMetaAccess(),
                            b.getGraph());
            b.push(JavaKind.Object, node);
            return true;
        }
        return false;

    }

}
