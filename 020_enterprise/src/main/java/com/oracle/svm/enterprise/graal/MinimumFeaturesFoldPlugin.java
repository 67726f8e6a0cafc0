/*
 * Replaces calls to StringCodepointStubs.StringCodepointIndexToByteIndexNode_getMinimumFeatures
 * during graph building with an object constant. The constant is the EnumSet the method returns at
 * build time. When the builder asks to defer, the plugin hands MinimumFeaturesReplacement.FUNCTION
 * to the builder, and that function does the same folding later.
 */
package com.oracle.svm.enterprise.graal;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.EnumSet;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * {@link Fold} plugin that replaces the call with a {@link ConstantNode constant} created from the
 * result returned by
 * {@link StringCodepointStubs#StringCodepointIndexToByteIndexNode_getMinimumFeatures}, or defers
 * the replacement when the builder requests it.
 */
final class MinimumFeaturesFoldPlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Turns the host EnumSet into a constant that can be embedded in the graph.
     */
    private final SnippetReflectionProvider snippetReflection;

    MinimumFeaturesFoldPlugin(GeneratedPluginInjectionProvider injection) {
        // The empty Type array matches only the no-argument form of the method.
        super("StringCodepointIndexToByteIndexNode_getMinimumFeatures", new Type[0]);
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call in the graph unfolded.
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        // Deferral records the replacement function and reports the call as handled, so nothing is
        // pushed yet.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, MinimumFeaturesReplacement.FUNCTION);
            return true;
        }
        // Get the value from StringCodepointStubs.StringCodepointIndexToByteIndexNode_getMinimumFeatures.
        EnumSet result = StringCodepointStubs.StringCodepointIndexToByteIndexNode_getMinimumFeatures();

        // The folded value is pushed as a constant.
        ConstantNode value = ConstantNode.forConstant(snippetReflection.forObject(result), b.getMetaAccess(), b.getGraph());
        // Pushed as an Object kind because the folded value is an EnumSet reference.
        b.push(JavaKind.Object, value);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        // Marks this plugin as serving @Fold methods.
        return Fold.class;
    }
}
