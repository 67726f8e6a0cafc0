/*
 * Checks how comparison-tracing descriptors are chosen by operand width, float-ness and constness,
 * and that each fuzzing foreign-call descriptor resolves to exactly one method of the class that
 * declares it.
 */
package com.oracle.svm.enterprise.fuzzing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;

class FuzzingForeignCallsTest {

    @Test
    void comparisonsAreTracedByOperandWidthKindAndConstness() {
        // The arguments are the width in bytes, whether the operands are floating point, and
        // whether one is constant. The name is trace, then Const when constant, then Cmp and the
        // width, then Float or Double for floating widths 4 and 8.
        assertEquals("traceCmp1", FuzzingForeignCalls.getTraceCmpForeignCallDescriptor(1, false, false).getName());
        assertEquals("traceConstCmp2", FuzzingForeignCalls.getTraceCmpForeignCallDescriptor(2, false, true).getName());
        assertEquals("traceCmp4", FuzzingForeignCalls.getTraceCmpForeignCallDescriptor(4, false, false).getName());
        assertEquals("traceConstCmp4Float", FuzzingForeignCalls.getTraceCmpForeignCallDescriptor(4, true, true).getName());
        assertEquals("traceConstCmp8", FuzzingForeignCalls.getTraceCmpForeignCallDescriptor(8, false, true).getName());
        assertEquals("traceCmp8Double", FuzzingForeignCalls.getTraceCmpForeignCallDescriptor(8, true, false).getName());
        // other widths are not traced
        assertNull(FuzzingForeignCalls.getTraceCmpForeignCallDescriptor(3, false, false));
    }

    @Test
    void everyTracingCallNamesOneMethodOfItsClass() {
        // Copied into an ArrayList so the addAll and add calls below extend this list, not the
        // collection that was returned.
        List<SubstrateForeignCallDescriptor> calls = new ArrayList<>(FuzzingForeignCalls.getTraceDataFlowCalls());
        assertEquals(13, calls.size());
        calls.addAll(List.of(FuzzingForeignCalls.FOREIGN_CALL_DESCRIPTORS_AFL));
        calls.add(FuzzingForeignCalls.getTracePcGuardCall());
        calls.add(FuzzingForeignCalls.getAFLManualInitDescriptor());
        for (SubstrateForeignCallDescriptor call : calls) {
            // Counts declared methods whose name equals the descriptor's; they may have any access
            // but are never inherited. Zero means the name points at nothing and two or more means
            // an overload, and both fail.
            long methods = Arrays.stream(call.getDeclaringClass().getDeclaredMethods()).filter(m -> m.getName().equals(call.getName())).count();
            // The descriptor name is the failure message, so a failing run shows which call broke.
            assertEquals(1, methods, call.getName());
        }
    }
}
