/*
 * A bci position keyed by an analysis method that exists only at image build time. PositionKey
 * compares it by method and bci, and toString prints the holder and method name, then the bci.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import com.oracle.graal.pointsto.meta.AnalysisMethod;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/*
 * Bci position, in a given method.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public class MethodPosition extends PositionKey {

    protected final AnalysisMethod method;

    public MethodPosition(AnalysisMethod method, int bci) {
        super(bci);
        this.method = method;
    }

    public AnalysisMethod getMethod() {
        return method;
    }

    @Override
    public String toString() {
        return method.format("%H.%n") + ":" + bci;
    }

    @Override
    public Object getKey() {
        return getMethod();
    }
}
