// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

import jdk.vm.ci.meta.ConstantReflectionProvider;

import jdk.vm.ci.meta.MetaAccessProvider;

/** The providers of the compiler's core services. */
public interface CoreProviders {
    MetaAccessProvider getMetaAccess();

    /** The provider that lowers the nodes of a graph; the compiler's providers hand it in. */
    default LoweringProvider getLowerer() {
        throw new UnsupportedOperationException("only the compiler's providers lower nodes");
    }

    /** The objects of the builder behind the constants of the compiler; the compiler's providers hand it in. */
    default jdk.graal.compiler.api.replacements.SnippetReflectionProvider getSnippetReflection() {
        throw new UnsupportedOperationException("only the compiler's providers reflect constants");
    }

    /**
     * Null here; the compiler's providers return one.
     */
    default ConstantReflectionProvider getConstantReflection() {
        return null;
    }
}
