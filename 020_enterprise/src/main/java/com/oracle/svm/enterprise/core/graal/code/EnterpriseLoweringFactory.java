package com.oracle.svm.enterprise.core.graal.code;

import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;

import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;
import jdk.vm.ci.code.Architecture;

/**
 * Makes the lowering provider of the image's target around the platform's default one; each
 * backend feature registers its own.
 */
public abstract class EnterpriseLoweringFactory {

    /**
     * The lowering provider for the architecture, built around {@code base}, from two flags and two
     * sizes of the target as the graal configuration passes them (whether vector code may be
     * emitted, the reference size, whether references are compressed and the object alignment).
     */
    public abstract SubstrateLoweringProvider createLoweringProvider(DefaultJavaLoweringProvider base, Architecture architecture, boolean flag1, int size1, boolean flag2, int size2);
}
