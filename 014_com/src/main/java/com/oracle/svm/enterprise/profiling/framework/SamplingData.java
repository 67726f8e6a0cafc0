/*
 * Turns the profiling sampler's call-stack samples into a prefix tree of calling contexts with
 * sample counts. samples() wraps the sampler's lock-free tree when the sampler singleton is
 * registered, and returns an empty tree otherwise. During topDown, each node's instruction pointer
 * is decoded into source positions (method id and bci, inlined frames included), and these extend
 * the parent's context. Frames from the sampling code entry upward are cut away before a context
 * reaches the callback. Samples that touch non-instrumentable types are dropped.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.core.code.CodeInfoAccess;
import com.oracle.svm.core.code.CodeInfoDecoder;
import com.oracle.svm.core.code.CodeInfoTable;
import com.oracle.svm.core.code.FrameInfoQueryResult;
import com.oracle.svm.core.sampler.CallStackFrameMethodInfo;
import com.oracle.svm.enterprise.profiling.ProfilingJFRSampler;
import com.oracle.svm.enterprise.profiling.SamplingCallStackFrameMethodInfo;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CodePosition;
import com.oracle.svm.enterprise.profiling.framework.collection.PrefixTree;
import com.oracle.svm.guest.staging.core.code.CodeInfo;
import com.oracle.svm.guest.staging.core.code.UntetheredCodeInfo;
import com.oracle.svm.shared.Uninterruptible;
import com.oracle.svm.shared.util.VMError;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;

import org.graalvm.collections.LockFreePrefixTree;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.function.CodePointer;
import org.graalvm.word.impl.Word;

public final class SamplingData implements ProfileDumper.SampleProvider {

    /**
     * One cursor serves every decode and is re-initialized each time, so two decodes must not run
     * at the same time.
     */
    private static final CodeInfoDecoder.FrameInfoCursor FRAME_INFO_CURSOR = new CodeInfoDecoder.FrameInfoCursor();

    @Override
    public PrefixTree<Long> samples() {
        // Without a registered sampler there are no samples, so an empty tree is returned instead
        // of null.
        if (ImageSingletons.contains(ProfilingJFRSampler.class)) {
            ProfilingJFRSampler sampler = (ProfilingJFRSampler) ImageSingletons.lookup(ProfilingJFRSampler.class);
            return new CallingContextPrefixTree(sampler.prefixTree());
        }
        return new EmptyPrefixTree();
    }

    /**
     * Has no roots, and its topDown never calls the callback.
     */
    private static final class EmptyPrefixTree implements PrefixTree<Long> {

        @Override
        public List<Cursor<Long>> roots() {
            return Collections.emptyList();
        }

        @Override
        public void topDown(BiConsumer<CallingContext, Long> callback) {
        }
    }

    /**
     * Supports only topDown: roots() throws.
     */
    private static final class CallingContextPrefixTree implements PrefixTree<Long> {

        private final LockFreePrefixTree lockFreePrefixTree;

        CallingContextPrefixTree(LockFreePrefixTree lockFreePrefixTree) {
            this.lockFreePrefixTree = lockFreePrefixTree;
        }

        @Override
        public void topDown(BiConsumer<CallingContext, Long> callback) {
            // The walk starts from the empty context. The first lambda maps a parent context and a
            // node's instruction pointer to the child context, and the second receives each node's
            // final context with its count. A null context marks a dropped sample, and both
            // lambdas pass it over.
            this.lockFreePrefixTree.topDown(CallingContext.empty(),
                            (context, ip) -> {
                                /*
                                 * Decode the instruction pointer to code positions and extend the
                                 * calling context with the decoded positions.
                                 */
                                List<CodePosition> codePositions = decodeInstructionPointer(ip);
                                if (codePositions == null || context == null) {
                                    return null;
                                }
                                CallingContext current = context;
                                // Each position is pushed as the callee of the one before it, so
                                // the last position in the list becomes the head.
                                for (CodePosition position : codePositions) {
                                    current = CallingContext.withCallee(position, current);
                                }
                                return current;
                            },
                            (context, count) -> {
                                // A count of zero means no sample ended at this node; it only lies
                                // on a path to deeper nodes.
                                if (count == 0 || context == null) {
                                    return;
                                }
                                callback.accept(filterSafepointSamplingEntries(context), count);
                            });
        }

        /**
         * Walks from the head toward the root and, at the first sampling-entry method, returns
         * that entry's tail, dropping the entry and everything above it. For example, head D over
         * C over S over A, with S an entry, yields the context holding only A. If no entry is
         * found, the context is returned unchanged.
         */
        private static CallingContext filterSafepointSamplingEntries(CallingContext context) {
            SamplingCallStackFrameMethodInfo frameInfo = (SamplingCallStackFrameMethodInfo) ImageSingletons.lookup(CallStackFrameMethodInfo.class);
            CallingContext current = context;
            while (current != CallingContext.empty()) {
                if (frameInfo.isSamplingCodeEntry(current.head().methodID())) {
                    return current.tail();
                }
                current = current.tail();
            }
            return context;
        }

        @Override
        public List<Cursor<Long>> roots() {
            throw new UnsupportedOperationException();
        }

        @Uninterruptible(reason = "Ensure CodeInfo instance is bound with tether.", calleeMustBe = false)
        private static List<CodePosition> decodeInstructionPointer(long address) {
            CodePointer ip = (CodePointer) Word.pointer(address);
            UntetheredCodeInfo untetheredInfo = CodeInfoTable.lookupCodeInfo(ip);
            // A sampled pointer is expected to lie in known code; a null lookup is a VM error.
            if (untetheredInfo.isNull()) {
                VMError.shouldNotReachHere("Stack walk must walk only frames of known code.");
            }
            Object tether = CodeInfoAccess.acquireTether(untetheredInfo);
            try {
                CodeInfo tetheredCodeInfo = CodeInfoAccess.convert(untetheredInfo, tether);
                return decodeInstructionPointer(tetheredCodeInfo, ip);
            } finally {
                CodeInfoAccess.releaseTether(untetheredInfo, tether);
            }

        }

        /**
         * Returns null, so the whole sample is dropped, as soon as any frame at ip, inlined ones
         * included, belongs to a non-instrumentable type.
         */
        private static List<CodePosition> decodeInstructionPointer(CodeInfo codeInfo, CodePointer ip) {
            List<CodePosition> frames = new LinkedList<>();
            FRAME_INFO_CURSOR.initialize(codeInfo, ip, false);
            while (FRAME_INFO_CURSOR.advance()) {
                FrameInfoQueryResult result = FRAME_INFO_CURSOR.get();
                if (InstrumentationData.singleton().isTypeNonInstrumentable(result.getSourceClassName())) {
                    // skip samples containing frames of non-instrumentable types
                    return null;
                }
                // Inserting at the front reverses the cursor's order, which sets the order in
                // which the positions extend the context.
                frames.add(0, new CodePosition(result.getSourceMethodId(), result.getBci()));
            }
            // Any pointer into known code decodes to at least one frame.
            assert !frames.isEmpty();
            return frames;
        }
    }

}
