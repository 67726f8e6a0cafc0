/*
 * Partial evaluator for the enterprise Truffle runtime that layers EnterpriseTruffleSupport on top
 * of the Substrate evaluator. It registers that support's invocation plugins after the inherited
 * ones, extends the hosted compilation roots with the support's entry methods, and runs the
 * support's graph instrumentation after the inherited instrumentation phases. Lookups of a call
 * target's root method are delegated to the same singleton.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.truffle.api.SubstratePartialEvaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.graal.compiler.truffle.common.CompilableTruffleAST;
import jdk.graal.compiler.truffle.compiler.PartialEvaluator;
import jdk.graal.compiler.truffle.compiler.TruffleCompilerConfiguration;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public class EnterprisePartialEvaluator extends SubstratePartialEvaluator {

    @Platforms(Platform.HOSTED_ONLY.class)
    public EnterprisePartialEvaluator(TruffleCompilerConfiguration config, GraphBuilderConfiguration configForRoot) {
        super(config, configForRoot);
    }

    @Override
    @Platforms(Platform.HOSTED_ONLY.class)
    protected void registerGraphBuilderInvocationPlugins(InvocationPlugins invocationPlugins, boolean canDelayIntrinsification) {
        super.registerGraphBuilderInvocationPlugins(invocationPlugins, canDelayIntrinsification);
        // Registered after the inherited plugins and passed the same flag for delaying
        // intrinsification.
        EnterpriseTruffleSupport.registerPartialEvaluatorPlugins(invocationPlugins, canDelayIntrinsification);
    }

    @Override
    @Platforms(Platform.HOSTED_ONLY.class)
    public ResolvedJavaMethod[] getCompilationRootMethods() {
        List<ResolvedJavaMethod> result = new ArrayList<>();
        // Inherited roots come first, followed by every entry method held by the support
        // singleton, so the array length is the sum of both counts.
        result.addAll(Arrays.asList(super.getCompilationRootMethods()));
        result.addAll(EnterpriseTruffleSupport.singleton().entryMethods.values());
        return result.toArray(new ResolvedJavaMethod[result.size()]);
    }

    public ResolvedJavaMethod rootForCallTarget(CompilableTruffleAST callTarget) {
        return EnterpriseTruffleSupport.singleton().rootForCallTarget(callTarget);
    }

    @Override
    protected void applyInstrumentationPhases(PartialEvaluator.Request request) {
        super.applyInstrumentationPhases(request);

        // Runs on the request's graph only after the inherited phases have finished with it.
        EnterpriseTruffleSupport.instrumentGraph(request.graph);
    }
}
