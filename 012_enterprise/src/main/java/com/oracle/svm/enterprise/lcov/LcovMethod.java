/*
 * Holds, for one profiled method, the source file path and line-number table that LCOV output
 * needs, on top of the id, name and signature kept by ProfilingMethod. The hosted and analysis
 * constructors both build the path from the declaring class's package and source file name. Both
 * also take the line table from the method. equals, hashCode and toString cover the inherited
 * fields plus these two. Two instances therefore match only when id, name, signature, path and
 * every line number agree.
 */
package com.oracle.svm.enterprise.lcov;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.profiling.framework.ProfilingMethod;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

/**
 * Single method: name, signature, source path, first and last lines.
 */
public final class LcovMethod extends ProfilingMethod {

    /**
     * Relative path built by joinSourcePath. For example, package java.util with List.java gives
     * java/util/List.java where the separator is '/'.
     */
    private final String sourceFilePath;
    private final int[] lineNumbers;

    /**
     * Builds an instance with id -2 and an empty name, signature, path and line table.
     */
    public LcovMethod() {
        super(-2, "", new int[0]);
        this.sourceFilePath = "";
        this.lineNumbers = new int[0];
    }

    public LcovMethod(HostedMethod method) {
        super(method);
        this.sourceFilePath = hostedSourcePath(method.getDeclaringClass());
        this.lineNumbers = method.getLineNumberTable().getLineNumbers();
    }

    public LcovMethod(AnalysisMethod method) {
        super(method);
        this.sourceFilePath = analysisSourcePath(method.getDeclaringClass());
        this.lineNumbers = method.getLineNumberTable().getLineNumbers();
    }

    public String getSourceFilePath() {
        return sourceFilePath;
    }

    public int[] getLineNumbers() {
        return lineNumbers;
    }

    /**
     * Returns entry 0 of the table as it was read, not a computed minimum. On an empty table, as
     * in the no-argument instance, this method and getLastLine throw
     * ArrayIndexOutOfBoundsException.
     */
    public int getFirstLine() {
        return lineNumbers[0];
    }

    public int getLastLine() {
        return lineNumbers[lineNumbers.length - 1];
    }

    private static String hostedSourcePath(HostedType declaringType) {
        return joinSourcePath(declaringType.getJavaClass().getPackageName(), declaringType.getSourceFileName());
    }

    private static String analysisSourcePath(AnalysisType declaringType) {
        return joinSourcePath(declaringType.getJavaClass().getPackageName(), declaringType.getSourceFileName());
    }

    private static String joinSourcePath(String packageName, String sourceFileName) {
        String packagePath = packageName.replace(".", File.separator);
        // A class in the unnamed package has an empty package name, so the separator is dropped
        // and the result is the bare file name.
        return (packagePath.isEmpty() ? "" : packagePath + File.separator) + sourceFileName;
    }

    @Override
    public int hashCode() {
        int h = super.hashCode();
        // Evaluates as (31 * h) ^ hash, since multiplication binds tighter than XOR.
        h = 31 * h ^ sourceFilePath.hashCode();
        h = 31 * h ^ Arrays.hashCode(lineNumbers);
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        LcovMethod that = (LcovMethod) obj;
        return this.id == that.id && Objects.equals(this.name, that.name) && Arrays.equals(this.signature, that.signature) &&
                        Objects.equals(this.sourceFilePath, that.sourceFilePath) && Arrays.equals(this.lineNumbers, that.lineNumbers);
    }

    @Override
    public String toString() {
        return "LCOVMethod{" +
                        "id=" + id +
                        ", name='" + name + '\'' +
                        ", signature=" + Arrays.toString(signature) +
                        ", sourceFilePath='" + sourceFilePath + '\'' +
                        ", lines=" + Arrays.toString(lineNumbers) +
                        '}';
    }
}
