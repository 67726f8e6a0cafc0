/*
 * Invocation plugin tied to the Fold annotation that replaces calls to
 * InstrumentationData.singleton() with the singleton as a constant. In execute, a disabled plugin
 * leaves the call alone. When the builder asks for deferral, the plugin records
 * PluginReplacementNode_InstrumentationData_singleton.FUNCTION, which repeats the same folding
 * later. Otherwise it folds at once. The SnippetReflectionProvider is resolved once, at
 * construction.
 */
package com.oracle.svm.enterprise.profiling.framework;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

// @formatter:off

final class Plugin_InstrumentationData_singleton extends GeneratedFoldInvocationPlugin {

    /**
     * This is fetched once from the injection provider and reused to turn the host result into a
     * constant on every execute call.
     */
    private final SnippetReflectionProvider snippetReflection;

    Plugin_InstrumentationData_singleton(GeneratedPluginInjectionProvider injection) {
        // An empty type array matches the static, no-argument singleton() call.
        super("singleton", new Type[] {});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        // Reports that this plugin implements the Fold annotation.
        return Fold.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // False returns the call to normal handling when this plugin is not enabled in the current
        // builder.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // Deferral hands the folding to the replacement function, so the call is rewritten later
        // with the identical result; returning true here means the call was handled.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_InstrumentationData_singleton.FUNCTION);
            return true;
        }
        {
            {
                // No argument can block the fold, so this path always pushes a constant and
                // returns true.
                final InstrumentationData folded = InstrumentationData.singleton();
                    Constant res = snippetReflection.forObject(folded);
                    ConstantNode cn = ConstantNode.forConstant(res, b.getMetaAccess(), b.getGraph());
                    b.push(JavaKind.Object, cn);
                    return true;
            }
        }
    }
}
