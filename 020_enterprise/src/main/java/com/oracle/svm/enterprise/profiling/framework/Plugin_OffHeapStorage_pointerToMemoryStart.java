/*
 * Replaces a call to pointerToMemoryStart() on an InstrumentationData.OffHeapStorage receiver with
 * an object constant holding the CGlobalData that the call returns, computed on the host while the
 * graph is built. execute keeps a fixed order: give up if the plugin is disabled, defer if the
 * builder asks, fold if the receiver is a constant, and otherwise try to defer again. Only a
 * constant receiver lets the method run at build time; any other path either hands the call to a
 * replacement node or declines it.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.core.c.CGlobalData;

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

// Checkstyle: stop
//@formatter:off
final class Plugin_OffHeapStorage_pointerToMemoryStart extends GeneratedFoldInvocationPlugin {

    /**
     * Converts between compiler constants and host objects in both directions; it is taken from
     * the injection provider once, at construction.
     */
    private final SnippetReflectionProvider snippetReflection;

    Plugin_OffHeapStorage_pointerToMemoryStart(GeneratedPluginInjectionProvider injection) {
        // The single Receiver entry marks an instance method with no other parameters, so args[0]
        // holds the receiver node while the receiver parameter itself goes unused.
        super("pointerToMemoryStart", new Type[]{InvocationPlugin.Receiver.class});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @SuppressWarnings("try")
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        // When the builder asks for deferral, a replacement node made from FUNCTION stands in for
        // the call and the fold is done by that node instead of here.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_OffHeapStorage_pointerToMemoryStart.FUNCTION);
            return true;
        }

        ValueNode arg0 = args[0];
        if (arg0.isConstant()) {
            InstrumentationData.OffHeapStorage value1 = snippetReflection.asObject(InstrumentationData.OffHeapStorage.class, arg0.asJavaConstant());
            assert value1 != null;
            CGlobalData result = value1.pointerToMemoryStart();
            ConstantNode constantNode = ConstantNode.forConstant(snippetReflection.forObject(result), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, constantNode);
            return true;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_OffHeapStorage_pointerToMemoryStart.FUNCTION);
            return true;
        }
        // The assertion fails if this builder cannot defer the plugin, and it reports the builder
        // class and receiver node; with assertions off, false leaves the call as an ordinary
        // invocation.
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
