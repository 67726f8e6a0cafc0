package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.CalleeSavedRegisters;
import com.oracle.svm.core.code.CodeInfoAccess;
import com.oracle.svm.core.code.CodeInfoTable;
import com.oracle.svm.core.deopt.Deoptimizer;
import com.oracle.svm.core.graal.snippets.StackOverflowCheckImpl;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.thread.SafepointSlowpath;
import com.oracle.svm.shared.util.SubstrateUtil;

import jdk.graal.compiler.asm.Label;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Decides per method whether a backend's frame context checks for stack overflow in the prologue
 * and for a pending safepoint in the epilogue, and names the slow paths those checks leave to as
 * tail calls. The phases that would otherwise put these checks into the method body ask the same
 * questions, so each check is made exactly once.
 */
public final class EnterpriseSubstrateFrameContextSupport {

    /**
     * Whether the registers the tail calls are made through may be used in methods that have
     * callee-saved registers.
     */
    private final boolean tailCallsWithCalleeSavedRegisters;

    /**
     * Decides whether methods with callee-saved registers may still use tail calls; every check of
     * this instance depends on it.
     */
    public EnterpriseSubstrateFrameContextSupport(boolean tailCallsWithCalleeSavedRegisters) {
        this.tailCallsWithCalleeSavedRegisters = tailCallsWithCalleeSavedRegisters;
    }

    /** A frame context that emits its tail-call trampolines after the method body. */
    public interface FrameContextWithTailCallTrampolines {
        void emitTailCallTrampolines(CompilationResultBuilder crb);
    }

    /**
     * The labels of one compilation's trampolines to the slow paths. A label is created by the
     * first branch to it, so only trampolines that some branch uses are emitted.
     */
    public static final class TailCallTrampolines {
        /**
         * Null until the first branch asks for it, so a null label means the trampoline is not
         * emitted.
         */
        private Label stackOverflowTrampoline;
        private Label slowPathSafepointTrampoline;

        public Label createOrGetStackOverflowTrampoline() {
            if (stackOverflowTrampoline == null) {
                stackOverflowTrampoline = new Label();
            }
            return stackOverflowTrampoline;
        }

        public Label createOrGetSlowPathSafepointTrampoline() {
            if (slowPathSafepointTrampoline == null) {
                slowPathSafepointTrampoline = new Label();
            }
            return slowPathSafepointTrampoline;
        }

        public boolean isStackOverflowTrampolinePresent() {
            return stackOverflowTrampoline != null;
        }

        public boolean isSlowPathSafepointTrampolinePresent() {
            return slowPathSafepointTrampoline != null;
        }

        /**
         * Drops both labels, so a later compilation that reuses this object emits only the
         * trampolines its own branches create.
         */
        public void clear() {
            stackOverflowTrampoline = null;
            slowPathSafepointTrampoline = null;
        }
    }

    /** Whether the method's frame context leaves to a slow path by a tail call. */
    public boolean canEmitTailCalls(SharedMethod method) {
        // False when both checks stay in the method body, in which case the frame context needs no
        // trampolines.
        return stackOverflowCheckedInPrologue(method) || safepointCheckedInEpilogue(method);
    }

    /**
     * The option alone is not enough: the slow path is reached by a tail call, so the method must
     * also be allowed one.
     */
    public boolean stackOverflowCheckedInPrologue(SharedMethod method) {
        return SubstrateEnterpriseOptions.StackOverflowCheckInPrologue.getValue() && mayTailCall(method);
    }

    /**
     * A non-object return value stays alive across the slow path only in callee-saved registers,
     * so the epilogue check needs a platform that has them.
     */
    public boolean safepointCheckedInEpilogue(SharedMethod method) {
        return SubstrateEnterpriseOptions.SafepointCheckInEpilogue.getValue() && CalleeSavedRegisters.supportedByPlatform() && mayTailCall(method);
    }

    /** The frame context emits the check exactly when the phases left it to the prologue. */
    public boolean emitStackOverflowCheckInPrologue(SharedMethod method) {
        return stackOverflowCheckedInPrologue(method);
    }

    /** The frame context emits the check exactly when the phases left it to the epilogue. */
    public boolean emitSafepointCheckInEpilogue(SharedMethod method) {
        return safepointCheckedInEpilogue(method);
    }

    /**
     * Entry points run their prologue before the thread register is set up, and uninterruptible
     * code must not enter a slow path that may stop at a safepoint.
     */
    private boolean mayTailCall(SharedMethod method) {
        // Methods with callee-saved registers qualify only when the constructor allowed the
        // tail-call registers in them.
        return !method.isEntryPoint() && !method.isUninterruptible() && (tailCallsWithCalleeSavedRegisters || !method.hasCalleeSavedRegisters());
    }

    /**
     * The stack that deoptimizing the compiled frame needs below it, which the prologue check
     * includes. Code compiled at image build time is not deoptimized in place and needs none.
     */
    public static int getDeoptFrameSize(CompilationResultBuilder crb) {
        return SubstrateUtil.HOSTED ? 0 : Deoptimizer.getDeoptimizationFrameSize(crb.frameMap);
    }

    /** The slow path that throws the stack overflow error from the prologue. */
    public static ResolvedJavaMethod getStackOverflowCallTarget(CompilationResultBuilder crb, SharedMethod method) {
        return StackOverflowCheckImpl.THROW_NEW_STACK_OVERFLOW_ERROR.findMethod(crb.providers.getMetaAccess());
    }

    /**
     * An object return value is handed through the slow path so that it stays a reference the
     * collector updates; any other return value is kept in the callee-saved registers.
     */
    public static ResolvedJavaMethod getSlowPathSafepointCallTarget(CompilationResultBuilder crb, SharedMethod method) {
        if (method.getSignature().getReturnKind() == JavaKind.Object) {
            return TailCallForeignCalls.ENTER_SLOW_PATH_SAFEPOINT_CHECK_OBJECT.findMethod(crb.providers.getMetaAccess());
        }
        // Void and all primitive return kinds take this path, since only an object return selects
        // the other target.
        return SafepointSlowpath.ENTER_SLOW_PATH_SAFEPOINT_CHECK_CALLEE_SAVED_CCONV.findMethod(crb.providers.getMetaAccess());
    }

    /** The absolute address of the target's code in the image, for code compiled at run time. */
    public static long getCallTargetAddress(ResolvedJavaMethod callTarget) {
        // The image code start plus the method's offset in it. For example, a start of 0x10000000
        // and an offset of 0x2400 give 0x10002400. The cast requires a target compiled into the
        // image.
        return CodeInfoAccess.getCodeStart(CodeInfoTable.getFirstImageCodeInfo()).rawValue() + ((SharedMethod) callTarget).getCodeOffsetInImage();
    }
}
