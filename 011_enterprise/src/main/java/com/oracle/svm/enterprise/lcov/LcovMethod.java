/*
 * Wraps a profiled method together with the relative path of its source file and its line numbers,
 * so a coverage report can place the method in a file and a line range. The path is built from the
 * declaring class's package, with each dot turned into the platform separator, followed by the
 * source file name. Equality covers the id, name and signature plus the path and the lines. Two
 * entries for one method with different lines are therefore not equal.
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

public final class LcovMethod extends ProfilingMethod {

    private final String sourceFilePath;
    private final int[] lineNumbers;

    /**
     * Placeholder method without a source file and without line numbers.
     */
    public LcovMethod() {
        // Passes -2 and empty values to the base constructor. With no lines, getFirstLine and
        // getLastLine have nothing to index, so callers must not ask a placeholder for them.
        super(-2, "", new int[0]);
        sourceFilePath = "";
        lineNumbers = new int[0];
    }

    public LcovMethod(HostedMethod hMethod) {
        super(hMethod);
        sourceFilePath = hostedSourcePath(hMethod.getDeclaringClass());
        // getLineNumberTable() must be non-null here; LcovMetadataBuilder only uses this
        // constructor for methods that have a table.
        lineNumbers = hMethod.getLineNumberTable().getLineNumbers();
    }

    public LcovMethod(AnalysisMethod aMethod) {
        super(aMethod);
        sourceFilePath = analysisSourcePath(aMethod.getDeclaringClass());
        lineNumbers = aMethod.getLineNumberTable().getLineNumbers();
    }

    public String getSourceFilePath() {
        return sourceFilePath;
    }

    public int[] getLines() {
        return lineNumbers;
    }

    /**
     * Reads entry 0 here and the last entry in getLastLine, so both need a non-empty line array.
     */
    public int getFirstLine() {
        return lineNumbers[0];
    }

    public int getLastLine() {
        return lineNumbers[lineNumbers.length - 1];
    }

    private static String hostedSourcePath(HostedType type) {
        return buildSourcePath(type.getJavaClass().getPackageName(), type.getSourceFileName());
    }

    private static String analysisSourcePath(AnalysisType type) {
        return buildSourcePath(type.getJavaClass().getPackageName(), type.getSourceFileName());
    }

    private static String buildSourcePath(String packageName, String sourceFileName) {
        // For package p.q and file Foo.java with a '/' separator this gives p/q/Foo.java; the
        // default package gives an empty packagePath and just Foo.java.
        String packagePath = packageName.replace(".", File.separator);
        return (packagePath.isEmpty() ? "" : packagePath + File.separator) + sourceFileName;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Operator * binds tighter than ^, so each step computes (31 * result) XOR the field hash.
        result = 31 * result ^ sourceFilePath.hashCode();
        result = 31 * result ^ Arrays.hashCode(lineNumbers);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        LcovMethod that = (LcovMethod) obj;
        // Arrays.equals compares contents, so separate arrays holding the same values count as
        // equal, in line with Arrays.hashCode above.
        return this.id == that.id &&
                Objects.equals(this.name, that.name) &&
                Arrays.equals(this.signature, that.signature) &&
                Objects.equals(this.sourceFilePath, that.sourceFilePath) &&
                Arrays.equals(this.lineNumbers, that.lineNumbers);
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
