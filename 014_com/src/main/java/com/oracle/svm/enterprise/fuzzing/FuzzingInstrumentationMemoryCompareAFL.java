/*
 * Builds AFL-style compare logging for fuzzing. At image build time it hands out the AFL foreign
 * call descriptors and adds call nodes to a graph; each node carries two operands, their lengths
 * and their offsets. At run time the targets in the nested class add each offset to its object's
 * address. They then pass both pointers and the shorter length to a native hook from the
 * statically linked "coverage" library. The node's argument order must match the target
 * parameters: x, y, xLength, yLength, xOffset, yOffset.
 */
package com.oracle.svm.enterprise.fuzzing;

import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateTemplates;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.enterprise.core.annotate.ReflectivelyAccessed;
import com.oracle.svm.shared.Uninterruptible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.Snippets;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.nativeimage.c.function.CLibrary;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.impl.Word;

// AFL specific memcmp instrumentation
public class FuzzingInstrumentationMemoryCompareAFL implements FuzzingInstrumentationMemoryCompare {

    @Platforms(Platform.HOSTED_ONLY.class)
    @Override
    public List<SnippetRuntime.SubstrateForeignCallDescriptor> foreignCallDescriptors() {
        // Copies the shared descriptor array into a new, resizable list, so a caller can add or
        // remove entries without changing the array.
        return new ArrayList<>(Arrays.asList(FuzzingForeignCalls.FOREIGN_CALL_DESCRIPTORS_AFL));
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    @Override
    public ForeignCallNode traceStringEqualsForeignCall(StructuredGraph g, ValueNode x, ValueNode y, ValueNode xLength, ValueNode yLength, ValueNode xOffset, ValueNode yOffset) {
        // g.add only registers the node with the graph; the caller still has to place it in the
        // control flow.
        return g.add(new ForeignCallNode(FuzzingForeignCalls.TRACE_CMP_String_AFL, new ValueNode[] {x, y, xLength, yLength, xOffset, yOffset}));
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    @Override
    public ForeignCallNode traceArrayEqualsForeignCall(StructuredGraph g, ValueNode x, ValueNode y, ValueNode xLength, ValueNode yLength, ValueNode xOffset, ValueNode yOffset) {
        // Same argument layout as the string case; only the descriptor differs.
        return g.add(new ForeignCallNode(FuzzingForeignCalls.TRACE_CMP_Array_AFL, new ValueNode[] {x, y, xLength, yLength, xOffset, yOffset}));
    }

    /**
     * Holds the run-time targets of the trace foreign calls; the constructor only forwards options
     * and providers to SubstrateTemplates.
     */
    static class CmplogTracingSnippetsAFL extends SubstrateTemplates implements Snippets {

        @Platforms(Platform.HOSTED_ONLY.class)
        CmplogTracingSnippetsAFL(OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
            super(options, providers);
        }

        /**
         * Uninterruptible, so no safepoint can run while the tracked pointers are in use and the
         * objects cannot be moved under them. If either operand is null the call does nothing and
         * reports no comparison.
         */
        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmpString(Object x, Object y, long xLength, long yLength, long xOffset, long yOffset) {
            if (x != null && y != null) {
                // The offset is added as an unsigned byte count to the object's base address; an
                // offset of 16 points 16 bytes past the start of x.
                CCharPointer xAddr = (CCharPointer) Word.objectToTrackedPointer(x).add(Word.unsigned(xOffset));
                CCharPointer yAddr = (CCharPointer) Word.objectToTrackedPointer(y).add(Word.unsigned(yOffset));
                // Takes the shorter of the two lengths, e.g. lengths 3 and 8 give 3, so the hook
                // stays within both operands.
                long len = xLength < yLength ? xLength : yLength;
                cmplogRtnHookStrn(xAddr, yAddr, len);
            }
        }

        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmpArray(Object x, Object y, long xLength, long yLength, long xOffset, long yOffset) {
            // Same null rule and pointer arithmetic as traceCmpString, but it reports through the
            // other native hook.
            if (x != null && y != null) {
                CCharPointer xAddr = (CCharPointer) Word.objectToTrackedPointer(x).add(Word.unsigned(xOffset));
                CCharPointer yAddr = (CCharPointer) Word.objectToTrackedPointer(y).add(Word.unsigned(yOffset));
                long len = xLength < yLength ? xLength : yLength;
                cmplogRtnHookN(xAddr, yAddr, len);
            }
        }

        /**
         * NO_TRANSITION keeps the thread in Java state during the native call, which fits the
         * uninterruptible callers; requireStatic makes the coverage library a static link
         * requirement.
         */
        @CLibrary(value = "coverage", requireStatic = true)
        @CFunction(value = "__cmplog_rtn_hook_n", transition = CFunction.Transition.NO_TRANSITION)
        private static native void cmplogRtnHookN(CCharPointer arg1, CCharPointer arg2, long arg3);

        @CLibrary(value = "coverage", requireStatic = true)
        @CFunction(value = "__cmplog_rtn_hook_strn", transition = CFunction.Transition.NO_TRANSITION)
        private static native void cmplogRtnHookStrn(CCharPointer arg1, CCharPointer arg2, long arg3);
    }
}
