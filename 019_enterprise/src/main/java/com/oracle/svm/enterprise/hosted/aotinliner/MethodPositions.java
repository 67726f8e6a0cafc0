/*
 * Pairs a list of code positions with one method; instances come only from the static factory,
 * both references are stored as given, and toString prints the positions followed by the formatted
 * method name.
 */
package com.oracle.svm.enterprise.hosted.aotinliner;

import java.util.List;

import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * A list of code positions paired with a method.
 */
public final class MethodPositions {

    private final List<CodePosition> positions;
    private final ResolvedJavaMethod method;

    private MethodPositions(List<CodePosition> positions, ResolvedJavaMethod method) {
        // Neither argument may be null, but the check runs only with assertions enabled, and the
        // list is kept by reference rather than copied.
        assert positions != null && method != null;
        this.positions = positions;
        this.method = method;
    }

    public static MethodPositions of(List<CodePosition> positions, ResolvedJavaMethod method) {
        return new MethodPositions(positions, method);
    }

    public List<CodePosition> getPositions() {
        return positions;
    }

    public ResolvedJavaMethod getMethod() {
        return method;
    }

    @Override
    public String toString() {
        return positions.toString() + ':' + method.format(InlineTrace.methodNameFormat);
    }
}
