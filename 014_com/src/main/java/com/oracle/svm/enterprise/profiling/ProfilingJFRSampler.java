/*
 * Collects stack samples and turns them into sample counts keyed by call context. Each raw sample,
 * a sequence of 8-byte instruction pointers, goes into a lock-free prefix tree, and the node at
 * the end of its path counts how many samples ended there. getSamples walks the tree from the
 * root. It decodes each pointer into source frames with a tether held on its code info, and builds
 * linked CallFrame chains. It then strips the sampler's own frames, using a different rule for
 * asynchronous and safepoint sampling, and sums the counts per context string. reset empties the
 * tree.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.code.CodeInfo;
import com.oracle.svm.core.code.CodeInfoAccess;
import com.oracle.svm.core.code.CodeInfoDecoder;
import com.oracle.svm.core.code.CodeInfoTable;
import com.oracle.svm.core.code.FrameInfoQueryResult;
import com.oracle.svm.core.code.UntetheredCodeInfo;
import com.oracle.svm.core.sampler.CallStackFrameMethodInfo;
import com.oracle.svm.core.sampler.SamplerStackTraceSerializer;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;
import com.oracle.svm.shared.Uninterruptible;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonLayeredInstallationKind;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.VMError;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.IntFunction;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.collections.LockFreePrefixTree;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.function.CodePointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.impl.Word;

@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.SingleLayer.class, layeredInstallationKind = SingletonLayeredInstallationKind.InitialLayerOnly.class)
public final class ProfilingJFRSampler implements SamplerStackTraceSerializer {

    private static final String CLASS_DELIMITER = ".";
    /**
     * One cursor serves every decode; it is reinitialized for each address in
     * visitFrameInterruptibly0.
     */
    private static final CodeInfoDecoder.FrameInfoCursor FRAME_INFO_CURSOR = new CodeInfoDecoder.FrameInfoCursor();

    private final boolean isAsyncSampler;
    /**
     * A root-to-node path holds the pointers of a sample in order from last stored to first, and
     * the node value counts samples that ended on that path.
     */
    private final LockFreePrefixTree prefixTree = new LockFreePrefixTree(new LockFreePrefixTree.HeapAllocator());

    @Platforms(Platform.HOSTED_ONLY.class)
    public ProfilingJFRSampler(boolean isAsyncSampler) {
        this.isAsyncSampler = isAsyncSampler;
    }

    @Fold
    public static ProfilingJFRSampler singleton() {
        return ImageSingletons.lookup(ProfilingJFRSampler.class);
    }

    @Override
    public Pointer serializeStackTrace(Pointer rawStackTrace, Pointer bufferEnd, int sampleSize, int sampleHash, boolean isTruncated,
                    long sampleTick, long threadId, long threadState, int skipCount) {
        assert skipCount == 0 : "the sampler shouldn't use a skip count";
        // sampleSize is in bytes and each pointer takes 8. For example, a size of 24 holds three
        // pointers at offsets 0, 8 and 16, and the loop reads them at 16, then 8, then 0.
        Pointer rawStackEnd = rawStackTrace.add(sampleSize);
        // Insert the instruction pointers into the prefix tree, walking from the last one to the first.
        Pointer ipPtr = rawStackEnd;
        LockFreePrefixTree.Node node = prefixTree.root();
        // A sample of size 0 never enters the loop, so the root's own value is incremented;
        // getSamples ignores that value.
        while (ipPtr.aboveThan(rawStackTrace)) {
            ipPtr = ipPtr.subtract(8);
            long ip = ipPtr.readLong(0);
            node = node.at(prefixTree.allocator(), ip);
        }
        node.incValue();
        // The returned position lies 8 bytes past the last pointer of the sample.
        return rawStackEnd.add(8);
    }

    public void reset() {
        prefixTree.reset();
    }

    public boolean isAsyncSampler() {
        return isAsyncSampler;
    }

    public LockFreePrefixTree prefixTree() {
        return prefixTree;
    }

    public Map<String, long[]> getSamples() {
        Map<String, long[]> samplingPoints = new HashMap<>();
        // Sentinel frame at the bottom of every chain; its null tail is how the string loop below
        // knows where to stop.
        CallFrame initialContext = new CallFrame(new CallFrameNoBciInfo(), null);
        BiFunction<CallFrame, Long, CallFrame> createContext = (context, address) -> {
            // Each decoded frame is pushed on top of the caller's chain, so branches of the tree
            // share their common tail. If the cursor yields A and then B, the deque is [B, A] and
            // the new head is A, with B below it.
            ArrayDeque<CallFrameInfo> frameInfos = visitFrame(address);
            CallFrame head = context;
            for (CallFrameInfo frameInfo : frameInfos) {
                head = new CallFrame(frameInfo, head);
            }
            return head;
        };
        BiConsumer<CallFrame, Long> consumeValue = (current, v) -> {
            // A zero value marks an inner node that no sample ended on.
            if (v == 0 || current == initialContext) {
                // Skip nodes without recorded samples, and the root, which only counts empty samples.
                return;
            }
            CallFrame top = isAsyncSampler() ? filterOutAsyncSamplingCode(current) : filterOutSafepointSamplingCode(current);
            if (top == null) {
                assert isAsyncSampler() : "The top frame might not be present only in the case of asynchronous sampling.";
                return;
            }
            SamplingCallStackFrameMethodInfo frameMethodInfo = (SamplingCallStackFrameMethodInfo) ImageSingletons.lookup(CallStackFrameMethodInfo.class);
            // The first frame starts the string, and each lower frame is added after "<", stopping
            // before the sentinel. The chain X, Y, sentinel gives "X<Y".
            StringBuilder contextString = new StringBuilder(top.frameInfo.toPositionString(frameMethodInfo::toAnalysisMethodId));
            top = top.tail;
            while (top.tail != null) {
                contextString.append("<").append(top.frameInfo.toPositionString(frameMethodInfo::toAnalysisMethodId));
                top = top.tail;
            }
            // Distinct tree paths can give the same string once sampler frames are removed; their
            // counts are added, so 3 and 4 become 7 in a one-element array.
            samplingPoints.compute(contextString.toString(), (key, oldVal) -> new long[]{(oldVal == null) ? v : v + oldVal[0]});
        };
        prefixTree.topDown(initialContext, createContext, consumeValue);
        return samplingPoints;
    }

    @Uninterruptible(reason = "Ensure CodeInfo instance is bound with tether.")
    private static ArrayDeque<CallFrameInfo> visitFrame(long address) {
        CodePointer ip = Word.pointer(address);
        UntetheredCodeInfo untetheredInfo = CodeInfoTable.lookupCodeInfo(ip);
        if (untetheredInfo.isNull()) {
            throw VMError.shouldNotReachHere("Stack walk must walk only frames of known code.");
        }
        Object tether = CodeInfoAccess.acquireTether(untetheredInfo);
        try {
            CodeInfo tetheredCodeInfo = CodeInfoAccess.convert(untetheredInfo, tether);
            return visitFrameInterruptibly(tetheredCodeInfo, ip);
        } finally {
            CodeInfoAccess.releaseTether(untetheredInfo, tether);
        }
    }

    /**
     * Leaves uninterruptible code for the decode while visitFrame still holds the tether.
     */
    @Uninterruptible(reason = "Switch to interruptible code.", calleeMustBe = false)
    private static ArrayDeque<CallFrameInfo> visitFrameInterruptibly(CodeInfo codeInfo, CodePointer ip) {
        return visitFrameInterruptibly0(codeInfo, ip);
    }

    private static ArrayDeque<CallFrameInfo> visitFrameInterruptibly0(CodeInfo codeInfo, CodePointer ip) {
        ArrayDeque<CallFrameInfo> frames = new ArrayDeque<>();
        FRAME_INFO_CURSOR.initialize(codeInfo, ip, false);
        while (FRAME_INFO_CURSOR.advance()) {
            FrameInfoQueryResult result = FRAME_INFO_CURSOR.get();
            // The class and method are joined with a dot, so the asynchronous filter can match a
            // package name inside the method name.
            String fullyQualifiedMethodName = result.getSourceClassName() + CLASS_DELIMITER + result.getSourceMethodName();
            frames.addFirst(new CallFrameBciInfo(result.getSourceMethodId(), result.getBci(), fullyQualifiedMethodName));
        }
        // Each sampled pointer must decode to at least one source frame.
        assert !frames.isEmpty();
        return frames;
    }

    /**
     * Returns {@code null} if the top frame belongs to the sampling code itself.
     */
    private static CallFrame filterOutAsyncSamplingCode(CallFrame top) {
        return isAsyncSamplingCode(top.frameInfo.methodName) ? null : top;
    }

    private static boolean isAsyncSamplingCode(String methodName) {
        // The match is a substring test on the full name, so any method of a class in this
        // package, or in a package whose name contains it, counts as sampling code.
        return methodName.contains(ProfilingJFRSampler.class.getPackageName());
    }

    /**
     * Returns the frame below the first sampling code entry; fails if the stack has no such entry.
     */
    private static CallFrame filterOutSafepointSamplingCode(CallFrame top) {
        // Walks down from the top until a frame whose id is a sampling code entry, then returns
        // the frame below that one. If the chain runs out first, it throws IllegalStateException
        // that lists every frame from the top.
        CallFrame current = top;
        boolean safepointFound = false;
        SamplingCallStackFrameMethodInfo samplingInfo = (SamplingCallStackFrameMethodInfo) ImageSingletons.lookup(CallStackFrameMethodInfo.class);
        while (!safepointFound) {
            if (current == null) {
                String stack = decodeStackForTop(top);
                throw new IllegalStateException("Unknown call stack:" + System.lineSeparator() + stack + System.lineSeparator());
            }
            if (samplingInfo.isSamplingCodeEntry(current.frameInfo.methodId)) {
                safepointFound = true;
            }
            current = current.tail;
        }
        return current;
    }

    /**
     * Writes one indented line per frame from top to bottom, including the sentinel's name.
     */
    private static String decodeStackForTop(CallFrame top) {
        StringBuilder result = new StringBuilder();
        CallFrame current = top;
        while (current != null) {
            result.append("    ");
            assert current.frameInfo.methodName != null;
            result.append(current.frameInfo.methodName);
            result.append(System.lineSeparator());
            current = current.tail;
        }
        return result.toString();
    }

    /**
     * Immutable node of a call chain; tail leads toward the sentinel, and several heads may share
     * one tail.
     */
    private record CallFrame(CallFrameInfo frameInfo, CallFrame tail) {
    }

    abstract static class CallFrameInfo {
        final int methodId;
        String methodName;

        CallFrameInfo(int methodId, String methodName) {
            this.methodId = methodId;
            this.methodName = methodName;
        }

        abstract String toPositionString(IntFunction<Integer> methodIdConverter);
    }

    static class CallFrameBciInfo extends CallFrameInfo {
        int bci;

        CallFrameBciInfo(int methodId, int bci, String methodName) {
            super(methodId, methodName);
            this.bci = bci;
        }

        @Override
        String toPositionString(IntFunction<Integer> methodIdConverter) {
            // The method id is mapped by the given converter, and the result is packed together
            // with the bytecode index into one position string.
            int id = methodIdConverter.apply(methodId);
            return ProfileDumper.packCodePosition(id, bci);
        }
    }

    static final class CallFrameNoBciInfo extends CallFrameInfo {

        static final int TOTAL_ID = -5;

        CallFrameNoBciInfo() {
            super(TOTAL_ID, "<total>");
        }

        @Override
        public String toPositionString(IntFunction<Integer> methodIdConverter) {
            // The sentinel has no bytecode index, so only its converted id is written.
            return String.valueOf(methodIdConverter.apply(methodId));
        }
    }
}
