/*
 * A hosted-only code position for an analysis method and bci that also carries a flag byte. The
 * flag is used when comparing against other flagged positions and is shown in toString.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import com.oracle.graal.pointsto.meta.AnalysisMethod;

import java.util.Objects;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class FlaggedHostedCodePosition extends ProfilingHostedCodePosition {
    private final byte flag;

    public FlaggedHostedCodePosition(AnalysisMethod method, int bci, byte flag) {
        super(method, bci);
        this.flag = flag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof FlaggedHostedCodePosition other) {
            // Equal to a plain hosted position when method and bci match, ignoring flag, so the
            // hash leaves flag out.
            return bci == other.bci && Objects.equals(method, other.method) && flag == other.flag;
        }
        // The inherited CodePosition2.equals checks getClass, so a plain position compared against
        // a flagged one returns false. This match holds only when the flagged position is the
        // receiver.
        if (o instanceof ProfilingHostedCodePosition other) {
            return bci == other.bci && Objects.equals(method, other.method);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return method.format("%H.%n") + ":" + bci +  "," + flag;
    }
}
