// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

import jdk.vm.ci.meta.ConstantReflectionProvider;

import jdk.vm.ci.meta.MetaAccessProvider;

/** The providers of the compiler's core services. */
public interface CoreProviders {
    MetaAccessProvider getMetaAccess();

    default ConstantReflectionProvider getConstantReflection() {
        return null;
    }
}
