/*
 * Reports code compiled at run time to the VTune JIT profiling API so that samples in it can be
 * matched to Java methods and source lines. The factory creates one observer per compilation.
 * install() builds a frame tree of the compilation, and EventsEmitter sends one method-load event
 * for the root call node and an inline-load event for each nested call node, each with a line
 * table built by LineNumberVisitor. The root's VTune id goes into a malloc'd handle, and
 * HandleAccessor later sends an unload event for that id and frees the handle. No events are sent
 * unless VTune sampling is on.
 */
package com.oracle.svm.enterprise.jitprofiling.vtune;

import static com.oracle.svm.core.code.CompilationResultFrameTree.SourcePositionSupplier.getStackTraceElement;
import static com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.iJIT_GetNewMethodID;
import static com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.iJIT_IsProfilingActive;
import static com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.iJIT_NotifyEvent;
import static org.graalvm.nativeimage.c.type.CTypeConversion.toCString;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.UnmanagedMemoryUtil;
import com.oracle.svm.core.code.CompilationResultFrameTree;
import com.oracle.svm.core.code.CompilationResultFrameTree.CallNode;
import com.oracle.svm.core.code.CompilationResultFrameTree.FrameNode;
import com.oracle.svm.core.code.CompilationResultFrameTree.Visitor;
import com.oracle.svm.core.code.InstalledCodeObserver;
import com.oracle.svm.core.graal.stackvalue.UnsafeStackValue;
import com.oracle.svm.core.memory.NativeMemory;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.nmt.NmtCategory;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.LineNumberInfo;
import com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.iJITProfilingActive;
import com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.iJIT_Method_Inline_Load;
import com.oracle.svm.enterprise.jitprofiling.vtune.Jitprofiling.iJIT_Method_Load_V2;

import java.io.File;
import java.nio.file.Path;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.word.Word;
import jdk.vm.ci.code.BytecodePosition;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.PinnedObject;
import org.graalvm.nativeimage.ProcessProperties;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.struct.RawField;
import org.graalvm.nativeimage.c.struct.RawStructure;
import org.graalvm.nativeimage.c.struct.SizeOf;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CTypeConversion.CCharPointerHolder;
import org.graalvm.word.Pointer;

/**
 * Notifies VTune about dynamically compiled code.
 */
final class VTuneDynamicCodeObserver implements InstalledCodeObserver {

    /**
     * A null compilation result yields no observer, so no events are sent for that code.
     */
    static final class ObserverFactory implements InstalledCodeObserver.Factory {
        @Override
        @SuppressWarnings("restricted")
        public InstalledCodeObserver create(DebugContext debug, SharedMethod method, CompilationResult compilation, Pointer code, int codeSize) {
            if (compilation == null) {
                return null;
            }
            return new VTuneDynamicCodeObserver(debug, compilation, code);
        }
    }

    private final DebugContext debug;
    private final CompilationResult result;
    private final Pointer codePointer;
    /** See documentation for {@code iJIT_NotifyEvent}. Indicates success when non zero. */
    private int jitMethodId;
    private final Path sourceDir;

    /**
     * The directory that reported source paths are resolved against: the VTuneRuntimeSourceDestDir
     * option if set, otherwise "sources" next to the running executable, or a relative "sources"
     * when the executable path has no parent. Example: an executable at /opt/app/bin/app gives
     * /opt/app/bin/sources.
     */
    private static Path resolveSourceDir() {
        String runtimeSrcDir = VTuneOptions.VTuneRuntimeSourceDestDir.getValue();
        if (runtimeSrcDir != null) {
            return Path.of(runtimeSrcDir);
        }
        Path defaultDir = Path.of("sources");
        Path executableParent = Path.of(ProcessProperties.getExecutableName()).getParent();
        return executableParent != null
                        ? executableParent.resolve(defaultDir)
                        : defaultDir;
    }

    VTuneDynamicCodeObserver(DebugContext debug, CompilationResult result, Pointer codePointer) {
        this.debug = debug;
        this.result = result;
        this.codePointer = codePointer;
        this.sourceDir = resolveSourceDir();
    }

