/*
 * Turns each runtime-installed compilation into VTune JIT profiling events, so that samples in
 * that code can be attributed to methods and source lines. The factory makes one observer per
 * compilation result. When VTune reports sampling on, install builds a frame tree, and the nested
 * emitter walks it: it sends one METHOD_LOAD_FINISHED_V2 event for the root call node and an
 * inline-load event for each nested call node it reaches, carrying the parent's ID. For every
 * event, a line-info collector fills a temporary pinned table that maps code offsets to line
 * numbers. The root's method ID is kept in a malloc'ed handle, and when the code is released the
 * accessor sends an unload event for that ID and frees the handle.
 */
package com.oracle.svm.enterprise.jitprofiling.vtune;

import static com.oracle.svm.core.code.CompilationResultFrameTree.dump;
import static com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.iJIT_GetNewMethodID;
import static com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.iJIT_IsProfilingActive;
import static com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.iJIT_NotifyEvent;
import static com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.iJVM_EVENT_TYPE_METHOD_INLINE_LOAD_FINISHED;
import static com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.iJVM_EVENT_TYPE_METHOD_LOAD_FINISHED_V2;
import static com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.iJVM_EVENT_TYPE_METHOD_UNLOAD_START;
import static com.oracle.svm.shared.util.VMError.guarantee;

import com.oracle.svm.core.code.CompilationResultFrameTree.Builder;
import com.oracle.svm.core.code.CompilationResultFrameTree.CallNode;
import com.oracle.svm.core.code.CompilationResultFrameTree.FrameNode;
import com.oracle.svm.core.code.CompilationResultFrameTree.SourcePositionSupplier;
import com.oracle.svm.core.code.CompilationResultFrameTree.Visitor;
import com.oracle.svm.core.code.InstalledCodeObserver;
import com.oracle.svm.core.graal.stackvalue.UnsafeStackValue;
import com.oracle.svm.core.memory.NativeMemory;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.nmt.NmtCategory;
import com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.LineNumberInfo;
import com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.ProfilingState;
import com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.iJIT_Method_Inline_Load;
import com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.iJIT_Method_Load_V2;
import com.oracle.svm.guest.staging.core.UnmanagedMemoryUtil;
import com.oracle.svm.shared.Uninterruptible;

import java.io.File;
import java.nio.file.Path;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.DebugContext.Scope;
import jdk.vm.ci.code.BytecodePosition;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.PinnedObject;
import org.graalvm.nativeimage.ProcessProperties;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.struct.RawField;
import org.graalvm.nativeimage.c.struct.RawStructure;
import org.graalvm.nativeimage.c.struct.SizeOf;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CTypeConversion;
import org.graalvm.nativeimage.c.type.CTypeConversion.CCharPointerHolder;
import org.graalvm.word.Pointer;
import org.graalvm.word.impl.Word;

/**
 * Listens to runtime-compiled code installation events, converts frames information for the code to
 * JIT profiling calls.
 */
final class VTuneDynamicCodeObserver implements InstalledCodeObserver {
    /** Context for debug output. */
    private final DebugContext debug;

    /** Compilation result of compiled code. */
    private final CompilationResult compilation;

    /** Pointer to the installed code. */
    private final Pointer code;

    /** Saves the JIT method ID emitted in the METHOD_LOAD_FINISHED_V2 event. */
    private int jitMethodID;

    /** Directory against which relative source file paths are resolved. */
    private final Path sourceDestDir;

    /**
     * Handle with observer metadata that is only accessed from the uninterruptible release
     * callback.
     */
    @RawStructure
    private interface JITMethodHandle extends InstalledCodeObserverHandle {

        @RawField
        int getJitMethodID();

        @RawField
        void setJitMethodID(int value);
    }

    /**
     * Stateless accessor held as an image singleton; install stores it in every handle it creates,
     * and release reads back the ID that install saved in that handle.
     */
    static class JITMethodHandleAccessor implements InstalledCodeObserverHandleAccessor {

