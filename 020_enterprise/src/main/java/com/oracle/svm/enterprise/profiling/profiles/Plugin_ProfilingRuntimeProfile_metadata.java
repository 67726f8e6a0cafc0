/*
 * Folds calls to ProfilingRuntimeProfile.metadata() while the compiler builds a graph. When the
 * receiver is a constant, the plugin calls metadata() at build time and pushes the result as an
 * object constant. Otherwise it either hands the call to a replacement node, when the context asks
 * for deferral, or declines. The injected SnippetReflectionProvider converts between compiler
 * constants and host objects in both directions.
 */
package com.oracle.svm.enterprise.profiling.profiles;

import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadataView;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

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
 * Generated graph builder plugin that folds {@link ProfilingRuntimeProfile#metadata()}.
 */
final class Plugin_ProfilingRuntimeProfile_metadata extends GeneratedFoldInvocationPlugin {

    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    private final SnippetReflectionProvider snippetReflection;

    Plugin_ProfilingRuntimeProfile_metadata(GeneratedPluginInjectionProvider injection) {
        // The only parameter type is the receiver, so args[0] always holds the profile instance
        // being queried.
        super("metadata", new Type[]{InvocationPlugin.Receiver.class});
        snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    public boolean execute(GraphBuilderContext context, ResolvedJavaMethod targetMethod, Receiver unused, ValueNode[] args) {
        if (!context.isPluginEnabled(this)) {
            return false;
        }
        // Deferral is checked before the constant test, so a deferring context gets a replacement
        // node even when the receiver is already constant.
        if (context.shouldDeferPlugin(this)) {
            context.replacePlugin(this, targetMethod, args, PluginReplacementNode_ProfilingRuntimeProfile_metadata.FUNCTION);
            return true;
        }
        if (args[0].isConstant()) {
            ProfilingRuntimeProfile profile = snippetReflection.asObject(ProfilingRuntimeProfile.class, args[0].asJavaConstant());
            assert profile != null;
            ProfilingMetadataView expandedValue;
            {
                expandedValue = profile.metadata();
            }
            // The view returned at build time is embedded as a graph constant, so later reads of
            // metadata() use this object rather than the field.
            ConstantNode foldedNode = ConstantNode.forConstant(snippetReflection.forObject(expandedValue), context.getMetaAccess(), context.getGraph());
            context.push(JavaKind.Object, foldedNode);
            return true;
        }
        if (context.shouldDeferPlugin(this)) {
            context.replacePlugin(this, targetMethod, args, PluginReplacementNode_ProfilingRuntimeProfile_metadata.FUNCTION);
            return true;
        }
        // Returning false leaves the call in place; the assertion expects this only in contexts
        // that could have deferred it.
        assert context.canDeferPlugin(this) : context.getClass().toString() + " " + args[0];
        return false;
    }

}
