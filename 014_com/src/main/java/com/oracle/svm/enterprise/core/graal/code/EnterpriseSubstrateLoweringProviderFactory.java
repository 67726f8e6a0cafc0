/*
 * Vector architecture factory whose subclasses build the SubstrateLoweringProvider. They receive
 * the default Java lowering provider, the target architecture, barrier and null-handling flags,
 * and the offsets passed to newLoweringProvider.
 */
package com.oracle.svm.enterprise.core.graal.code;

import com.oracle.svm.core.graal.code.SubstrateVectorArchitectureFactory;
import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;

import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;
import jdk.vm.ci.code.Architecture;

public abstract class EnterpriseSubstrateLoweringProviderFactory extends SubstrateVectorArchitectureFactory {
    public abstract SubstrateLoweringProvider newLoweringProvider(DefaultJavaLoweringProvider defaultJavaLoweringProvider, Architecture architecture, boolean useMemoryBarriers, int checkDeoptimizeCallerOffset, boolean areUncompressedNullsAllowedInHeap, int referentOffset1);

}
