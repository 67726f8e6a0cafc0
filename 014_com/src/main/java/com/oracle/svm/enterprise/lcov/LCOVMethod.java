/*
 * Profiling method that also records its source file path, built from the declaring class's
 * package and source file name, and the line numbers from its line number table. `startLine` and
 * `endLine` read the first and last entries of that array. `equals` compares the id, name and
 * signature together with these two extra fields. As a result, the dumper's set of found methods
 * and its count map treat two records that differ only in path or lines as different methods.
 */
package com.oracle.svm.enterprise.lcov;

import com.oracle.svm.enterprise.profiling.framework.ProfilingMethod;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public final class LCOVMethod extends ProfilingMethod {
    @Platforms(Platform.HOSTED_ONLY.class)
    public static void registerTypes(Consumer<Class<?>> register) {
        register.accept(LCOVMethod.class);
    }

    private final String sourceFilePath;
    private final int[] lines;

    public LCOVMethod(HostedMethod method) {
        super(method);
        this.sourceFilePath = generateSourceFilePath(method.getDeclaringClass());
        // Needs a non-null line number table; `LCOVMetadata.Builder` only constructs an
        // `LCOVMethod` when one exists.
        this.lines = method.getLineNumberTable().getLineNumbers();
    }

    public String sourceFilePath() {
        return sourceFilePath;
    }

    public int[] lines() {
        return lines;
    }

    /**
     * Needs a non-empty lines array, since an empty one would throw
     * `ArrayIndexOutOfBoundsException`. This returns the entry at index 0 in array order, not
     * necessarily the smallest line number.
     */
    public int startLine() {
        return lines[0];
    }

    public int endLine() {
        return lines[lines.length - 1];
    }

    private static String generateSourceFilePath(HostedType type) {
        return generateSourceFilePath(type.getJavaClass().getPackageName(), type.getSourceFileName());
    }

    private static String generateSourceFilePath(String packageName, String sourceFileName) {
        final String packagePath = packageName.replace(".", File.separator);
        // For example, package `a.b` with file `C.java` on a system using '/' gives `a/b/C.java`,
        // while the default package gives just `C.java` with no leading separator.
        return (packagePath.isEmpty() ? "" : packagePath + File.separator) + sourceFileName;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // `31 * result` is evaluated first and then XOR-ed with the field hash, so each step mixes
        // by XOR rather than by addition.
        result = 31 * result ^ sourceFilePath.hashCode();
        result = 31 * result ^ Arrays.hashCode(lines);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so a plain `ProfilingMethod` never equals an
        // `LCOVMethod`.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LCOVMethod that = (LCOVMethod) o;
        return id == that.id &&
                        Objects.equals(name, that.name) &&
                        Arrays.equals(signature, that.signature) &&
                        Objects.equals(sourceFilePath, that.sourceFilePath) &&
                        Arrays.equals(lines, that.lines);
    }

    @Override
    public String toString() {
        return "LCOVMethod{" +
                        "id=" + id +
                        ", name='" + name + '\'' +
                        ", signature=" + Arrays.toString(signature) +
                        ", sourceFilePath='" + sourceFilePath + '\'' +
                        ", lines=" + Arrays.toString(lines) +
                        '}';
    }
}
