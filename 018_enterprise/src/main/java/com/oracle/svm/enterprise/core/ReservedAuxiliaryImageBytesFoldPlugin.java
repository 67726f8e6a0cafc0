/*
 * Replaces calls to DebugOptions.getReservedAuxiliaryImageBytes with the value read at build time.
 * Direct folding pushes the word as an object constant; when the builder defers plugins, the call
 * goes to ReservedAuxiliaryImageBytesReplacement, which repeats the same computation later.
 */
package com.oracle.svm.enterprise.core;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import org.graalvm.word.UnsignedWord;

final class ReservedAuxiliaryImageBytesFoldPlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Fetched once from the injection provider and used to wrap the word result as a constant.
     */
    private final SnippetReflectionProvider snippetReflection;

    ReservedAuxiliaryImageBytesFoldPlugin(GeneratedPluginInjectionProvider injection) {
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // A disabled plugin returns false, so the call is compiled as a normal invocation.
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        // Returning true after replacePlugin tells the builder the call is handled, even though
        // the constant is produced later.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ReservedAuxiliaryImageBytesReplacement.instance);
            return true;
        }

        // The option is read here, at build time, so its value is frozen into the graph.
        UnsignedWord reservedAuxiliaryImageBytes = DebugOptions.getReservedAuxiliaryImageBytes();
        ConstantNode valueNode = ConstantNode.forConstant(snippetReflection.forObject(reservedAuxiliaryImageBytes), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, valueNode);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