        /**
         * Runs uninterruptibly, so it works only with a stack struct and native calls. It sends
         * METHOD_UNLOAD_START for the handle's ID and then frees the handle, which install
         * allocated with NativeMemory.malloc; the handle must not be touched afterwards.
         */
        @Override
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public void release(InstalledCodeObserverHandle handle) {

            // fill JIT Method structure
            int jitMethodStructSize = SizeOf.get(iJIT_Method_Load_V2.class);
            iJIT_Method_Load_V2 jitMethod = StackValue.get(jitMethodStructSize);
            // Zeroing leaves every pointer and size field null or 0, so the method ID is the only
            // meaningful field in the unload event.
            UnmanagedMemoryUtil.fill((Pointer) jitMethod, Word.unsigned(jitMethodStructSize), (byte) 0);
            jitMethod.set_method_id(((JITMethodHandle) handle).getJitMethodID());

            iJIT_NotifyEvent(iJVM_EVENT_TYPE_METHOD_UNLOAD_START(), jitMethod);
            // Freed only after the ID has been copied into the struct and the event has been sent.
            NativeMemory.free(handle);
        }
    }

    /**
     * Factory to create new {@link VTuneDynamicCodeObserver} instances.
     */
    static final class Factory implements InstalledCodeObserver.Factory {
        /**
         * Gives no observer when there is no compilation result, since install needs its frame
         * information; the method and the code size are not used.
         */
        @Override
        public InstalledCodeObserver create(DebugContext debug, SharedMethod method, CompilationResult compilation, Pointer code, int codeSize) {
            if (compilation == null) {
                return null;
            }
            return new VTuneDynamicCodeObserver(debug, compilation, code);
        }
    }

    VTuneDynamicCodeObserver(DebugContext debug, CompilationResult compilation, Pointer code) {
        this.debug = debug;
        this.compilation = compilation;
        this.code = code;
        // Resolved once per observer from runtime options, so every source file name in its events
        // uses the same directory.
        this.sourceDestDir = getRuntimeSourceDestDir();
    }

    /**
     * Uses VTuneRuntimeSourceDestDir when it is set; otherwise uses a sources directory next to
     * the executable. For example, an executable /opt/app/bin/server gives /opt/app/bin/sources.
     */
    private static Path getRuntimeSourceDestDir() {
        String sourceDestDir = VTuneOptions.VTuneRuntimeSourceDestDir.getValue();
        if (sourceDestDir != null) {
            return Path.of(sourceDestDir);
        }

        Path result = Path.of("sources");
        // getParent is null when the executable name has no directory part, and then the relative
        // path sources is kept.
        Path exeDir = Path.of(ProcessProperties.getExecutableName()).getParent();
        if (exeDir != null) {
            result = exeDir.resolve(result);
        }
        return result;
    }

    @Override
    public InstalledCodeObserverHandle install() {
        // If VTune is not sampling, no events are sent and no handle is kept, so there is nothing
        // to unload later.
        if (iJIT_IsProfilingActive() != ProfilingState.iJIT_SAMPLING_ON) {
            return Word.nullPointer();
        }

        // Get the compilation unit's name for this compile result.
        String methodName = compilation.getName();
        // Normalize name if needed
        if (methodName == null || methodName.isEmpty()) {
            methodName = "UnnamedCU";
        }

        // Prefix the compilation unit name with jit.
        methodName = "jit " + methodName;

        // Create the JIT methods based on a tree of frames built from
        // the call tree described by the compilation.
        CallNode root = new Builder(debug, compilation.getTargetCodeSize(), Integer.MAX_VALUE, true, true).build(compilation);
        // Without a frame tree there is nothing to describe, so no events are sent and no handle
        // is kept.
        if (root == null) {
            return Word.nullPointer();
        }

        // The emitter writes the root load ID here; because every ID from iJIT_GetNewMethodID must
        // be non-zero, 0 reliably means that no load event was sent.
        jitMethodID = 0;
        new VTuneEventsEmitter().emit(methodName, root);
        if (jitMethodID == 0) {
            // No method load event was emitted.
            // Do not keep a handle.
            return Word.nullPointer();
        }

        // The handle outlives this call and is freed in JITMethodHandleAccessor.release.
        JITMethodHandle handle = NativeMemory.malloc(SizeOf.get(JITMethodHandle.class), NmtCategory.Internal);
        handle.setAccessor(ImageSingletons.lookup(JITMethodHandleAccessor.class));
        handle.setJitMethodID(jitMethodID);
        return handle;
    }

    /**
     * Helper for counting how many elements should the table have and then filling it in.
     */
    private static final class LineInfoCollector implements Visitor, AutoCloseable {

