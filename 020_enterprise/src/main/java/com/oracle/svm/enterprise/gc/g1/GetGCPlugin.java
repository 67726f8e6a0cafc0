/*
 * Folds getGC(), an instance method whose receiver arrives as args[0], into the GC object of a
 * GcRuntime that is known during building. Only a constant receiver can be folded. Its host
 * GcRuntime is recovered through SnippetReflectionProvider and asked for its collector, and the
 * result is pushed as an object constant. A non-constant receiver is handed to GetGcFunction when
 * deferral is wanted; otherwise it is left as a normal call by returning false.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.heap.GC;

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

final class GetGCPlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Converts in both directions: asObject turns the receiver constant into a host object, and
     * forObject turns the result back into a constant.
     */
    private final SnippetReflectionProvider snippetReflection;

    GetGCPlugin(GeneratedPluginInjectionProvider injection) {
        // Receiver.class in the signature makes the first argument the receiver, which is why
        // execute reads args[0].
        super("getGC", new Type[] {Receiver.class});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) return false;
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, GetGcFunction.FUNCTION);
            return true;
        }
        // Folding needs the actual receiver object; a receiver computed at run time has no host
        // value on which to call getGC.
        if (args[0].isConstant()) {
            final GcRuntime gcRuntime = (GcRuntime) snippetReflection.asObject(GcRuntime.class, args[0].asJavaConstant());
            // The cast and the assertion require the constant receiver to unwrap to a GcRuntime
            // object.
            assert gcRuntime != null;
            final GC collector = gcRuntime.getGC();
            final ConstantNode instanceNode = ConstantNode.forConstant(snippetReflection.forObject(collector), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, instanceNode);
            return true;
        } else {
            if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, targetMethod, args, GetGcFunction.FUNCTION);
                return true;
            } else {
                // Here the call stays an invoke. The assertion checks that this builder could have
                // deferred, and its message gives the builder class and the receiver node.
                assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
                return false;
            }
        }
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
