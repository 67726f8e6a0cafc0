/*
 * Names ForkJoinTask's nested InterruptibleTask class, only with an Oracle JDK, so substituted
 * code can test against it.
 */
package com.oracle.svm.enterprise.core.jdk;

import com.oracle.svm.core.annotate.TargetClass;
import com.oracle.svm.core.jdk.OracleJDK;

import java.util.concurrent.ForkJoinTask;

@TargetClass(value = ForkJoinTask.class, innerClass = "InterruptibleTask", onlyWith = OracleJDK.class)
final class Target_java_util_concurrent_ForkJoinTask_InterruptibleTask_OracleJDK {
}