        private final CallNode callNode;
        private final DebugContext debug;
        /**
         * Pinned and allocated in {@link #collect} and deallocated in {@link #close}.
         */
        private PinnedObject lineInfoTable;
        /**
         * The first node other than callNode seen during the counting pass; the root entry is made
         * to end just before it.
         */
        private FrameNode firstChild;
        /**
         * Counts the visited nodes in the first pass; in the second pass it is the index of the
         * next entry to write, and it ends equal to the table length.
         */
        int numElements;
        /**
         * Null during the counting pass and pointing at the table's first element during the
         * filling pass; apply picks its mode from this.
         */
        LineNumberInfo lineInfo;

        private LineInfoCollector(CallNode callNode, DebugContext debug) {
            this.callNode = callNode;
            this.debug = debug;
        }

        /**
         * Returns the collector where {@link #lineInfo} is ready for being written.
         * <p>
         * Allocates the table for {@link LineNumberInfo}s and fills in {@link #lineInfo} and
         * {@link #numElements}.
         * </p>
         * <p>
         * The returned collector needs to be {@linkplain #close() closed} so the allocated space
         * for {@link LineNumberInfo}s is freed.
         * </p>
         */
        public static LineInfoCollector collect(CallNode callNode, DebugContext debug) {
            LineInfoCollector collector = new LineInfoCollector(callNode, debug);

            collector.numElements = 0;
            collector.lineInfo = Word.nullPointer();
            collector.firstChild = null;
            // The first pass, with a null lineInfo, only counts nodes and records firstChild. The
            // second pass writes one entry per node in the same visit order, so both passes must
            // visit exactly the same nodes or the writes would go past the table.
            callNode.visit(collector);
            callNode.visitChildren(collector);

            // For example, three visited nodes with an 8-byte LineNumberInfo give a 24-byte table.
            int numBytes = SizeOf.get(LineNumberInfo.class) * collector.numElements;
            debug.log(" Creating %d LineNumberInfo(s) (%d bytes) for %s", collector.numElements, numBytes, callNode);
            // A byte array pinned so its address stays fixed until close unpins it, which happens
            // after the notify call that uses it.
            collector.lineInfoTable = PinnedObject.create(new byte[numBytes]);

            // Reset so that the second pass indexes entries from 0.
            collector.numElements = 0;
            collector.lineInfo = collector.lineInfoTable.addressOfArrayElement(0);
            callNode.visit(collector);
            callNode.visitChildren(collector);
            return collector;
        }

        @Override
        public void apply(FrameNode node, Object... args) {

            // Table allocated: fill in the entry for this node
            if (lineInfo.isNonNull()) {
                // Entry numElements of the table, which moves forward one slot per visited node in
                // the same order as the counting pass.
                LineNumberInfo currentLineInfo = lineInfo.addressOf(numElements);

                BytecodePosition pos = node.frame;
                // Nested call node? ignore leaf copy (callee) and use caller info
                if (node != callNode && node instanceof CallNode) {
                    // The caller position is the call site in the enclosing method, so the entry
                    // records the line where the call happens rather than a line of the callee.
                    pos = pos.getCaller();
                }
                // Line number
                StackTraceElement stackElement = SourcePositionSupplier.getStackTraceElement(pos);
                debug.log("  Write LineNumberInfo entry for: %s", node);

                int lineNumber = stackElement.getLineNumber();
                currentLineInfo.setLineNumber(lineNumber);
                // Offset
                int offset = node.getEndPos() - callNode.getStartPos();
                // Only a root entry that has at least one child is adjusted; a root with no
                // children keeps its end-based offset.
                if (node == callNode && firstChild != null) {
                    /*
                     * For the root node we precisely adjust the offset to 1 position before the
                     * begin offset of the first child node ignoring the call node copies (in case
                     * of inlined calls).
                     */
                    offset = Math.max(0, firstChild.getStartPos() - callNode.getStartPos() - 1);
                }
                // For example, with callNode starting at 100 and the first child starting at 140,
                // the offset is 39; a child starting at 100 would give -1, which is clamped to 0.
                currentLineInfo.setOffset(offset);

                debug.log("  LineNumberInfo lineNumber = %d, offset = %d", lineNumber, offset);
                // Non-root offsets are not clamped, so a node that ends before the method start
                // trips this check.
                guarantee(offset >= 0, "LineNumberInfo entry with negative offset makes no sense");
            } else if (node != callNode && firstChild == null) {
                // Record first child.
                firstChild = node;
            }
            // Counted in both passes for every node, so the counting pass and the filling pass
            // agree on the table size.
            numElements++;
        }

