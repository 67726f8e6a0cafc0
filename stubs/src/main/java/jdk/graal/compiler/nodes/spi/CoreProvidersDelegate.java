// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

import jdk.vm.ci.meta.ConstantReflectionProvider;
import jdk.vm.ci.meta.MetaAccessProvider;

/** Providers that hand each request on to other providers. */
public class CoreProvidersDelegate implements CoreProviders {
    private final CoreProviders providers;

    public CoreProvidersDelegate(CoreProviders providers) {
        this.providers = providers;
    }

    @Override
    public MetaAccessProvider getMetaAccess() {
        return providers.getMetaAccess();
    }

    @Override
    public ConstantReflectionProvider getConstantReflection() {
        return providers.getConstantReflection();
    }

    /**
     * getSnippetReflection is not passed on here, so it throws.
     */
    @Override
    public LoweringProvider getLowerer() {
        return providers.getLowerer();
    }
}
