/*
 * Inserts string and array comparison-tracing calls into compiler graphs at image build time, and
 * holds the run-time targets those calls reach. The two create methods add a ForeignCallNode that
 * carries both operands, both lengths and both byte offsets. When the image runs, the matching
 * target in CmpLogHooks skips null operands and turns each operand plus its offset into a raw
 * pointer. It then passes both pointers and the smaller length to a native hook in the statically
 * linked coverage library. getForeignCalls returns the descriptor list taken from
 * CmpLogDescriptors.
 */
package com.oracle.svm.enterprise.fuzzing;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateTemplates;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;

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
import jdk.graal.compiler.word.Word;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.nativeimage.c.function.CLibrary;
import org.graalvm.nativeimage.c.type.CCharPointer;

import com.oracle.svm.enterprise.core.annotate.ExternallyManagedField;

public class DefaultFuzzingCallFactory implements FuzzingCallFactory {

    @Override
    @Platforms(Platform.HOSTED_ONLY.class)
    public List<SnippetRuntime.SubstrateForeignCallDescriptor> getForeignCalls() {
        // The result is copied into a new ArrayList because Arrays.asList returns a fixed-size
        // view backed by the shared static array. With that view, add would throw and set would
        // write through into the shared descriptor array.
        return new ArrayList<>(Arrays.asList(CmpLogDescriptors.arrayAndStringCmpDescriptors));
    }

    @Override
    @Platforms(Platform.HOSTED_ONLY.class)
    public ForeignCallNode createStringCompareCall(
                    StructuredGraph graph,
                    ValueNode leftValue,
                    ValueNode rightValue,
                    ValueNode leftLength,
                    ValueNode rightLength,
                    ValueNode leftOffset,
                    ValueNode rightOffset) {
        // Arguments are passed in the order traceCmpString declares them: x, y, a, b, offsetX,
        // offsetY. graph.add only registers the node, so the caller must link it into the control
        // flow.
        return graph.add(new ForeignCallNode(CmpLogDescriptors.traceCmpStringDescriptor,
                        leftValue,
                        rightValue,
                        leftLength,
                        rightLength,
                        leftOffset,
                        rightOffset));
    }

    @Override
    @Platforms(Platform.HOSTED_ONLY.class)
    public ForeignCallNode createArrayCompareCall(
                    StructuredGraph graph,
                    ValueNode x,
                    ValueNode y,
                    ValueNode a,
                    ValueNode b,
                    ValueNode offsetX,
                    ValueNode offsetY) {
        // This has the same argument order as the string call, but it uses the array descriptor,
        // so the call reaches traceCmpArray. There, a and b are treated as the two lengths.
        return graph.add(new ForeignCallNode(CmpLogDescriptors.traceCmpArrayDescriptor,
                        x,
                        y,
                        a,
                        b,
                        offsetX,
                        offsetY));
    }

    /**
     * Snippet class whose static methods are the foreign-call targets. They are marked fully
     * uninterruptible, so they run without reaching a safepoint, and the pointers they derive from
     * Java objects stay valid for the whole call.
     */
    static class CmpLogHooks extends SubstrateTemplates implements Snippets {
        @Platforms(Platform.HOSTED_ONLY.class)
        CmpLogHooks(OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
            super(options, providers);
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmpString(
                        Object x,
                        Object y,
                        long a,
                        long b,
                        long offsetX,
                        long offsetY) {
            if (x == null || y == null) {
                // Nothing to trace for a null operand
                return;
            }

            // objectToTrackedPointer yields the object's start address, and offsetX is added as an
            // unsigned byte count. The offset is therefore measured from the object header, not
            // from the first element.
            CCharPointer xPointer = (CCharPointer) Word.objectToTrackedPointer(x).add((Word) Word.unsigned(offsetX));
            CCharPointer yPointer = (CCharPointer) Word.objectToTrackedPointer(y).add((Word) Word.unsigned(offsetY));
            // Passes the shorter of the two lengths, so the hook stays within both operands.
            cmplogRtnHookStrn(xPointer, yPointer, a < b ? a : b);
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmpArray(
                        Object x,
                        Object y,
                        long a,
                        long b,
                        long offsetX,
                        long offsetY) {
            if (x == null || y == null) {
                // Nothing to trace for a null operand
                return;
            }

            // Both pointers are built exactly as in traceCmpString: object start plus an unsigned
            // byte offset.
            CCharPointer xPointer = (CCharPointer) Word.objectToTrackedPointer(x).add((Word) Word.unsigned(offsetX));
            CCharPointer yPointer = (CCharPointer) Word.objectToTrackedPointer(y).add((Word) Word.unsigned(offsetY));
            // The minimum keeps the hook within both operands. For example, a 3 and b 10 pass a
            // length of 3.
            cmplogRtnHookN(xPointer, yPointer, a < b ? a : b);
        }

        /**
         * NO_TRANSITION keeps the thread in Java state during the native call, so no safepoint can
         * occur and the tracked object pointers passed in cannot be invalidated.
         */
        @CLibrary(value = "coverage", requireStatic = true)
        @CFunction(value = "__cmplog_rtn_hook_n", transition = CFunction.Transition.NO_TRANSITION)
        private static native void cmplogRtnHookN(CCharPointer x, CCharPointer y, long a);

        /**
         * String-flavoured counterpart of the n hook above. It takes the same pointer, pointer,
         * length arguments and is used only by traceCmpString.
         */
        @CLibrary(value = "coverage", requireStatic = true)
        @CFunction(value = "__cmplog_rtn_hook_strn", transition = CFunction.Transition.NO_TRANSITION)
        private static native void cmplogRtnHookStrn(CCharPointer x, CCharPointer y, long a);

    }
}