        @Override
        public void close() {
            // Unpins the table, after which the lineInfo pointer must not be used.
            lineInfoTable.close();
        }
    }

    /**
     * Emits according to the tree built from a {@link CompilationResult}.
     */
    private final class VTuneEventsEmitter implements Visitor {

        /**
         * Raw compilation unit name.
         */
        private CCharPointer moduleNameRaw;

        /**
         * moduleNameRaw is valid only inside the inner try, because the C string is freed when its
         * holder closes, so the whole visit must happen there. Any failure is passed to
         * debug.handle and rethrown.
         */
        public void emit(String moduleName, CallNode root) {
            try (Scope scope = debug.scope("VTuneEventsEmitter", root)) {
                debug.log("Running VTuneEventsEmitter for %s", moduleName);

                try (CCharPointerHolder moduleNameHolder = CTypeConversion.toCString(moduleName)) {
                    moduleNameRaw = moduleNameHolder.get();
                    root.visit(this);
                }
            } catch (Throwable e) {
                throw debug.handle(e);
            }
        }

        @Override
        public void apply(FrameNode node, Object... args) {
            // Non-call frames produce no events, and this emitter does not descend into them,
            // because descent happens only through visitChildren below.
            if (!(node instanceof CallNode callNode)) {
                return;
            }
            int id;
            // The root is visited with no arguments and so gets the top-level load event; children
            // receive their parent's ID as the single argument. For example, if the root gets ID
            // 5, each nested call gets an inline event with parent 5, and its own ID is passed on
            // to its children.
            if (args.length == 0) {
                id = emitMethodLoad(callNode);
            } else {
                int parentID = (Integer) args[0];
                id = emitMethodLoadInline(callNode, parentID);
            }
            node.visitChildren(this, id);
        }

        /**
         * @return jit method ID.
         */
        private int emitMethodLoad(CallNode callNode) {
            debug.log("%nEmitting METHOD_LOAD event for %s", callNode);
            // The frame-tree dump is built only when logging at level 4 is enabled, which avoids
            // the string building otherwise.
            if (debug.isLogEnabled(4)) {
                StringBuilder sb = new StringBuilder();
                dump(callNode, sb::append, false, false, 1);
                debug.log("%s", sb);
            }

            StackTraceElement stackTraceElement = callNode.getStackTraceElement();
            // Both C strings stay valid until the try block ends, which comes after the notify
            // call that reads them.
            try (CCharPointerHolder methodNameRaw = CTypeConversion.toCString(getVTuneMethodName(callNode));
                            CCharPointerHolder fileNameRaw = CTypeConversion.toCString(getSourceFileName(stackTraceElement));) {
                // Initialize a Stack allocated struct
                int methodStructSize = SizeOf.get(iJIT_Method_Load_V2.class);
                iJIT_Method_Load_V2 jitMethod = UnsafeStackValue.get(methodStructSize);
                // Zero-filled so that fields not set below, such as the class file name, reach the
                // API as null.
                UnmanagedMemoryUtil.fill((Pointer) jitMethod, Word.unsigned(methodStructSize), (byte) 0);

                int id = iJIT_GetNewMethodID();
                // 0 is reserved by install to mean that no load event was sent, so a zero ID is
                // rejected.
                guarantee(id != 0);

                jitMethod.set_method_id(id);
                jitMethod.set_module_name(moduleNameRaw);
                jitMethod.set_method_name(methodNameRaw.get());
                // The load address is the code base plus the node's start offset, and the size is
                // the node's span; for example, start 0x40 and span 0x100 describe code+0x40 up to
                // code+0x140.
                jitMethod.set_method_load_address(code.add(callNode.getStartPos()));
                jitMethod.set_method_size(callNode.getSpan());
                jitMethod.set_source_file_name(fileNameRaw.get());

                try (LineInfoCollector collector = LineInfoCollector.collect(callNode, debug)) {
                    // addressOf(0) is the table's first entry, the same address as lineInfo.
                    LineNumberInfo lineNumberTable = collector.lineInfo.addressOf(0);
                    jitMethod.set_line_number_table(lineNumberTable);
                    jitMethod.set_line_number_size(collector.numElements);

                    // Sent while the collector's table is still pinned; the table is unpinned
                    // right after this block.
                    iJIT_NotifyEvent(iJVM_EVENT_TYPE_METHOD_LOAD_FINISHED_V2(), jitMethod);
                }

                // Only one top-level load is allowed per emit call, since install sets jitMethodID
                // to 0 before emitting; a second load would trip this check.
                guarantee(jitMethodID == 0);
                jitMethodID = id;
                return id;
            }
        }

