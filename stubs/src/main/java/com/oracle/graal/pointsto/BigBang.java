// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.HostedProviders;

public class BigBang {

    /** The providers the analysis uses for the method; only the analysis has them. */
    public HostedProviders getProviders(AnalysisMethod method) {
        // Always null in this stub; the real analysis returns the method's providers.
        return null;
    }

    protected jdk.graal.compiler.debug.DebugContext debug;
    protected com.oracle.graal.pointsto.meta.AnalysisMetaAccess metaAccess;

    public jdk.graal.compiler.debug.DebugContext getDebug() {
        return debug;
    }

    public com.oracle.graal.pointsto.meta.AnalysisMetaAccess getMetaAccess() {
        return metaAccess;
    }
}
