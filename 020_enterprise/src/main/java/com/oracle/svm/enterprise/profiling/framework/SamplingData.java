/*
 * Turns the sampler's lock-free prefix tree of raw instruction pointers into a prefix tree of
 * calling contexts with sample counts, for the profile dumper. samples() wraps the tree held by
 * the ProfilingState singleton, or returns an empty tree when no such singleton is registered.
 * During topDown, each node's address is decoded under a code-info tether into its inlined frames.
 * Those frames are pushed onto the context built for the parent node. Each context with a nonzero
 * count is then passed to the consumer after safepoint entries are trimmed, and nodes touching
 * non-instrumentable types are dropped along with their subtrees.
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
import com.oracle.svm.enterprise.profiling.ProfilingState;
import com.oracle.svm.enterprise.profiling.ProfilingFrameMethodInfo;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;

import org.graalvm.collections.LockFreePrefixTree;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.function.CodePointer;
import org.graalvm.word.WordFactory;

/**
 * Represents collected sampling data. In fact, it's just an adapter for existing sampling
 * facilities that compliant for {@link ProfileDumper.SampleProvider}.
 *
 * @see #samples()
 */
public final class SamplingData implements ProfileDumper.SampleProvider {
    /**
     * Shared cursor used to decode the frames of an instruction pointer.
     */
    private static final CodeInfoDecoder.FrameInfoCursor FRAME_INFO_CURSOR = new CodeInfoDecoder.FrameInfoCursor();

    @Override
    public PrefixTree<Long> samples() {
        // Without a registered ProfilingState there is no sampling data. Otherwise the state's
        // live prefix tree is wrapped by reference.
        if (ImageSingletons.contains(ProfilingState.class)) {
            ProfilingState state = ImageSingletons.lookup(ProfilingState.class);
            return new CallingContextPrefixTree(state.getPrefixTree());
        }

        return new EmptyPrefixTree();
    }

    /**
     * Used when no data exists: it has no roots, and its topDown never calls the consumer.
     */
    private static final class EmptyPrefixTree implements PrefixTree<Long> {
        @Override
        public List<Cursor<Long>> roots() {
            return Collections.emptyList();
        }

        @Override
        public void topDown(BiConsumer<CallingContext, Long> traversalConsumer) {
            // Nothing to traverse in the empty tree.
        }
    }

    private static final class CallingContextPrefixTree implements PrefixTree<Long> {
        private final LockFreePrefixTree lockFreePrefixTree;

        CallingContextPrefixTree(LockFreePrefixTree lockFreePrefixTree) {
            this.lockFreePrefixTree = lockFreePrefixTree;
        }

        @Override
        public void topDown(BiConsumer<CallingContext, Long> traversalConsumer) {
            final CallingContext initialRoot = CallingContext.empty();
            // The first lambda maps each node's raw instruction pointer onto the context built for
            // its parent, starting from the empty context at the root. The second lambda receives
            // each node's resulting context together with its sample count.
            lockFreePrefixTree.topDown(initialRoot, (prefix, rawAddress) -> {
                List<CodePosition> callerHistory = decodeInstructionPointer(rawAddress);
                // A null prefix means an ancestor was dropped. Returning null again drops
                // everything below a frame of a non-instrumentable type.
                if (callerHistory == null || prefix == null) {
                    return null;
                }

                // Each decoded frame is pushed as the new head, so the list's last element becomes
                // the head. Example: list [B, A] over prefix P gives A then B then P.
                CallingContext nextSamples = prefix;
                for (CodePosition codePosition : callerHistory) {
                    nextSamples = CallingContext.withCallee(codePosition, nextSamples);
                }

                return nextSamples;
            }, (callingContext, count) -> {
                // Nodes with a zero count, or whose context was dropped, are not reported.
                if (count == 0L || callingContext == null) {
                    return;
                }

                CallingContext filtered = filterSafepointSamplingEntries(callingContext);
                traversalConsumer.accept(filtered, count);
            });
        }

        /**
         * Walks from the head toward the root. At the first entry whose method is a safepoint
         * method, it returns what lies beyond that entry, dropping the entry and every entry
         * nearer the head. Example: D, S, B, A with S a safepoint method gives B, A. If no such
         * entry exists, the context is returned unchanged.
         */
        private static CallingContext filterSafepointSamplingEntries(CallingContext samples) {
            ProfilingFrameMethodInfo methodInfo = (ProfilingFrameMethodInfo) ImageSingletons.lookup(CallStackFrameMethodInfo.class);
            CallingContext current = samples;
            while (current != CallingContext.empty()) {
                if (methodInfo.isSafepointMethodIndex(current.head().methodID())) {
                    return current.tail();
                }

                current = current.tail();
            }

            return samples;
        }

        /**
         * Only topDown traversal is supported by this adapter.
         */
        @Override
        public List<Cursor<Long>> roots() {
            throw new UnsupportedOperationException();
        }

        @Uninterruptible(reason = "Ensure CodeInfo instance is bound with tether.", calleeMustBe = false)
        private static List<CodePosition> decodeInstructionPointer(long instructionPointer) {
            CodePointer codePointer = WordFactory.pointer(instructionPointer);
            // Every sampled address must belong to known code; a miss is a fatal error.
            UntetheredCodeInfo samplingInfo = CodeInfoTable.lookupCodeInfo(codePointer);
            if (samplingInfo.isNull()) {
                VMError.shouldNotReachHere("Stack walk must walk only frames of known code.");
            }

            // The tether keeps the code info valid while its frames are decoded. The finally block
            // releases it even if decoding throws.
            Object samplingTether = CodeInfoAccess.acquireTether(samplingInfo);
            try {
                CodeInfo tetheredSamplingInfo = CodeInfoAccess.convert(samplingInfo, samplingTether);
                return decodeInstructionPointer(tetheredSamplingInfo, codePointer);
            } finally {
                CodeInfoAccess.releaseTether(samplingInfo, samplingTether);
            }
        }

        private static List<CodePosition> decodeInstructionPointer(CodeInfo info, CodePointer ip) {
            List<CodePosition> codePositions = new LinkedList<>();

            // A single instruction pointer may return multiple frames, because of inlining.
            FRAME_INFO_CURSOR.initialize(info, ip, false);
            // The shared static cursor is re-initialized on every call, so one decode has to
            // finish before the next begins.
            while (FRAME_INFO_CURSOR.advance()) {
                FrameInfoQueryResult inlinedFrame = FRAME_INFO_CURSOR.get();
                InstrumentationData data = InstrumentationData.singleton();
                // A single non-instrumentable frame discards the whole address, and the null makes
                // topDown skip this node.
                if (data.isTypeNonInstrumentable(inlinedFrame.getSourceClassName())) {
                    return null;
                }

                // Inserting at index 0 reverses the cursor order, so the first frame the cursor
                // yields ends up last. After the prepending in topDown, that frame becomes the
                // head.
                codePositions.add(0, new CodePosition(inlinedFrame.getSourceMethodId(), inlinedFrame.getBci()));
            }

            assert !codePositions.isEmpty();
            return codePositions;
        }
    }
}
