/*
 * Reports runtime-compiled code to the VTune agent so that samples can be attributed to methods
 * and source lines. The factory creates one observer per compilation result, and install builds a
 * tree of code units from that result only while the agent is sampling. EventsEmitter walks the
 * tree and sends one method-load event for a unit visited without arguments and an inline-load
 * event for each unit visited with a parent ID. Each event carries a line table that
 * LineNumberWriter fills in two passes over pinned memory. install returns an unmanaged handle
 * holding the root's method ID, and HandleAccessor later sends the unload event and frees that
 * handle.
 */
package com.oracle.svm.enterprise.jitprofiling.vtune;

import com.oracle.tools.debug.code.CodeDumper;
import com.oracle.tools.debug.code.units.CodeNode;
import com.oracle.tools.debug.code.units.CodeUnit;
import com.oracle.tools.debug.code.units.CodeUnitBuilder;
import com.oracle.tools.debug.code.units.NodeVisitor;
import com.oracle.tools.debug.code.units.PositionUtil;
import com.oracle.svm.core.UnmanagedMemoryUtil;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.code.InstalledCodeObserver;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.DebugOptions;

import java.io.File;
import java.nio.file.Path;

import jdk.vm.ci.code.BytecodePosition;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.debug.DebugContext;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.PinnedObject;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.struct.RawField;
import org.graalvm.nativeimage.c.struct.RawStructure;
import org.graalvm.nativeimage.c.struct.SizeOf;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CTypeConversion;
import org.graalvm.nativeimage.impl.UnmanagedMemorySupport;
import org.graalvm.word.Pointer;
import org.graalvm.word.WordFactory;

final class VTuneDynamicCodeObserver implements InstalledCodeObserver {

    static final class ObserverFactory implements InstalledCodeObserver.Factory {
        /**
         * A null compilation result gets no observer, so no VTune events are sent for that code;
         * the trailing int argument is not used.
         */
        public InstalledCodeObserver create(DebugContext debugContext, SharedMethod method, CompilationResult compilationResult, Pointer code, @SuppressWarnings("unused") int ignored) {
            if (compilationResult == null) {
                return null;
            }
            return new VTuneDynamicCodeObserver(debugContext, compilationResult, code);
        }
    }

    /**
     * Raw struct in unmanaged memory that outlives the observer and keeps the root method ID, so
     * the unload event can name the same method that install reported.
     */
    @RawStructure
    private interface JITMethodHandle extends InstalledCodeObserver.InstalledCodeObserverHandle {
        /** Returns the JIT Method ID; i.e., the handle returned by {@code iJIT_GetNewMethodID}. */
        @RawField
        int getJitMethodID();

        @RawField
        void setJitMethodID(int value);
    }

    static class HandleAccessor implements InstalledCodeObserver.InstalledCodeObserverHandleAccessor {
        @Uninterruptible(reason = "Called from uninterruptible code", mayBeInlined = true)
        public void release(InstalledCodeObserver.InstalledCodeObserverHandle handle) {
            JITMethodHandle jitMethodHandle = (JITMethodHandle) handle;
            int sizeOf = SizeOf.get(Jitprofiling.iJIT_Method_Load_V2.class);
            Jitprofiling.iJIT_Method_Load_V2 msg = StackValue.get(sizeOf);
            // Zeroing the stack memory makes every field other than the ID read as zero or null to
            // the agent instead of leftover stack contents.
            UnmanagedMemoryUtil.fill((Pointer) msg, WordFactory.unsigned(sizeOf), (byte) 0);
            msg.set_method_id(jitMethodHandle.getJitMethodID());
            Jitprofiling.iJIT_NotifyEvent(Jitprofiling.iJVM_EVENT_TYPE_METHOD_UNLOAD_START(), msg);
            ImageSingletons.lookup(UnmanagedMemorySupport.class).free(jitMethodHandle);
        }

        @Uninterruptible(reason = "Called from uninterruptible code", mayBeInlined = true)
        public void releaseOnTearDown(InstalledCodeObserver.InstalledCodeObserverHandle handle) {
            // Teardown sends the same unload event and frees the handle in the same way as a
            // normal release.
            release(handle);
        }
    }

    private final DebugContext debugContext;
    private final CompilationResult compilationResult;
    private final Pointer codeStart;
    /**
     * Set by emitMethodLoad during install; 0 means that no method-load event was sent, which
     * install treats as "nothing to release".
     */
    private int jitMethodId;
    /**
     * Directory against which the source file names sent to VTune are resolved.
     */
    private final Path sourceRoot;

