package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.graal.snippets.StackOverflowCheckImpl;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.thread.Safepoint;

import jdk.graal.compiler.asm.Label;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Decides which methods check for stack overflow in their prologue and for a safepoint in their
 * epilogue, with the out-of-line stubs that the checks branch to. An entry point and a method that
 * must not be interrupted get neither check.
 */
public final class FrameCheckPolicy {
    private final boolean checksInFrame;

    /** With checksInFrame false, the frame does no checks and compiled code keeps its own. */
    public FrameCheckPolicy(boolean checksInFrame) {
        this.checksInFrame = checksInFrame;
    }

    private boolean checks(SharedMethod method) {
        return checksInFrame && !method.isEntryPoint() && !method.isDeoptTarget();
    }

    public boolean needsStackBang(SharedMethod method) {
        return checks(method);
    }

    public boolean needsSafepointCheck(SharedMethod method) {
        return checks(method);
    }

    public boolean needsFrameContext(SharedMethod method) {
        return needsStackBang(method) || needsSafepointCheck(method);
    }

    public boolean stackOverflowCheckedInPrologue(SharedMethod method) {
        return needsStackBang(method);
    }

    public boolean safepointCheckedInEpilogue(SharedMethod method) {
        return needsSafepointCheck(method);
    }

    /** The frame space beyond the frame size that the prologue allocates: none. */
    public static int extraFrameSize(CompilationResultBuilder crb) {
        return 0;
    }

    private static final SnippetRuntime.SubstrateForeignCallDescriptor STACK_OVERFLOW = SnippetRuntime.findForeignCall(StackOverflowCheckImpl.class, "throwNewStackOverflowError", true);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor SAFEPOINT = SnippetRuntime.findForeignCall(Safepoint.class, "enterSlowPathSafepointCheck", true);

    /** The method the stack overflow slow path calls: the builder's handler. */
    public static ResolvedJavaMethod stackOverflowStub(CompilationResultBuilder crb, SharedMethod method) {
        return STACK_OVERFLOW.findMethod(crb.providers.getMetaAccess());
    }

    /** The method the safepoint slow path calls. */
    public static ResolvedJavaMethod safepointStub(CompilationResultBuilder crb, SharedMethod method) {
        return SAFEPOINT.findMethod(crb.providers.getMetaAccess());
    }

    /** The address at which a stub is entered, as the image's code address of the stub. */
    public static long stubEntry(ResolvedJavaMethod stub) {
        return stub instanceof SharedMethod shared ? shared.getCodeOffsetInImage() : 0L;
    }

    /** A frame context that emits the stubs its checks branch to after the method's code. */
    public interface FrameContextHooks {
        void emitSlowPathStubs(CompilationResultBuilder crb);
    }

    /** The labels of the slow-path stubs of one method; a stub is emitted only once its label is used. */
    public static final class FrameLabels {
        private Label stackOverflow;
        private Label safepoint;

        public Label stackOverflowLabel() {
            if (stackOverflow == null) {
                stackOverflow = new Label();
            }
            return stackOverflow;
        }

        public Label safepointLabel() {
            if (safepoint == null) {
                safepoint = new Label();
            }
            return safepoint;
        }

        public boolean hasStackOverflowStub() {
            return stackOverflow != null;
        }

        public boolean hasSafepointStub() {
            return safepoint != null;
        }

        public void reset() {
            stackOverflow = null;
            safepoint = null;
        }
    }
}
