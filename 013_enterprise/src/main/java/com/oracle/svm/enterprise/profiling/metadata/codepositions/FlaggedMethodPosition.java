package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import com.oracle.graal.pointsto.meta.AnalysisMethod;

import java.util.Objects;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * A method position carrying an extra byte flag.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class FlaggedMethodPosition extends MethodPosition {

    private final byte flag;

    public FlaggedMethodPosition(AnalysisMethod method, int bci, byte flag) {
        super(method, bci);
        this.flag = flag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Against another flagged position the flag must match too.
        if (o instanceof FlaggedMethodPosition) {
            FlaggedMethodPosition that = (FlaggedMethodPosition) o;
            return bci == that.bci && Objects.equals(method, that.method) && flag == that.flag;
        }

        // Never equal to a plain MethodPosition, so this equals stays symmetric with
        // MethodPosition's exact-class check.
        return false;
    }

    @Override
    public int hashCode() {
        // The hash includes the flag, since only flagged positions with the same flag compare
        // equal.
        return Objects.hash(getMethod(), bci, flag);
    }

    @Override
    public String toString() {
        return method.format("%H.%n") + ":" + bci + "," + flag;
    }

}
