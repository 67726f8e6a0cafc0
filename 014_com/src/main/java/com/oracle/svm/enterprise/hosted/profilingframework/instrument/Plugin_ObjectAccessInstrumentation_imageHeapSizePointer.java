/*
 * Folds the build-time call imageHeapSizePointer on a constant ObjectAccessInstrumentation into an
 * object constant of the graph being built. execute checks, in order, whether the context enables
 * the plugin and whether folding must be deferred, and only then folds through doExecute. The
 * injected SnippetReflectionProvider converts graph constants to host objects and host objects
 * back to constants.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import com.oracle.svm.core.c.CGlobalData;
import org.graalvm.nativeimage.c.type.CLongPointer;

/**
 * Folds calls to {@code ObjectAccessInstrumentation.imageHeapSizePointer()} into the constant it
 * returns for the constant receiver; a deferred call is folded later by {@link
 * PluginReplacementNode_ObjectAccessInstrumentation_imageHeapSizePointer}.
 */
final class Plugin_ObjectAccessInstrumentation_imageHeapSizePointer extends GeneratedFoldInvocationPlugin {
    /**
     * Fetched once from the injection provider at construction and shared by every fold this
     * plugin performs.
     */
    private final SnippetReflectionProvider snippetReflection;

    Plugin_ObjectAccessInstrumentation_imageHeapSizePointer(GeneratedPluginInjectionProvider injection) {
        super("imageHeapSizePointer", new Type[0]);
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    /**
     * False means the plugin declined, so the call is left to other handling. True means the call
     * was either folded now or recorded for a deferred fold.
     */
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_ObjectAccessInstrumentation_imageHeapSizePointer.FUNCTION);
            return true;
        }
        return doExecute(b, args, snippetReflection);
    }

    /**
     * args[0] must be a constant receiver, because asJavaConstant is read from it directly. The
     * CGlobalData that the receiver returns is wrapped by forObject and pushed as one Object-kind
     * ConstantNode. The method always returns true.
     */
    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        // The receiver is the first argument, a constant when the call folds.
        ObjectAccessInstrumentation receiver = snippetReflection.asObject(ObjectAccessInstrumentation.class, args[0].asJavaConstant());
        CGlobalData<CLongPointer> result = receiver.imageHeapSizePointer();
        b.push(JavaKind.Object, ConstantNode.forConstant(snippetReflection.forObject(result), b.getMetaAccess(), b.getGraph()));
        return true;
    }
}
