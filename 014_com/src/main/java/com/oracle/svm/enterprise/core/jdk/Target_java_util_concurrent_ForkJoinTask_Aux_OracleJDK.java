/*
 * Exposes the ex field of ForkJoinTask's nested Aux class, only when building against an Oracle
 * JDK.
 */
package com.oracle.svm.enterprise.core.jdk;

import com.oracle.svm.core.annotate.Alias;
import com.oracle.svm.core.annotate.TargetClass;
import com.oracle.svm.core.jdk.OracleJDK;

import java.util.concurrent.ForkJoinTask;

@TargetClass(value = ForkJoinTask.class, innerClass = "Aux", onlyWith = OracleJDK.class)
final class Target_java_util_concurrent_ForkJoinTask_Aux_OracleJDK {
    @Alias Throwable ex;
}
