package com.oracle.svm.enterprise.gc.g1;

import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.nativeimage.c.CContext;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CEntryPointLiteral;
import org.graalvm.nativeimage.c.function.CFunctionPointer;
import org.graalvm.nativeimage.c.struct.CStruct;
import org.graalvm.word.PointerBase;

import com.oracle.svm.enterprise.gc.g1.nativelib.GCHeaderDirectives;

/**
 * The VM operations that the native G1 library runs in the image: the library executes each in
 * three steps (prologue, main part, epilogue) on the data that describes it.
 */
@CContext(GCHeaderDirectives.class)
public final class G1VMOperations {

    /**
     * Only static entry points and their literals live here; no instance is made.
     */
    private G1VMOperations() {
    }

    /** The native description of one VM operation, passed to each of its three steps. */
    @CStruct("G1VMOperationData")
    public interface G1VMOperationData extends PointerBase {
    }

    /** The image's side of a VM operation that the library queues: the operation and its thread. */
    @CStruct("G1VMOperationWrapperData")
    public interface G1VMOperationWrapperData extends PointerBase {
    }

    /*
     * The entry points through which the library runs its VM operations on the image's VM operation
     * thread and its safepoints (018's AllocationState hands them over when it creates the heap).
     * The library's calling contract for them is not part of this tree: each one refuses.
     */
    public static final CEntryPointLiteral<CFunctionPointer> START_VM_OPERATION = literal("startVMOperation");
    public static final CEntryPointLiteral<CFunctionPointer> EXECUTE_VM_OPERATION = literal("executeVMOperation");
    public static final CEntryPointLiteral<CFunctionPointer> FINISH_VM_OPERATION = literal("finishVMOperation");
    public static final CEntryPointLiteral<CFunctionPointer> WAIT_FOR_VM_OPERATION = literal("waitForVMOperation");
    public static final CEntryPointLiteral<CFunctionPointer> ENQUEUE_VM_OPERATION = literal("enqueueVMOperation");
    public static final CEntryPointLiteral<CFunctionPointer> PREPARE_FOR_SAFEPOINT = literal("prepareForSafepoint");
    public static final CEntryPointLiteral<CFunctionPointer> RESUME_FROM_SAFEPOINT = literal("resumeFromSafepoint");
    public static final CEntryPointLiteral<CFunctionPointer> IS_IN_VM_OPERATION = literal("isInVMOperation");

    /**
     * Every literal names a method taking IsolateThread and G1VMOperationData, so each entry point
     * below must keep exactly this signature, and its name must match the string given.
     */
    private static CEntryPointLiteral<CFunctionPointer> literal(String name) {
        return CEntryPointLiteral.create(G1VMOperations.class, name, IsolateThread.class, G1VMOperationData.class);
    }

    /**
     * Not published as a symbol: the library reaches it only through the function pointer handed
     * over.
     */
    @CEntryPoint(publishAs = CEntryPoint.Publish.NotPublished)
    static void startVMOperation(IsolateThread thread, G1VMOperationData data) {
        throw refused("startVMOperation");
    }

    @CEntryPoint(publishAs = CEntryPoint.Publish.NotPublished)
    static void executeVMOperation(IsolateThread thread, G1VMOperationData data) {
        throw refused("executeVMOperation");
    }

    @CEntryPoint(publishAs = CEntryPoint.Publish.NotPublished)
    static void finishVMOperation(IsolateThread thread, G1VMOperationData data) {
        throw refused("finishVMOperation");
    }

    @CEntryPoint(publishAs = CEntryPoint.Publish.NotPublished)
    static void waitForVMOperation(IsolateThread thread, G1VMOperationData data) {
        throw refused("waitForVMOperation");
    }

    @CEntryPoint(publishAs = CEntryPoint.Publish.NotPublished)
    static void enqueueVMOperation(IsolateThread thread, G1VMOperationData data) {
        throw refused("enqueueVMOperation");
    }

    @CEntryPoint(publishAs = CEntryPoint.Publish.NotPublished)
    static void prepareForSafepoint(IsolateThread thread, G1VMOperationData data) {
        throw refused("prepareForSafepoint");
    }

    @CEntryPoint(publishAs = CEntryPoint.Publish.NotPublished)
    static void resumeFromSafepoint(IsolateThread thread, G1VMOperationData data) {
        throw refused("resumeFromSafepoint");
    }

    /**
     * Declared boolean but, like the others, never returns.
     */
    @CEntryPoint(publishAs = CEntryPoint.Publish.NotPublished)
    static boolean isInVMOperation(IsolateThread thread, G1VMOperationData data) {
        throw refused("isInVMOperation");
    }

    /**
     * Returned rather than thrown so each caller writes "throw refused(...)", which lets
     * isInVMOperation compile without a return value.
     */
    private static UnsupportedOperationException refused(String name) {
        return new UnsupportedOperationException("the G1 library's " + name + " callback is not part of this tree");
    }
}
