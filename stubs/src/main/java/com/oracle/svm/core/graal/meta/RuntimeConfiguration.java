// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.meta;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.word.WordTypes;

import com.oracle.svm.core.graal.code.SubstrateBackend;
import jdk.vm.ci.meta.ResolvedJavaMethod;

public class RuntimeConfiguration {
    private final Providers providers;

    public RuntimeConfiguration() {
        this(null);
    }

    /** The configuration whose compilations use these providers. */
    public RuntimeConfiguration(Providers providers) {
        this.providers = providers;
    }

    public Providers getProviders() { return providers; }

    /**
     * This and getWordTypes give null in this stub, not the configuration's providers.
     */
    public SnippetReflectionProvider getSnippetReflection() { return null; }

    public WordTypes getWordTypes() { return null; }

    /** The back end that compiles the method. */
    public SubstrateBackend lookupBackend(ResolvedJavaMethod method) {
        throw new UnsupportedOperationException("the back ends exist only in the builder");
    }
}