    /**
     * Returns a null handle, so there is nothing to release later, when sampling is off, when no
     * frame tree can be built, or when no method-load event stored an id.
     */
    @Override
    @SuppressWarnings("restricted")
    public InstalledCodeObserverHandle install() {
        if (iJIT_IsProfilingActive() != iJITProfilingActive.iJIT_SAMPLING_ON) {
            return Word.nullPointer();
        }
        String compilationUnitName = result.getName();
        if (compilationUnitName == null || compilationUnitName.isEmpty()) {
            // Ensure a non-empty module name for JIT code
            compilationUnitName = "UnnamedCU";
        }
        // Example: a compilation named Foo.bar is reported as the module "jit Foo.bar".
        String methodName = "jit " + compilationUnitName;
        // The root CallNode of this tree becomes the top-level VTune method and each nested
        // CallNode becomes an inlined method.
        CallNode root = new CompilationResultFrameTree.Builder(debug, result.getTargetCodeSize(), Integer.MAX_VALUE, true, true).build(result);
        if (root == null) {
            return Word.nullPointer();
        }
        // Reset so that the check below sees whether the root event stored an id, and so that the
        // guarantee in emitMethodLoad holds when install runs again.
        jitMethodId = 0;
        EventsEmitter emitter = new EventsEmitter();
        emitter.emitEvents(methodName, root);
        if (jitMethodId == 0) {
            return Word.nullPointer();
        }
        // The handle lives in native memory and is freed by HandleAccessor.release; the accessor
        // is stored in it so that release can be reached from the handle.
        JITMethodHandle result = (JITMethodHandle) NativeMemory.malloc(SizeOf.get(JITMethodHandle.class), NmtCategory.Internal);
        result.setAccessor(ImageSingletons.lookup(HandleAccessor.class));
        result.setJitMethodID(jitMethodId);
        return result;
    }

    /**
     * Visits the call tree and passes each CallNode's new VTune id as the context for its
     * children, so each inline event names its parent method.
     */
    private final class EventsEmitter implements Visitor {
        /**
         * Valid only while emitEvents runs, because the holder that owns the C string is closed
         * when the visit ends.
         */
        private CCharPointer moduleName;

        void emitEvents(String compilationUnitName, CallNode root) {
            // Any throwable from the visit goes through debug.handle, and the result of that call
            // is thrown.
            try (DebugContext.Scope s = debug.scope("VTuneEventsEmitter", root)) {
                debug.log("Running VTuneEventsEmitter for %s", compilationUnitName);
                try (CCharPointerHolder moduleNameHolder = toCString(compilationUnitName)) {
                    this.moduleName = moduleNameHolder.get();
                    root.visit(this);
                }
            } catch (Throwable e) {
                throw debug.handle(e);
            }
        }

        @Override
        @SuppressWarnings("restricted")
        public void apply(FrameNode node, Object... context) {
            // Only CallNodes become VTune methods; other frame nodes appear only as line-table
            // entries.
            if (!(node instanceof CallNode callNode)) {
                return;
            }
            int methodID;
            // An empty context means the root call from emitEvents; the children of a node get its
            // id as context[0].
            if (context.length == 0) {
                methodID = emitMethodLoad(callNode);
            } else {
                methodID = emitMethodInlineLoad(callNode, (int) context[0]);
            }
            callNode.visitChildren(this, methodID);
        }

        @SuppressWarnings("restricted")
        private int emitMethodLoad(CallNode callNode) {
            debug.log("%nEmitting METHOD_LOAD event for %s", callNode);
            if (debug.isLogEnabled(DebugContext.DETAILED_LEVEL)) {
                StringBuilder builder = new StringBuilder();
                CompilationResultFrameTree.dump(callNode, builder::append, false, false, 1);
                debug.log("%s", builder);
            }
            StackTraceElement ste = callNode.getStackTraceElement();

            try (CCharPointerHolder methodNameHolder = toCString(getMethodSignature(callNode)); CCharPointerHolder srcFileNameHolder = toCString(getSourceFileName(ste))) {
                int methodLoadSize = SizeOf.get(iJIT_Method_Load_V2.class);
                iJIT_Method_Load_V2 methodLoad = UnsafeStackValue.get(methodLoadSize);
                // Zeroing leaves every field that is not set below at zero.
                UnmanagedMemoryUtil.fill((Pointer) methodLoad, Word.unsigned(methodLoadSize), (byte) 0);

                int jitMethodId = iJIT_GetNewMethodID();
                // A zero id could not be told apart from the "no id" value that install checks
                // for.
                VMError.guarantee(jitMethodId != 0);

                methodLoad.set_method_id(jitMethodId);
                methodLoad.set_module_name(moduleName);
                methodLoad.set_method_name(methodNameHolder.get());
                // Load address is the code start plus the node's start offset; example: code at
                // 0x1000 and a start offset of 0x40 give 0x1040.
                methodLoad.set_method_load_address(codePointer.add(callNode.getStartPos()));
                methodLoad.set_method_size(callNode.getSpan());
                methodLoad.set_source_file_name(srcFileNameHolder.get());

                // Closing the visitor unpins the table, so the event is sent inside this block.
                try (var lineNumberVisitor = LineNumberVisitor.buildLineNumberInfo(callNode, debug)) {
                    methodLoad.set_line_number_table(lineNumberVisitor.lineNumberTable.addressOf(0));
                    methodLoad.set_line_number_size(lineNumberVisitor.entryCount);
                    iJIT_NotifyEvent(Jitprofiling.iJVM_EVENT_TYPE_METHOD_LOAD_FINISHED_V2(), methodLoad);
                }

                // Only the root may send a method-load event; a second one would replace the id
                // that install stores in the handle.
                VMError.guarantee(VTuneDynamicCodeObserver.this.jitMethodId == 0);
                VTuneDynamicCodeObserver.this.jitMethodId = jitMethodId;
                return jitMethodId;
            }
        }