    VTuneDynamicCodeObserver(DebugContext debugContext, CompilationResult compilationResult, Pointer code) {
        this.debugContext = debugContext;
        this.compilationResult = compilationResult;
        this.codeStart = code;
        this.sourceRoot = DebugOptions.getRuntimeSourceDestDir();
    }

    /**
     * Notify the VTune agent that a method has been loaded.
     */
    @SuppressWarnings("try")
    public InstalledCodeObserver.InstalledCodeObserverHandle install() {
        // When the agent is not sampling, no events are sent and the null handle means nothing
        // will need an unload event later.
        if (Jitprofiling.iJIT_IsProfilingActive() != Jitprofiling.ProfilingState.iJIT_SAMPLING_ON) {
            return WordFactory.nullPointer();
        }
        String methodName = compilationResult.getName();
        if (methodName == null || methodName.isEmpty()) {
            methodName = "UnnamedCU";
        }

        // For example, a compilation named "foo" is reported under the module name "jit foo".
        String moduleName = "jit " + methodName;
        CodeUnit rootCU = new CodeUnitBuilder(debugContext, compilationResult.getTargetCodeSize(), true).build(compilationResult);
        if (rootCU == null) {
            return WordFactory.nullPointer();
        }
        // Reset before each emit so that the check below sees only an ID assigned during this
        // traversal.
        this.jitMethodId = 0;
        new EventsEmitter().emit(moduleName, rootCU);
        if (this.jitMethodId == 0) {
            return WordFactory.nullPointer();
        }
        // The accessor is stored in the handle so that the runtime can later reach
        // HandleAccessor.release with this memory.
        JITMethodHandle jmh = (JITMethodHandle) UnmanagedMemory.malloc(SizeOf.get(JITMethodHandle.class));
        jmh.setAccessor(ImageSingletons.lookup(HandleAccessor.class));
        jmh.setJitMethodID(jitMethodId);
        return jmh;
    }

    private final class EventsEmitter implements NodeVisitor {
        /**
         * Points into a C string that is valid only while emit's holder is open, so it must not be
         * used after emit returns.
         */
        private CCharPointer moduleName;

        @SuppressWarnings("try")
        public void emit(String jvmModuleName, CodeUnit rootCU) {
            try (DebugContext.Scope s = debugContext.scope("VTuneEventsEmitter", rootCU)) {
                debugContext.log("Running VTuneEventsEmitter for %s", jvmModuleName);
                // The C string is freed when this try block closes, so the whole traversal has to
                // happen inside it.
                try (CTypeConversion.CCharPointerHolder moduleNameHolder = CTypeConversion.toCString(jvmModuleName)) {
                    moduleName = moduleNameHolder.get();
                    rootCU.traverseFully(this);
                }
            } catch (Throwable e) {
                throw debugContext.handle(e);
            }
        }

        @Override
        public void visit(CodeNode node0, Object... args) {
            // Only code units produce events; other nodes return here without calling accept.
            if (!(node0 instanceof CodeUnit)) {
                return;
            }
            CodeUnit node = (CodeUnit) node0;

            int id;
            if (args.length == 0) {
                id = emitMethodLoad(node);
            } else {
                id = emitInlineMethodLoad(node, (Integer) args[0]);
            }

            // Passing the new ID through accept means that nested units reach visit with one
            // argument and are reported with this unit as their parent.
            node0.accept(this, id);
        }

