/*
 * Folds calls to getOptions0 on an EnterpriseIsolateArgumentParser receiver into the
 * RuntimeOptionKey array that receiver returns, when the receiver is a compile-time constant. The
 * graph builder passes the receiver as args[0]. The plugin declines if it is disabled, defers to
 * GetOptions0Replacement when asked, and evaluates the call on the host object when it can.
 * Otherwise it defers or gives up. The snippet reflection provider converts between host objects
 * and JavaConstants in both directions.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.option.RuntimeOptionKey;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class GetOptions0Plugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, GetOptions0Replacement.FUNCTION);
            return true;
        }

        // Only a constant receiver names a concrete host parser object; a receiver computed at run
        // time cannot be evaluated during the build.
        if (args[0].isConstant()) {
            JavaConstant valObject = args[0].asJavaConstant();
            var parser = (EnterpriseIsolateArgumentParser) snippetReflection.asObject(EnterpriseIsolateArgumentParser.class, valObject);
            assert parser != null;
            RuntimeOptionKey[] val = parser.getOptions0();
            JavaConstant snippetParameterValue = snippetReflection.forObject(val);
            ConstantNode m = ConstantNode.forConstant(snippetParameterValue, b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, m);
            return true;
        }

        // For a non-constant receiver, the call is again handed to the replacement if deferral is
        // requested. Otherwise false leaves it as an ordinary call, and the assertion states that
        // deferral was expected to be possible here.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, GetOptions0Replacement.FUNCTION);
            return true;
        }
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
        return false;
    }

    GetOptions0Plugin(GeneratedPluginInjectionProvider injection) {
        super("getOptions0", new Type[]{Receiver.class});
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
