/*
 * Folds calls to the no-argument haveAssertions method during graph building. If the plugin is
 * disabled, the call stays a normal invocation. If the builder asks to defer,
 * AssertionsFlagReplacement.FUNCTION is registered instead; otherwise the call becomes the
 * constant from PersistedCodeInstaller.haveAssertions.
 */
package com.oracle.svm.enterprise.core.auximage;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class HaveAssertionsPlugin extends GeneratedFoldInvocationPlugin {
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, AssertionsFlagReplacement.FUNCTION);
            return true;
        }
        // The boolean is pushed as an int to match JavaKind.Int: true becomes 1 and false becomes
        // 0.
        ConstantNode replacementNode = ConstantNode.forConstant(JavaConstant.forInt(PersistedCodeInstaller.haveAssertions() ? 1 : 0), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, replacementNode);
        return true;
    }

    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    HaveAssertionsPlugin() {
        super("haveAssertions", new Type[]{});
    }
}
