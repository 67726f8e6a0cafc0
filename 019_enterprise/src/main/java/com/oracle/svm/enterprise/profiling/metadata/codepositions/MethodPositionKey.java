/*
 * Keys a position by analysis method and bci, and is used only while the image is built. The base
 * class compares the method with Objects.equals, and toString prints the holder and method name
 * followed by the bci.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import com.oracle.graal.pointsto.meta.AnalysisMethod;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public class MethodPositionKey extends CodePositionKey {

    protected final AnalysisMethod method;

    public MethodPositionKey(AnalysisMethod method, int bci) {
        super(bci);
        this.method = method;
    }

    public AnalysisMethod getMethod() {
        return method;
    }

    @Override
    public String toString() {
        return "" + method.format("%H.%n") + ":" + bci;
    }

    @Override
    public Object getKeyValue() {
        return getMethod();
    }
}
