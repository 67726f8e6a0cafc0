/*
 * Turns a call to the six-argument copyRawMemory node intrinsic into a RawMemoryCopyNode during
 * graph building. The injected SnippetReflectionProvider converts the constant JavaKind and Enum
 * arguments into host objects. The kind, the disjoint flag and the mode must each be constants,
 * while the three Word operands are passed through as they are. If any of these three is not
 * constant, the call goes to CopyNodeEnumReplacement.FUNCTION when the builder asks for deferral;
 * otherwise the plugin returns false.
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

/**
 * Plugin for the copyRawMemory intrinsic that takes an additional constant {@link Enum} argument.
 */
final class CopyRawMemoryEnumPlugin extends GeneratedNodeIntrinsicInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    CopyRawMemoryEnumPlugin(GeneratedPluginInjectionProvider injection) {
        // Parameter types must match the intrinsic's signature in order: kind, disjoint, three
        // Words, then the mode.
        super("copyRawMemory", JavaKind.class, boolean.class, Word.class, Word.class, Word.class, Enum.class);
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
        // Checks run in argument order (kind, disjoint, mode), so the first non-constant one
        // decides which deferral branch runs.
        if (args[0].isConstant()) {
            JavaKind kind = snippetReflection.asObject(JavaKind.class, args[0].asJavaConstant());
            assert kind != null;
            if (args[1].isConstant()) {
                // The boolean arrives as an int constant: any nonzero value, such as 1, means
                // disjoint, and 0 means not.
                boolean disjoint = args[1].asJavaConstant().asInt() != 0;
                ValueNode first = args[2];
                ValueNode second = args[3];
                ValueNode third = args[4];
                if (args[5].isConstant()) {
                    Enum<?> mode = snippetReflection.asObject(Enum.class, args[5].asJavaConstant());
                    assert mode != null;
                    b.add(new RawMemoryCopyNode(kind, disjoint, first, second, third, mode));
                    return true;
                } else if (b.shouldDeferPlugin(this)) {
                    b.replacePlugin(this, target, args, CopyNodeEnumReplacement.FUNCTION);
                    return true;
                }
                // Reached when the mode is not constant and deferral was not chosen; the assertion
                // requires that the builder could at least have deferred, and reports the builder
                // class and the argument.
                assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[5];
                return false;
            } else if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, target, args, CopyNodeEnumReplacement.FUNCTION);
                return true;
            }
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[1];
            return false;
        } else if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, target, args, CopyNodeEnumReplacement.FUNCTION);
            return true;
        }
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
        return false;
    }
}
