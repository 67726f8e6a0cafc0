/*
 * Exposes the sampler's collected stacks as a PrefixTree of counts keyed by calling context. When
 * a ProfilingJFRSampler singleton is present, samples() wraps its lock-free prefix tree. Otherwise
 * it returns a tree with no roots whose traversal does nothing. During a top-down walk, each
 * stored instruction pointer is decoded through the code info table into its source frames,
 * including inlined ones. These frames are prepended to the parent's context, and a null context
 * marks a subtree to skip. Contexts that reach the consumer are first cut at the sampling entry
 * frame.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.code.CodeInfo;
import com.oracle.svm.core.code.CodeInfoAccess;
import com.oracle.svm.core.code.CodeInfoDecoder;
import com.oracle.svm.core.code.CodeInfoTable;
import com.oracle.svm.core.code.FrameInfoQueryResult;
import com.oracle.svm.core.code.UntetheredCodeInfo;
import com.oracle.svm.core.sampler.CallStackFrameMethodInfo;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CodePosition;
import com.oracle.svm.enterprise.profiling.framework.collection.PrefixTree;
import com.oracle.svm.enterprise.profiling.ProfilingJFRSampler;
import com.oracle.svm.enterprise.profiling.SamplingCallStackFrameMethodInfo;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;

import jdk.graal.compiler.word.Word;

import org.graalvm.collections.LockFreePrefixTree;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.function.CodePointer;

public final class SamplingData implements ProfileDumper.SampleProvider {
    /**
     * One cursor instance is reused for every decode; initialize() at each call resets it to the
     * new code pointer.
     */
    private static final CodeInfoDecoder.FrameInfoCursor FRAME_INFO_CURSOR = new CodeInfoDecoder.FrameInfoCursor();

    @Override
    public PrefixTree<Long> samples() {
        // Without the sampler singleton in the image there is nothing to report, so the empty tree
        // is returned.
        if (ImageSingletons.contains(ProfilingJFRSampler.class)) {
            ProfilingJFRSampler profilingState = ImageSingletons.lookup(ProfilingJFRSampler.class);
            return new CallingContextPrefixTree(profilingState.prefixTree());
        }
        return new EmptyPrefixTree();
    }

    private static final class CallingContextPrefixTree implements PrefixTree<Long> {
        private final LockFreePrefixTree lockFreePrefixTree;

        CallingContextPrefixTree(LockFreePrefixTree lockFreePrefixTree) {
            this.lockFreePrefixTree = lockFreePrefixTree;
        }

        @Override
        public void topDown(BiConsumer<CallingContext, Long> consumer) {
            // The first lambda turns a parent context and a node's instruction pointer into the
            // child's context; the second receives each context with its stored count.
            lockFreePrefixTree.topDown(CallingContext.empty(),
                    (localCallingContext, instructionPointer) -> {
                        List<CodePosition> codePositions = decodeInstructionPointer(instructionPointer);
                        // A null parent context is passed on as null, so once a frame is rejected,
                        // every node below it is rejected too.
                        if (codePositions == null || localCallingContext == null) {
                            return null;
                        }
                        CallingContext context = localCallingContext;
                        // decodeInstructionPointer reverses the cursor's order, so prepending in
                        // list order puts the cursor's first frame at the head again. Example: the
                        // cursor yields A then B, the list is [B, A], and the context becomes A,
                        // B, parent.
                        for (CodePosition codePosition : codePositions) {
                            context = CallingContext.withCallee(codePosition, context);
                        }
                        return context;
                    },
                    (callingContext, value) -> {
                        // Nodes with a zero count and nodes in a rejected subtree are not
                        // reported.
                        if (value == 0 || callingContext == null) {
                            return;
                        }
                        callingContext = filterSafepointSamplingEntries(callingContext);
                        consumer.accept(callingContext, value);
                    });
        }

        /**
         * Walks from the head towards callers and checks each method ID against the sampling
         * entries; if none matches, the context is returned unchanged. Example: [s, x, entry, y]
         * gives [y].
         */
        private static CallingContext filterSafepointSamplingEntries(CallingContext callingContext) {
            // The cast requires the registered CallStackFrameMethodInfo singleton to be a
            // SamplingCallStackFrameMethodInfo; any other type throws ClassCastException here.
            SamplingCallStackFrameMethodInfo slowPathIds = (SamplingCallStackFrameMethodInfo) ImageSingletons.lookup(CallStackFrameMethodInfo.class);
            CallingContext current = callingContext;
            // Drop all frames up to and including the first slow-path frame found from the callee side.
            while (current != CallingContext.empty()) {
                if (slowPathIds.isSamplingCodeEntry(current.head().methodID())) {
                    return current.tail();
                }
                current = current.tail();
            }
            return callingContext;
        }

        @Override
        public List<Cursor<Long>> roots() {
            // Only topDown is supported here, so the PrefixTree default topDown, which calls
            // roots(), must not be used on this class.
            throw new UnsupportedOperationException();
        }

        /**
         * The tether keeps the CodeInfo valid while frames are decoded, and the finally block
         * releases it even if decoding throws.
         */
        @Uninterruptible(reason = "Ensure CodeInfo instance is bound with tether.", calleeMustBe = false)
        private static List<CodePosition> decodeInstructionPointer(long instructionPointer) {
            CodePointer codePointer = Word.pointer(instructionPointer);
            UntetheredCodeInfo untetheredInfo = CodeInfoTable.lookupCodeInfo(codePointer);
            if (untetheredInfo.isNull()) {
                VMError.shouldNotReachHere("Stack walk must walk only frames of known code.");
            }
            Object tether = CodeInfoAccess.acquireTether(untetheredInfo);
            try {
                CodeInfo info = CodeInfoAccess.convert(untetheredInfo, tether);
                return decodeInstructionPointer(info, codePointer);
            } finally {
                CodeInfoAccess.releaseTether(untetheredInfo, tether);
            }
        }

        private static List<CodePosition> decodeInstructionPointer(CodeInfo info, CodePointer codePointer) {
            List<CodePosition> result = new LinkedList<>();

            CodeInfoDecoder.FrameInfoCursor cursor = FRAME_INFO_CURSOR;
            cursor.initialize(info, codePointer, false);
            while (cursor.advance()) {
                FrameInfoQueryResult frameInfoQueryResult = cursor.get();
                // One non-instrumentable type in any frame, inlined or not, rejects the whole
                // instruction pointer with null.
                if (InstrumentationData.singleton().isTypeNonInstrumentable(frameInfoQueryResult.getSourceClassName())) {
                    return null;
                }
                CodePosition frame = new CodePosition(frameInfoQueryResult.getSourceMethodId(), frameInfoQueryResult.getBci());
                // Inserting at index 0 reverses the cursor's order, and a LinkedList makes front
                // insertion cheap.
                result.add(0, frame);
            }
            assert !result.isEmpty();
            return result;
        }
    }

    /**
     * Used when no sampler is present: roots() is empty and topDown reports nothing.
     */
    private static final class EmptyPrefixTree implements PrefixTree<Long> {
        @Override
        public List<Cursor<Long>> roots() {
            return Collections.emptyList();
        }

        @Override
        public void topDown(BiConsumer<CallingContext, Long> consumer) {
        }
    }
}
