// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.meta;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.word.WordTypes;

import com.oracle.svm.core.graal.code.SubstrateBackend;
import jdk.vm.ci.meta.ResolvedJavaMethod;

public class RuntimeConfiguration {

    public Providers getProviders() { return null; }

    public SnippetReflectionProvider getSnippetReflection() { return null; }

    public WordTypes getWordTypes() { return null; }

    /** The back end that compiles the method. */
    public SubstrateBackend lookupBackend(ResolvedJavaMethod method) {
        throw new UnsupportedOperationException("the back ends exist only in the builder");
    }
}
