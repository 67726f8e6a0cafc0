/*
 * Checks which methods get their stack overflow check in the prologue and which may emit tail
 * calls. It also checks that tail-call trampolines are created once and only on demand. Methods
 * are dynamic proxies that answer each query from a map, so each case sets only the flags it
 * needs.
 */
package com.oracle.svm.enterprise.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.oracle.svm.core.meta.SharedMethod;

class EnterpriseSubstrateFrameContextSupportTest {

    /**
     * Every call on the proxy returns the map's entry for the method name, or false if there is
     * none; an empty map stands for a method with no flags.
     */
    private static SharedMethod method(Map<String, Boolean> answers) {
        return (SharedMethod) Proxy.newProxyInstance(SharedMethod.class.getClassLoader(), new Class<?>[]{SharedMethod.class},
                        (proxy, m, args) -> answers.getOrDefault(m.getName(), false));
    }

    @Test
    void stackOverflowIsCheckedInPrologueOnlyWhereATailCallMayLeaveTheFrame() {
        // The constructor flag separates the cases named aarch64 and amd64, and below they differ
        // only for methods with callee-saved registers.
        EnterpriseSubstrateFrameContextSupport aarch64 = new EnterpriseSubstrateFrameContextSupport(true);
        EnterpriseSubstrateFrameContextSupport amd64 = new EnterpriseSubstrateFrameContextSupport(false);

        assertTrue(aarch64.stackOverflowCheckedInPrologue(method(Map.of())));
        assertTrue(aarch64.canEmitTailCalls(method(Map.of())));
        // Entry points get no prologue check, and uninterruptible methods get no tail calls.
        assertFalse(aarch64.emitStackOverflowCheckInPrologue(method(Map.of("isEntryPoint", true))));
        assertFalse(aarch64.canEmitTailCalls(method(Map.of("isUninterruptible", true))));

        SharedMethod calleeSaved = method(Map.of("hasCalleeSavedRegisters", true));
        assertTrue(aarch64.stackOverflowCheckedInPrologue(calleeSaved));
        // With callee-saved registers, the prologue check stays when the flag is true but not when
        // it is false.
        assertFalse(amd64.stackOverflowCheckedInPrologue(calleeSaved));
    }

    @Test
    void onlyTrampolinesThatABranchUsesArePresent() {
        EnterpriseSubstrateFrameContextSupport.TailCallTrampolines trampolines = new EnterpriseSubstrateFrameContextSupport.TailCallTrampolines();
        // A second call returns the same instance instead of creating another.
        assertSame(trampolines.createOrGetStackOverflowTrampoline(), trampolines.createOrGetStackOverflowTrampoline());
        assertTrue(trampolines.isStackOverflowTrampolinePresent());
        assertFalse(trampolines.isSlowPathSafepointTrampolinePresent());
        // clear drops the trampoline, so a later use creates it afresh.
        trampolines.clear();
        assertFalse(trampolines.isStackOverflowTrampolinePresent());
    }
}
