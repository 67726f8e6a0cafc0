/*
 * Folds getRuntimeCodeInfoGCSupport(), an instance method of GcRuntime, into the
 * RuntimeCodeInfoGCSupport object of a receiver known during building. A constant args[0] is
 * unwrapped to the host GcRuntime through SnippetReflectionProvider. The support object it returns
 * is wrapped back as a constant and pushed with Object kind. A non-constant receiver goes to
 * RuntimeCodeInfoGcSupportFunction under deferral, or is left as a normal call by returning false.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.heap.RuntimeCodeInfoGCSupport;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class RuntimeCodeInfoGCSupportPlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Converts the receiver constant into a host object and the returned support object back into
     * a constant.
     */
    private final SnippetReflectionProvider snippetReflection;

    RuntimeCodeInfoGCSupportPlugin(GeneratedPluginInjectionProvider injection) {
        // Receiver.class puts the receiver of the instance call in args[0].
        super("getRuntimeCodeInfoGCSupport", new Type[] {Receiver.class});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) return false;

        // Deferral is tested before the receiver is examined, so a deferred build never touches
        // the host GcRuntime.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, RuntimeCodeInfoGcSupportFunction.FUNCTION);
            return true;
        }
        // Only a constant receiver gives a host object whose support instance can be fetched
        // during building.
        if (args[0].isConstant()) {
            final GcRuntime gcRuntime = (GcRuntime) snippetReflection.asObject(GcRuntime.class, args[0].asJavaConstant());
            assert gcRuntime != null;
            // The support object belongs to this particular receiver; every execution of the call
            // site sees the object fetched here.
            final RuntimeCodeInfoGCSupport runtimeCodeInfoGCSupport = gcRuntime.getRuntimeCodeInfoGCSupport();
            final ConstantNode collectorNode = ConstantNode.forConstant(snippetReflection.forObject(runtimeCodeInfoGCSupport), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, collectorNode);
            return true;
        } else if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, RuntimeCodeInfoGcSupportFunction.FUNCTION);
            return true;
        } else {
            // Returning false keeps the invoke; the assertion checks that the builder could defer,
            // and reports its class and the receiver node.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
            return false;
        }
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
