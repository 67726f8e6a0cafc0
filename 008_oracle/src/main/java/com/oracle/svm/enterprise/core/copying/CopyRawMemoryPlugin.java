/*
 * Graph-builder plugin for the five-argument copyRawMemory node intrinsic. Once both the JavaKind
 * and the disjoint flag are constants, it adds a RawMemoryCopyNode with the three Word operands as
 * given, and that node takes the kind's array location as its memory location. Otherwise it hands
 * the call to CopyNodeKindReplacement.FUNCTION when the builder asks for deferral. If the builder
 * does not ask, it returns false and the call is not intrinsified here.
 */
package com.oracle.svm.enterprise.core.copying;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.graal.compiler.word.Word;

final class CopyRawMemoryPlugin extends GeneratedNodeIntrinsicInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    CopyRawMemoryPlugin(GeneratedPluginInjectionProvider injection) {
        // Same signature as the enum variant minus the trailing mode, so each plugin matches a
        // different overload.
        super("copyRawMemory", JavaKind.class, boolean.class, Word.class, Word.class, Word.class);
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod target, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (args[0].isConstant()) {
            JavaKind kind = snippetReflection.asObject(JavaKind.class, args[0].asJavaConstant());
            assert kind != null;
            if (args[1].isConstant()) {
                // A nonzero int constant, e.g. 1, becomes disjoint = true; 0 becomes false.
                b.add(new RawMemoryCopyNode(kind, args[1].asJavaConstant().asInt() != 0, args[2], args[3], args[4]));
                return true;
            } else if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, target, args, CopyNodeKindReplacement.FUNCTION);
                return true;
            }
            // Fallthrough when the flag is not constant and deferral was not chosen; the assertion
            // requires that the builder could have deferred.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[1];
            return false;
        } else if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, target, args, CopyNodeKindReplacement.FUNCTION);
            return true;
        }
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
        return false;
    }
}