        private int emitMethodLoad(CodeUnit node) {
            debugContext.log("\nEmitting METHOD_LOAD event for %s", node);
            if (debugContext.isLogEnabled(4)) {
                StringBuilder sb = new StringBuilder();
                CodeDumper.dump(node, sb::append, false, false, 1);
                debugContext.log("%s", sb);
            }

            StackTraceElement stackTraceElement = node.getStackTraceElement();
            try (CTypeConversion.CCharPointerHolder methodNameHolder = CTypeConversion.toCString(methodName(node))) {
                try (CTypeConversion.CCharPointerHolder sourceFileNameHolder = CTypeConversion.toCString(sourcePath(stackTraceElement))) {
                    int sizeOf = SizeOf.get(Jitprofiling.iJIT_Method_Load_V2.class);
                    Jitprofiling.iJIT_Method_Load_V2 msg = StackValue.get(sizeOf);
                    UnmanagedMemoryUtil.fill((Pointer) msg, WordFactory.unsigned(sizeOf), (byte) 0);

                    // A zero ID could not be told apart from the "no event" value in jitMethodId,
                    // so a non-zero ID is required.
                    int methodId = Jitprofiling.iJIT_GetNewMethodID();
                    VMError.guarantee(methodId != 0);
                    msg.set_method_id(methodId);

                    msg.set_module_name(moduleName);
                    msg.set_method_name(methodNameHolder.get());
                    // The load address is the code start plus the unit's offset; for example, a
                    // code start of 0x1000 and an offset of 0x40 give 0x1040.
                    msg.set_method_load_address(codeStart.add(node.getOffset()));
                    msg.set_method_size(node.getSize());
                    msg.set_source_file_name(sourceFileNameHolder.get());

                    // The line table lives in a pinned array that is released when the writer
                    // closes, so the event must be sent inside this block.
                    try (LineNumberWriter lineNumberWriter = LineNumberWriter.create2(node, debugContext)) {
                        msg.set_line_number_table(lineNumberWriter.lineNumberTable.addressOf(0));
                        msg.set_line_number_size(lineNumberWriter.entryCount);
                        Jitprofiling.iJIT_NotifyEvent(Jitprofiling.iJVM_EVENT_TYPE_METHOD_LOAD_FINISHED_V2(), msg);
                    }

                    // Only one method-load event is allowed per install; a second root-level unit
                    // would fail here instead of overwriting the ID.
                    VMError.guarantee(jitMethodId == 0);
                    jitMethodId = methodId;
                    return methodId;
                }
            }
        }

        private int emitInlineMethodLoad(CodeUnit node, int parentId) {
            debugContext.log("\nEmitting METHOD_LOAD_INLINE event for %s", node);
            if (debugContext.isLogEnabled(4)) {
                StringBuilder sb = new StringBuilder();
                CodeDumper.dump(node, sb::append, false, false, 1);
                debugContext.log("%s", sb);
            }

            StackTraceElement stackTraceElement = node.getStackTraceElement();
            try (CTypeConversion.CCharPointerHolder methodNameHolder = CTypeConversion.toCString(methodName(node))) {
                try (CTypeConversion.CCharPointerHolder sourceFileNameHolder = CTypeConversion.toCString(sourcePath(stackTraceElement))) {
                    int sizeOf = SizeOf.get(Jitprofiling.iJIT_Method_Inline_Load.class);
                    Jitprofiling.iJIT_Method_Inline_Load msg = StackValue.get(sizeOf);
                    UnmanagedMemoryUtil.fill((Pointer) msg, WordFactory.unsigned(sizeOf), (byte) 0);

                    int methodId = Jitprofiling.iJIT_GetNewMethodID();
                    VMError.guarantee(methodId != 0);
                    msg.set_method_id(methodId);
                    // Links this inlined unit to the event ID of its caller.
                    msg.set_parent_method_id(parentId);
                    msg.set_method_name(methodNameHolder.get());
                    msg.set_method_load_address(codeStart.add(node.getOffset()));
                    msg.set_method_size(node.getSize());
                    msg.set_source_file_name(sourceFileNameHolder.get());

                    try (LineNumberWriter lineNumberWriter = LineNumberWriter.create2(node, debugContext)) {
                        msg.set_line_number_table(lineNumberWriter.lineNumberTable.addressOf(0));
                        msg.set_line_number_size(lineNumberWriter.entryCount);
                        Jitprofiling.iJIT_NotifyEvent(Jitprofiling.iJVM_EVENT_TYPE_METHOD_INLINE_LOAD_FINISHED(), msg);
                    }
                    // Inline IDs are not stored in jitMethodId, so only the root ID is named in
                    // the later unload event.
                    return methodId;
                }
            }
        }
    }

    /**
     * Builds the LineNumberInfo array for one unit: one entry for each node visited by
     * traverseFully followed by traverse on that unit.
     */
    private static final class LineNumberWriter implements NodeVisitor, AutoCloseable {
        private final CodeUnit root;
        private final DebugContext debugContext;
        private PinnedObject pinnedArray;
        /**
         * The first non-root node seen during the counting pass; it limits how many leading bytes
         * the root's own entry covers.
         */
        private CodeNode firstInlinedPosition;
        int entryCount;
        Jitprofiling.LineNumberInfo lineNumberTable;

        private LineNumberWriter(CodeUnit root, DebugContext debugContext) {
            this.root = root;
            this.debugContext = debugContext;
        }

