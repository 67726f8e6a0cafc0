// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen;

import com.oracle.svm.hosted.meta.HostedConstantReflectionProvider;

import jdk.graal.compiler.phases.util.Providers;
import jdk.vm.ci.meta.MetaAccessProvider;

/** The providers of a web back end's compilations. */
public class WebImageProviders extends Providers {
    private final HostedConstantReflectionProvider constantReflection;

    public WebImageProviders(MetaAccessProvider metaAccess, HostedConstantReflectionProvider constantReflection) {
        super(metaAccess);
        this.constantReflection = constantReflection;
    }

    @Override
    public HostedConstantReflectionProvider getConstantReflection() {
        return constantReflection;
    }
}
