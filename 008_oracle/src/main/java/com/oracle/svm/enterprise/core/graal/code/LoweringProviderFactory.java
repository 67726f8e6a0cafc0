/*
 * Factory interface for building a SubstrateLoweringProvider from a default Java lowering provider
 * and a target architecture, together with a caller-sensitive flag and rescan settings.
 */
package com.oracle.svm.enterprise.core.graal.code;

import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;

import jdk.vm.ci.code.Architecture;

import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;

public interface LoweringProviderFactory {
    /**
     * The interface only fixes the parameter list and order; how the slot count, speculation flag
     * and size threshold are used is left to each implementation.
     */
    SubstrateLoweringProvider createLoweringProvider(DefaultJavaLoweringProvider defaultJavaLoweringProvider,
                                                     Architecture architecture,
                                                     boolean isCallerSensitiveMethod,
                                                     int logMethodHandleInvokeSlotsBeforeRescan,
                                                     boolean considerDeoptSpeculationToAvoidRescan,
                                                     int methodSizeRescanThreshold);
}
