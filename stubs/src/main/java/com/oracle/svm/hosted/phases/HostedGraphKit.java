// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.phases;

import com.oracle.graal.pointsto.meta.HostedProviders;
import com.oracle.svm.core.graal.replacements.SubstrateGraphKit;

import jdk.graal.compiler.core.common.CompilationIdentifier;
import jdk.graal.compiler.debug.DebugContext;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/** The graph kit of the builder's own compilations. */
public class HostedGraphKit extends SubstrateGraphKit {
    public HostedGraphKit(DebugContext debug, HostedProviders providers, ResolvedJavaMethod method) {
        super(debug, method, providers, providers.getWordTypes(), providers.getGraphBuilderPlugins(), CompilationIdentifier.INVALID_COMPILATION_ID);
    }
}