        @SuppressWarnings("restricted")
        private int emitMethodInlineLoad(CallNode callNode, int parentMethodId) {
            debug.log("%nEmitting METHOD_LOAD_INLINE event for %s", callNode);
            if (debug.isLogEnabled(DebugContext.DETAILED_LEVEL)) {
                StringBuilder builder = new StringBuilder();
                CompilationResultFrameTree.dump(callNode, builder::append, false, false, 1);
                debug.log("%s", builder);
            }
            StackTraceElement ste = callNode.getStackTraceElement();

            try (CCharPointerHolder methodNameHolder = toCString(getMethodSignature(callNode)); CCharPointerHolder srcFileNameHolder = toCString(getSourceFileName(ste))) {
                int methodInlineLoadSize = SizeOf.get(iJIT_Method_Inline_Load.class);
                iJIT_Method_Inline_Load methodInlineLoad = UnsafeStackValue.get(methodInlineLoadSize);
                UnmanagedMemoryUtil.fill((Pointer) methodInlineLoad, Word.unsigned(methodInlineLoadSize), (byte) 0);

                int jitMethodId = iJIT_GetNewMethodID();
                VMError.guarantee(jitMethodId != 0);

                methodInlineLoad.set_method_id(jitMethodId);
                methodInlineLoad.set_parent_method_id(parentMethodId);
                methodInlineLoad.set_method_name(methodNameHolder.get());
                methodInlineLoad.set_method_load_address(codePointer.add(callNode.getStartPos()));
                methodInlineLoad.set_method_size(callNode.getSpan());
                methodInlineLoad.set_source_file_name(srcFileNameHolder.get());

                try (var lineNumberVisitor = LineNumberVisitor.buildLineNumberInfo(callNode, debug)) {
                    methodInlineLoad.set_line_number_table(lineNumberVisitor.lineNumberTable.addressOf(0));
                    methodInlineLoad.set_line_number_size(lineNumberVisitor.entryCount);
                    iJIT_NotifyEvent(Jitprofiling.iJVM_EVENT_TYPE_METHOD_INLINE_LOAD_FINISHED(), methodInlineLoad);
                }
                return jitMethodId;
            }
        }
    }

    /**
     * Runs over the tree twice. The first pass, with a null table, only counts entries and records
     * the first non-root node. The second pass writes the entries into a pinned byte array of
     * count times SizeOf(LineNumberInfo) bytes. Both passes make the same visit and visitChildren
     * calls, so the second writes exactly as many entries as the first counted.
     */
    private static final class LineNumberVisitor implements Visitor, AutoCloseable {
        private final DebugContext debug;
        int entryCount;
        Jitprofiling.LineNumberInfo lineNumberTable;
        private PinnedObject pinnedInfo;
        private final CallNode root;
        private FrameNode firstChild;

        static LineNumberVisitor buildLineNumberInfo(CallNode callNode, DebugContext debug) {
            LineNumberVisitor visitor = new LineNumberVisitor(callNode, debug);
            visitor.entryCount = 0;
            visitor.lineNumberTable = Word.nullPointer();
            visitor.firstChild = null;
            callNode.visit(visitor);
            callNode.visitChildren(visitor);

            int lineNumberInfoSize = SizeOf.get(LineNumberInfo.class) * visitor.entryCount;
            debug.log(" Creating %d LineNumberInfo(s) (%d bytes) for %s",
                            visitor.entryCount, lineNumberInfoSize, callNode);
            // pinned object that will be released when this visitor instance is closed
            visitor.pinnedInfo = PinnedObject.create(new byte[lineNumberInfoSize]);
            // Reset so that the writing pass fills the table from index zero.
            visitor.entryCount = 0;
            visitor.lineNumberTable = visitor.pinnedInfo.addressOfArrayElement(0);
            callNode.visit(visitor);
            callNode.visitChildren(visitor);
            return visitor;
        }

        private LineNumberVisitor(CallNode root, DebugContext debug) {
            this.root = root;
            this.debug = debug;
        }

