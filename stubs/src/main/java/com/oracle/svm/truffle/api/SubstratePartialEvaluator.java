// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.truffle.api;

import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.graal.compiler.truffle.compiler.TruffleCompilerConfiguration;
import jdk.graal.compiler.truffle.compiler.substitutions.KnownTruffleTypes;
import jdk.vm.ci.meta.ResolvedJavaMethod;

public class SubstratePartialEvaluator {
    public SubstratePartialEvaluator(TruffleCompilerConfiguration arg0, GraphBuilderConfiguration arg1, KnownTruffleTypes arg2) { }
    protected void registerGraphBuilderInvocationPlugins(InvocationPlugins plugins,  boolean canDelayIntrinsification) {}
    public ResolvedJavaMethod[] getCompilationRootMethods() { return null; }
}
