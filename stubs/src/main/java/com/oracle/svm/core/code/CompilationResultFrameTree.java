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

    /** An inlined call in the frame tree: its frame is the position of the callee. */
    public static class CallNode extends FrameNode {

        public CallNode(BytecodePosition frame, int startPos, int endPos) {
            super(frame, startPos, endPos);
        }

        public void visit(Object arg0) {
            visit((Visitor) arg0, new Object[0]);
        }

        public void visitChildren(Object arg0) {
            visitChildren((Visitor) arg0, new Object[0]);
        }

        public StackTraceElement getStackTraceElement() {
            return SourcePositionSupplier.getStackTraceElement(frame);
        }

        public int getSpan() {
            return getEndPos() - getStartPos();
        }
    }

    /** A range of machine code, from start to end position, and the source position it comes from. */
    public static class FrameNode {
        public final BytecodePosition frame;
        private final int startPos;
        private final int endPos;
        private final java.util.List<FrameNode> children = new java.util.ArrayList<>();

        public FrameNode(BytecodePosition frame, int startPos, int endPos) {
            this.frame = frame;
            this.startPos = startPos;
            this.endPos = endPos;
        }

        public int getStartPos() {
            return startPos;
        }

        public int getEndPos() {
            return endPos;
        }

        /** Hands this node to the visitor. */
        public void visit(Visitor visitor, Object... args) {
            visitor.apply(this, args);
        }

        /** Hands each child, in order, to the visitor. */
        public void visitChildren(Visitor visitor, Object... args) {
            for (FrameNode child : children) {
                child.visit(visitor, args);
            }
        }

        public void visitChildren(Object arg0, int arg1) {
            visitChildren((Visitor) arg0, new Object[]{arg1});
        }

        @Override
        public String toString() {
            return frame + " [" + startPos + ".." + endPos + "]";
        }
    }

    /** Prints the node and, below it up to the depth, its children, each line indented by its depth. */
    public static void dump(FrameNode node, java.util.function.Consumer<String> printer, boolean onlyCallTree, boolean showInfopoints, int maxDepth) {
        dump(node, printer, onlyCallTree, maxDepth, 0);
    }

    private static void dump(FrameNode node, java.util.function.Consumer<String> printer, boolean onlyCallTree, int maxDepth, int depth) {
        if (!onlyCallTree || node instanceof CallNode) {
            printer.accept("  ".repeat(depth) + node + System.lineSeparator());
        }
        if (depth < maxDepth) {
            for (FrameNode child : node.children) {
                dump(child, printer, onlyCallTree, maxDepth, depth + 1);
            }
        }
    }

    public static class SourcePositionSupplier {

        /** The stack trace element of the method at the position's bytecode index. */
        public static StackTraceElement getStackTraceElement(BytecodePosition arg0) {
            return arg0.getMethod().asStackTraceElement(arg0.getBCI());
        }
    }

    public static interface Visitor {

        default void apply(CompilationResultFrameTree.FrameNode node, Object... args) {
        }
    }
}