        /**
         * @return jit method ID.
         */
        private int emitMethodLoadInline(CallNode callNode, int parentID) {
            debug.log("%nEmitting METHOD_LOAD_INLINE event for %s", callNode);
            if (debug.isLogEnabled(4)) {
                StringBuilder sb = new StringBuilder();
                dump(callNode, sb::append, false, false, 1);
                debug.log("%s", sb);
            }

            StackTraceElement stackTraceElement = callNode.getStackTraceElement();
            try (CCharPointerHolder methodNameRaw = CTypeConversion.toCString(getVTuneMethodName(callNode));
                            CCharPointerHolder fileNameRaw = CTypeConversion.toCString(getSourceFileName(stackTraceElement));) {

                // Initialize a Stack allocated struct
                int methodStructSize = SizeOf.get(iJIT_Method_Inline_Load.class);
                // Filled the same way as in emitMethodLoad, but it carries the parent ID and has
                // no module name field.
                iJIT_Method_Inline_Load inlineMethod = UnsafeStackValue.get(methodStructSize);
                UnmanagedMemoryUtil.fill((Pointer) inlineMethod, Word.unsigned(methodStructSize), (byte) 0);

                int id = iJIT_GetNewMethodID();
                guarantee(id != 0);

                inlineMethod.set_method_id(id);
                inlineMethod.set_parent_method_id(parentID);
                inlineMethod.set_method_name(methodNameRaw.get());
                inlineMethod.set_method_load_address(code.add(callNode.getStartPos()));
                inlineMethod.set_method_size(callNode.getSpan());
                inlineMethod.set_source_file_name(fileNameRaw.get());

                try (LineInfoCollector collector = LineInfoCollector.collect(callNode, debug)) {
                    LineNumberInfo lineNumberTable = collector.lineInfo.addressOf(0);
                    inlineMethod.set_line_number_table(lineNumberTable);
                    inlineMethod.set_line_number_size(collector.numElements);

                    iJIT_NotifyEvent(iJVM_EVENT_TYPE_METHOD_INLINE_LOAD_FINISHED(), inlineMethod);
                }
                // Returned so that apply can pass it to this node's children as their parent ID.
                return id;
            }
        }
    }

    /**
     * Returns the source file path, made absolute if {@code VTuneAbsoluteFilenames} is set.
     *
     * @param stackTraceElement stack trace element describing the source file.
     */
    private String getSourceFileName(StackTraceElement stackTraceElement) {
        // For example, a sourceDestDir of /opt/app/sources and class a.b.C in C.java give
        // /opt/app/sources/a/b/C.java.
        Path sourcePath = sourceDestDir.resolve(getRelativeSourcePath(stackTraceElement));
        if (VTuneOptions.VTuneAbsoluteFilenames.getValue()) {
            try {
                // If making the path absolute throws, the path string without that step is
                // returned.
                return sourcePath.toAbsolutePath().toString();
            } catch (Exception e) {
                // Nothing to do
            }
        }
        return sourcePath.toString();
    }

    private static String getRelativeSourcePath(StackTraceElement stackTraceElement) {
        String className = stackTraceElement.getClassName();
        // lastIndexOf gives -1 for a class without a package, which is clamped to 0; the package
        // is then empty and no separator is added, so Foo in Foo.java gives Foo.java.
        String packageName = className.substring(0, Math.max(0, className.lastIndexOf('.')));
        StringBuilder relpathSB = new StringBuilder(packageName.replace('.', File.separatorChar));
        if (relpathSB.length() > 0) {
            relpathSB.append(File.separatorChar);
        }
        relpathSB.append(stackTraceElement.getFileName());
        return relpathSB.toString();
    }

    /**
     * Returns method name as VTune expects it.
     */
    private static String getVTuneMethodName(CallNode callNode) {
        // dots in the formatted name are replaced with colons
        return callNode.frame.getMethod().format("%H:%n(%P)").replace(".", ":");
    }
}
