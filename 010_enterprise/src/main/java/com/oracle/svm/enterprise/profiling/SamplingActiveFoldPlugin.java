/*
 * Folds calls to the no-argument ProfilingFeature.isSamplingActive() into an int constant: 1 when
 * sampling is active and 0 otherwise. execute returns false when the plugin is disabled. It defers
 * to SamplingActiveReplacementFunction when the builder asks. Otherwise it evaluates the flag at
 * once and pushes the constant.
 */
package com.oracle.svm.enterprise.profiling;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;

final class SamplingActiveFoldPlugin extends GeneratedFoldInvocationPlugin {

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, SamplingActiveReplacementFunction.FUNCTION);
            return true;
        }
        boolean value = ProfilingFeature.isSamplingActive();
        // The boolean is encoded as an int constant and pushed with JavaKind.Int, because the
        // graph represents booleans as ints; for example, true becomes 1.
        ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(value ? 1 : 0), b.getMetaAccess(), b.getGraph());

        b.push(JavaKind.Int, node);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    SamplingActiveFoldPlugin() {
        // The name and the empty parameter list must match the static method on ProfilingFeature
        // that this plugin is registered for.
        super("isSamplingActive", new Type[0]);
    }
}