        @Override
        public void apply(FrameNode node, Object... context) {
            // A null table marks the counting pass.
            if (lineNumberTable.isNonNull()) {
                LineNumberInfo lineNumberInfo = lineNumberTable.addressOf(entryCount);
                BytecodePosition position = node.frame;
                if (node != root && node instanceof CallNode) {
                    // the calling site frame for callnodes
                    position = position.getCaller();
                }
                StackTraceElement ste = getStackTraceElement(position);
                debug.log("  Write LineNumberInfo entry for: %s", node);
                int lineNumber = ste.getLineNumber();
                lineNumberInfo.setLineNumber(lineNumber);
                // line info offset: end of the node relative to the start of the root
                int offset = node.getEndPos() - root.getStartPos();
                // Example: a root starting at 100 and a node ending at 180 give offset 80; for the
                // root with a first child at 140 the offset is 39, and a first child at 100 is
                // clamped to 0 instead of -1.
                if (node == root && firstChild != null) {
                    /* Always set end offset of method root node into beginning its first child. */
                    offset = Math.max(0, firstChild.getStartPos() - root.getStartPos() - 1);
                }
                lineNumberInfo.setOffset(offset);
                debug.log("  LineNumberInfo lineNumber = %d, offset = %d", lineNumber, offset);
                VMError.guarantee(offset >= 0, "LineNumberInfo entry with negative offset makes no sense");
            } else if (node != root && this.firstChild == null) {
                this.firstChild = node;
            }
            entryCount++;
        }

        @Override
        public void close() {
            // Unpins the byte array; after this the table address passed to VTune must no longer
            // be used.
            pinnedInfo.close();
        }
    }

    /**
     * Native handle that carries the root method's VTune id, which release needs for the unload
     * event.
     */
    @SuppressWarnings("restricted")
    @RawStructure
    private interface JITMethodHandle extends InstalledCodeObserverHandle {

        @RawField
        int getJitMethodID();

        @RawField
        void setJitMethodID(int methodID);
    }

    /**
     * Resolves the package-based relative path against sourceDir; when VTuneAbsoluteFilenames is
     * set it tries to make the path absolute and keeps the resolved path if that fails.
     */
    private String getSourceFileName(StackTraceElement stackTraceElement) {
        Path fileName = sourceDir.resolve(getRelativeFileName(stackTraceElement));
        if (VTuneOptions.VTuneAbsoluteFilenames.getValue()) {
            try {
                fileName = fileName.toAbsolutePath();
            } catch (Exception ignored) {
            }
        }
        return fileName.toString();
    }

    /**
     * Example: class com.foo.Bar in file Bar.java gives com/foo/Bar.java with the platform
     * separator; a class with no package gives index 0, an empty package and just Bar.java.
     */
    private static String getRelativeFileName(StackTraceElement stackTraceElement) {
        String className = stackTraceElement.getClassName();
        int index = Math.max(0, className.lastIndexOf('.'));
        String packageName = className.substring(0, index);
        StringBuilder relativePathBuilder = new StringBuilder(packageName.replace('.', File.separatorChar));
        if (relativePathBuilder.length() > 0) {
            relativePathBuilder.append(File.separatorChar);
        }
        relativePathBuilder.append(stackTraceElement.getFileName());
        return relativePathBuilder.toString();
    }

    private static String getMethodSignature(CallNode callNode) {
        // JVMCI format of holder, name and parameter types, with every dot turned into a colon;
        // example: java.lang.String.indexOf(int) becomes java:lang:String:indexOf(int).
        return callNode.frame.getMethod().format("%H:%n(%P)").replace(".", ":");
    }

    /**
     * Sends METHOD_UNLOAD_START with only the method id set in a zeroed struct, then frees the
     * handle, so a handle must be released only once.
     */
    static class HandleAccessor implements InstalledCodeObserverHandleAccessor {
        @Override
        @SuppressWarnings("restricted")
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public void release(InstalledCodeObserverHandle handle) {
            int methodLoadSize = SizeOf.get(iJIT_Method_Load_V2.class);
            iJIT_Method_Load_V2 methodLoad = StackValue.get(methodLoadSize);
            UnmanagedMemoryUtil.fill((Pointer) methodLoad, Word.unsigned(methodLoadSize), (byte) 0);
            methodLoad.set_method_id(((JITMethodHandle) handle).getJitMethodID());
            iJIT_NotifyEvent(Jitprofiling.iJVM_EVENT_TYPE_METHOD_UNLOAD_START(), methodLoad);
            NativeMemory.free(handle);
        }

        @Override
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public void releaseOnTearDown(InstalledCodeObserverHandle handle) {
            // Teardown takes the same path, so VTune also gets an unload event then.
            release(handle);
        }
    }
}
