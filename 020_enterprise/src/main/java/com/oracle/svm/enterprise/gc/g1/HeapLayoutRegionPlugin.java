package com.oracle.svm.enterprise.gc.g1;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Folds calls to the no-argument getRegionSize method of G1CommittedMemoryProvider into an
 * int constant.
 */
final class HeapLayoutRegionPlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Matches calls by name and an empty parameter list; the empty array must stay in step with
     * the target's signature.
     */
    HeapLayoutRegionPlugin() {
        super("getRegionSize", new Type[0]);
    }

    /**
     * Returns true whenever the call is handled, folded now or deferred, so the builder does not
     * also emit the invocation.
     */
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call as an ordinary invocation when this plugin is switched
        // off for the current builder.
        if (!b.isPluginEnabled(this)) return false;
        // When the builder asks to defer, the fold is handed to RegionSizeFunction and
        // performed later instead of here.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, RegionSizeFunction.FUNCTION);
            return true;
        }
        // The region size is read when this graph is built; the target must return int to match
        // the pushed kind.
        ConstantNode value = ConstantNode.forConstant(JavaConstant.forInt(G1CommittedMemoryProvider.getRegionSize()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, value);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
