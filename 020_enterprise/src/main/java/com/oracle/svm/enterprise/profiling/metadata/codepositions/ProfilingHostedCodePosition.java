/*
 * A hosted-only code position whose method part is an analysis method, so equality and hashing
 * come from CodePosition2 over that method and the bci.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import com.oracle.graal.pointsto.meta.AnalysisMethod;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public class ProfilingHostedCodePosition extends CodePosition2 <AnalysisMethod> {
    protected final AnalysisMethod method;

    public ProfilingHostedCodePosition(AnalysisMethod method, int bci) {
        super(bci);
        this.method = method;
    }

    @Override
    public AnalysisMethod getMethod() {
        return method;
    }

    @Override
    public String toString() {
        // Prints the holder and method name, then the bci.
        return method.format("%H.%n") + ":" + bci;
    }
}
