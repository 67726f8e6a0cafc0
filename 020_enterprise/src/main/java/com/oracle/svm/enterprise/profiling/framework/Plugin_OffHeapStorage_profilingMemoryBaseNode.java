/*
 * Folds a profilingMemoryBaseNode() call on a constant InstrumentationData.OffHeapStorage receiver
 * into an object constant that wraps the FloatingNode the host method returns. execute first bails
 * out when disabled, then defers through a replacement node if asked, then folds when the receiver
 * is a constant, and otherwise defers once more or returns false. Returning false means the call
 * is not intercepted and stays a normal invocation.
 */
package com.oracle.svm.enterprise.profiling.framework;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

// Checkstyle: stop
//@formatter:off
final class Plugin_OffHeapStorage_profilingMemoryBaseNode extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    Plugin_OffHeapStorage_profilingMemoryBaseNode(GeneratedPluginInjectionProvider injection) {
        super("profilingMemoryBaseNode", new Type[]{InvocationPlugin.Receiver.class});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @SuppressWarnings("try")
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_OffHeapStorage_profilingMemoryBaseNode.FUNCTION);
            return true;
        }

        ValueNode arg0 = args[0];
        if (arg0.isConstant()) {
            // asObject turns the receiver constant back into the host OffHeapStorage instance, and
            // the assert checks that it maps to a real object, since calling the method on null
            // would throw.
            InstrumentationData.OffHeapStorage value1 = snippetReflection.asObject(InstrumentationData.OffHeapStorage.class, arg0.asJavaConstant());
            assert value1 != null;
            FloatingNode result = value1.profilingMemoryBaseNode();
            // forObject wraps the returned FloatingNode itself as a compiler constant; forConstant
            // creates the ConstantNode for the graph under construction, and it is pushed as the
            // call's Object-kind result.
            ConstantNode constantNode = ConstantNode.forConstant(snippetReflection.forObject(result), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, constantNode);
            return true;
        }

        // This point is reached only when the receiver is not a constant, and deferring hands the
        // call to the replacement node instead of leaving it unfolded.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_OffHeapStorage_profilingMemoryBaseNode.FUNCTION);
            return true;
        }
        // The assertion fails when the builder cannot defer this plugin, naming the builder class
        // and receiver node; otherwise false leaves the call untouched.
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + arg0;
        return false;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
//@formatter:on
 // Checkstyle: resume
