// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.util;

import jdk.graal.compiler.nodes.spi.Replacements;

import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.spi.LoweringProvider;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;

/** The providers a compilation uses. */
public class Providers implements CoreProviders {
    private final MetaAccessProvider metaAccess;
    private final LoweringProvider lowerer;

    public Providers(MetaAccessProvider metaAccess) {
        this(metaAccess, null);
    }

    public Providers(MetaAccessProvider metaAccess, LoweringProvider lowerer) {
        this.metaAccess = metaAccess;
        this.lowerer = lowerer;
    }

    public LoweringProvider getLowerer() {
        return lowerer;
    }

    @Override
    public MetaAccessProvider getMetaAccess() {
        return metaAccess;
    }
    /**
     * Null here, where the compiler's Providers gives the replacements it holds.
     */
    public Replacements getReplacements() { return null; }
    /** The stand-in compiles no code, so it has no code cache. */
    public jdk.vm.ci.code.CodeCacheProvider getCodeCache() { return null; }
    public SnippetReflectionProvider getSnippetReflection() { return null; }
}
