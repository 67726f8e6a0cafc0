/*
 * Replaces ForkJoinTask.getException using the aliased status, aux, ABNORMAL and THROWN members. A
 * cancellation is produced when no thrown exception is recorded.
 */
package com.oracle.svm.enterprise.core.jdk;

import com.oracle.svm.core.annotate.Alias;
import com.oracle.svm.core.annotate.Substitute;
import com.oracle.svm.core.annotate.TargetClass;
import com.oracle.svm.core.jdk.OracleJDK;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;

import jdk.graal.compiler.core.common.SuppressFBWarnings;

@TargetClass(value = ForkJoinTask.class, onlyWith = OracleJDK.class)
final class Target_java_util_concurrent_ForkJoinTask_OracleJDK {

    @Alias private transient volatile Target_java_util_concurrent_ForkJoinTask_Aux_OracleJDK aux;

    @Alias volatile int status;

    @Alias static int ABNORMAL;
    @Alias static int THROWN;

    @SuppressFBWarnings(value = "BC_IMPOSSIBLE_INSTANCEOF", justification = "Check for @TargetClass")
    @Substitute
    private Throwable getException(boolean asExecutionException) {
        int s;
        // Only a negative status with the ABNORMAL bit yields an exception; otherwise null is
        // returned.
        if ((s = status) < 0 && (s & ABNORMAL) != 0) {
            Target_java_util_concurrent_ForkJoinTask_Aux_OracleJDK a;
            Throwable ex;
            // Lacking the THROWN bit, an aux record, or a stored exception, the task is treated as
            // cancelled.
            if ((s & THROWN) == 0 || (a = aux) == null || (ex = a.ex) == null) {
                ex = new CancellationException();
                // The bare CancellationException is returned unless an ExecutionException was
                // requested and this task is an InterruptibleTask, in which case it gets wrapped
                // below.
                if (!asExecutionException || !(((Object) this) instanceof Target_java_util_concurrent_ForkJoinTask_InterruptibleTask_OracleJDK)) {
                    return ex;
                }
            }
            return asExecutionException ? new ExecutionException(ex) : ex;
        }
        return null;
    }
}