        /**
         * The first pass runs with a null table and only counts visits. The second pass repeats
         * the exact same traversals and writes one entry per visit, so the two passes must visit
         * nodes in the same order for the count to match the writes.
         */
        public static LineNumberWriter create2(CodeUnit root, DebugContext debugContext) {
            LineNumberWriter lineNumberWriter = new LineNumberWriter(root, debugContext);
            // first, we compute the number of entries
            lineNumberWriter.entryCount = 0;
            lineNumberWriter.lineNumberTable = WordFactory.nullPointer();
            lineNumberWriter.firstInlinedPosition = null;
            root.traverseFully(lineNumberWriter);
            root.traverse(lineNumberWriter);

            // allocate the array then
            int len = SizeOf.get(Jitprofiling.LineNumberInfo.class) * lineNumberWriter.entryCount;
            debugContext.log(" Creating %d LineNumberInfo(s) (%d bytes) for %s", lineNumberWriter.entryCount, len, root);
            // A byte array of entryCount times the struct size, pinned so that its native address
            // stays fixed until close.
            lineNumberWriter.pinnedArray = PinnedObject.create(new byte[len]);

            lineNumberWriter.entryCount = 0;
            // The counter is reused as the write index for the second pass.
            lineNumberWriter.lineNumberTable = (Jitprofiling.LineNumberInfo) lineNumberWriter.pinnedArray.addressOfArrayElement(0);
            // init it
            root.traverseFully(lineNumberWriter);
            root.traverse(lineNumberWriter);
            return lineNumberWriter;
        }

        @Override
        public void visit(CodeNode node, Object... args) {
            // A null table means this is the counting pass.
            if (lineNumberTable.isNonNull()) {
                Jitprofiling.LineNumberInfo lineNumberEntry = lineNumberTable.addressOf(entryCount);
                BytecodePosition position = node.position;
                // for an inlined unit, attribute the entry to its call site in the caller
                if (node != root && node instanceof CodeUnit) {
                    position = node.position.getCaller();
                }
                StackTraceElement stackTraceElement = PositionUtil.toStackTraceElement(position);
                debugContext.log("  Write LineNumberInfo entry for: %s", node);
                int lineNumber = stackTraceElement.getLineNumber();
                lineNumberEntry.setLineNumber(lineNumber);
                // The offset is the node's end measured from the root's start; for example, a root
                // at 0x100 and a node ending at 0x130 give an offset of 0x30.
                int offset = node.getEndOffset() - root.getOffset();
                if (node == root && firstInlinedPosition != null) {
                    // The initial offset bytes must be assigned to the root node
                    offset = Math.max(0, firstInlinedPosition.getOffset() - root.getOffset() - 1);
                }
                lineNumberEntry.setOffset(offset);

                debugContext.log("  LineNumberInfo lineNumber = %d, offset = %d", lineNumber, offset);
                VMError.guarantee(offset >= 0, "LineNumberInfo entry with negative offset makes no sense");
            } else if (node != root && firstInlinedPosition == null) {
                firstInlinedPosition = node;
            }
            // Incremented on every visit in both passes, giving the entry count in the first pass
            // and the next slot in the second.
            entryCount++;
        }

        @Override
        public void close() {
            // Unpins the array, after which lineNumberTable must no longer be passed to the agent.
            pinnedArray.close();
        }
    }

    /**
     * Resolve the source file of the given element against the source root.
     */
    private String sourcePath(StackTraceElement element) {
        // For example, class com.x.Foo from Foo.java with the source root /src resolves to
        // /src/com/x/Foo.java.
        Path src = sourceRoot.resolve(relativeSourcePath(element));
        if (VTuneOptions.VTuneAbsoluteFilenames.getValue()) {
            // If the absolute form cannot be built, the path as resolved against the source root
            // is returned instead.
            try {
                return src.toAbsolutePath().toString();
            } catch (Exception ex) {
                /* Ignore exception and fall back to using relative path. */
            }
        }
        return src.toString();
    }

    /**
     * Build a relative path to the source file represented by {@code element}.
     */
    private static String relativeSourcePath(StackTraceElement element) {
        String cn = element.getClassName();

        // based on the class name, determine the package
        String packageName = cn.substring(0, Math.max(0, cn.lastIndexOf('.')));

        StringBuilder result = new StringBuilder(packageName.replace('.', File.separatorChar));
        if (result.length() > 0) {
            result.append(File.separatorChar);
        }
        result.append(element.getFileName());
        return result.toString();
    }

    private static String methodName(CodeUnit cu) {
        // Uses the JVMCI method format of holder, name and parameter types, then replaces every
        // dot with a colon, so java.lang.String.length() becomes "java:lang:String:length()".
        return cu.position.getMethod().format("%H:%n(%P)").replace(".", ":");
    }
}
