// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal;

import com.oracle.svm.core.graal.meta.RuntimeConfiguration;

import jdk.graal.compiler.phases.util.Providers;
import jdk.vm.ci.runtime.JVMCI;

/** The compiler configuration used for compilations at image run time. */
public class GraalSupport {
    private static RuntimeConfiguration runtimeConfig;

    /** At build time, a configuration whose providers look up through the host's JVMCI meta access. */
    public static synchronized RuntimeConfiguration getRuntimeConfig() {
        if (runtimeConfig == null) {
            runtimeConfig = new RuntimeConfiguration(new Providers(JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess()));
        }
        return runtimeConfig;
    }
}
