// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

import jdk.graal.compiler.code.CompilationResult;

import jdk.graal.compiler.debug.DebugContext;

import jdk.vm.ci.code.BytecodePosition;

public class CompilationResultFrameTree {

    public static class Builder {
        public Builder(DebugContext arg0, int arg1, int arg2, boolean arg3, boolean arg4) {
        }

        public CompilationResultFrameTree.CallNode build(CompilationResult arg0) {
            return null;
        }
    }

    public static class CallNode {

        public void visit(Object arg0) {
        }

        public void visitChildren(Object arg0) {
        }

        public int getStartPos() {
            return 0;
        }

        public StackTraceElement getStackTraceElement() {
            return null;
        }

        public int getSpan() {
            return 0;
        }
    }

    public static class FrameNode {

        public int getEndPos() {
            return 0;
        }

        public void visitChildren(Object arg0, int arg1) {
        }
    }

    public static class SourcePositionSupplier {

        public static StackTraceElement getStackTraceElement(BytecodePosition arg0) {
            return null;
        }
    }

    public static interface Visitor {

        default void apply(CompilationResultFrameTree.FrameNode node, Object... args) {
        }
    }
}
