/*
 * Extends the Substrate partial evaluator with enterprise compiler extensions. During image
 * building it adds enterprise invocation plugins after the base ones and widens the set of
 * compilation roots with the methods held by the EnterpriseCompilerExtensions singleton. A nested
 * instrumentation suite appends one extra phase that hands each graph to the enterprise
 * instrumentation. At run time, rootForCallTarget asks the same singleton which root method
 * belongs to a call target.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.truffle.api.SubstratePartialEvaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.truffle.common.CompilableTruffleAST;
import jdk.graal.compiler.truffle.compiler.TruffleCompilerConfiguration;
import jdk.graal.compiler.truffle.compiler.TruffleTierContext;
import jdk.graal.compiler.truffle.compiler.phases.InstrumentPhase;
import jdk.graal.compiler.truffle.compiler.phases.InstrumentationSuite;
import jdk.graal.compiler.truffle.compiler.substitutions.KnownTruffleTypes;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public class SubstrateEnterprisePartialEvaluator extends SubstratePartialEvaluator {

    @Platforms(Platform.HOSTED_ONLY.class)
    public SubstrateEnterprisePartialEvaluator(TruffleCompilerConfiguration config, GraphBuilderConfiguration configForParsing, KnownTruffleTypes types) {
        super(config, configForParsing, types);
    }

    @Override
    @Platforms(Platform.HOSTED_ONLY.class)
    protected void registerGraphBuilderInvocationPlugins(InvocationPlugins plugins, boolean canDelayIntrinsification) {
        // The base plugins are registered first, and the enterprise plugins are added after them
        // into the same InvocationPlugins.
        super.registerGraphBuilderInvocationPlugins(plugins, canDelayIntrinsification);
        EnterpriseCompilerExtensions.registerInvocationPlugins(plugins, canDelayIntrinsification);
    }

    static final class SubstrateEnterpriseInstrumentationSuite extends InstrumentationSuite {

        SubstrateEnterpriseInstrumentationSuite(InstrumentPhase.InstrumentationConfiguration cfg, SnippetReflectionProvider snippetReflection, InstrumentPhase.Instrumentation instrumentation) {
            super(cfg, snippetReflection, instrumentation);
            // appendPhase places this phase after the phases the base suite constructor set up, so
            // enterprise instrumentation runs on the graph last.
            appendPhase(new BasePhase<TruffleTierContext>() {
                @Override
                protected void run(final StructuredGraph graph, final TruffleTierContext context) {
                    EnterpriseCompilerExtensions.instrumentGraph(graph);
                }
            });
        }
    }

    @Override
    @Platforms(Platform.HOSTED_ONLY.class)
    public ResolvedJavaMethod[] getCompilationRootMethods() {
        List<ResolvedJavaMethod> rootMethods = new ArrayList<>();
        // Base roots come first, followed by the values of the singleton's rootMethods map, and
        // nothing is deduplicated, so a method present in both appears twice in the array.
        rootMethods.addAll(Arrays.asList(super.getCompilationRootMethods()));
        rootMethods.addAll(EnterpriseCompilerExtensions.singleton().rootMethods.values());
        return rootMethods.toArray(new ResolvedJavaMethod[rootMethods.size()]);
    }

    /**
     * Unlike the other methods here, this one is not marked hosted-only, so it remains callable in
     * the built image.
     */
    public ResolvedJavaMethod rootForCallTarget(CompilableTruffleAST callTarget) {
        return EnterpriseCompilerExtensions.singleton().rootForCallTarget(callTarget);
    }
}
