/*
 * Declares the Java bindings to the native G1 collector library. Every method is a native call to
 * the C function named in its annotation, grouped by setup, per-thread hooks, safepoints,
 * allocation, barriers, verification, memory queries, pending references, code metadata and
 * statistics. Arguments bind by position, so the types and order here must match the C prototypes
 * exactly. Each binding's transition sets the thread state while in C. NO_TRANSITION keeps the
 * thread in Java state, so that C code must be short and must not block. TO_NATIVE lets a
 * safepoint proceed while the call runs.
 */
package com.oracle.svm.enterprise.gc.g1.nativelib;

import com.oracle.svm.core.c.function.CFunctionOptions;
import com.oracle.svm.core.code.CodeInfo;
import com.oracle.svm.enterprise.gc.g1.G1VMOperations;

import jdk.graal.compiler.word.Word;
import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.nativeimage.c.CContext;
import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.nativeimage.c.function.CFunctionPointer;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CCharPointerPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

/**
 * Ties the SharedGCStructs types used below to the header named by GCHeaderDirectives, and to that
 * class's configuration check.
 */
@CContext(GCHeaderDirectives.class)
public class NativeAllocator {

    //
    // Constants for the native interface
    //

    public static final int VERSION = 210303;

    //
    // Setup and teardown
    //

    @CFunction(value = "gc_parse_options", transition = CFunction.Transition.NO_TRANSITION)
    public static native void parseOptions(
                    int numOptions,
                    int curOptionId,
                    CCharPointerPointer options,
                    CCharPointer optText,
                    CCharPointer argText,
                    UnsignedWord argUWord,
                    UnsignedWord argSize,
                    boolean argBool,
                    int argId,
                    SharedGCStructs.HeapOptions heapOptions);

    /**
     * Passes the heap address range, numeric settings as Word values and Java callbacks as C
     * function pointers, and returns the collector's constants struct. Adding or reordering any
     * parameter needs the same change on the C side.
     */
    @CFunction(value = "gc_create", transition = CFunction.Transition.NO_TRANSITION)
    public static native SharedGCStructs.GCConstants create(
                    IsolateThread isolate,
                    Pointer startAddress,
                    UnsignedWord memorySize,
                    int numWorkers,
                    int minRegionSize,
                    Word g1HeapRegionSize,
                    Word minHeapSize,
                    Word maxHeapSize,
                    Word initialHeapSize,
                    Word g1ReservePercent,
                    Word g1ReservePercentDeprecated,
                    Word g1ConcRSLogCacheSize,
                    Word parallelGCThreads,
                    Word alignmentInBytes,
                    Word referencePendingListAddress,
                    Word unimplementedXmsOption,
                    Word referencePendingListLockAddress,
                    Word g1RebuildRemSetThreshold,
                    Word g1UpdatePauseIncUsed,
                    Word exitOnOutOfMemory,
                    Word extraOption,
                    boolean enableLogging,
                    Word x86CPUFeatures,
                    int g1SATBCardCacheSize,
                    CFunctionPointer oopWriteBarrierAddPostFunction,
                    CFunctionPointer queueCreateFunction,
                    CFunctionPointer queuePostFunction,
                    CFunctionPointer queueFlushFunction,
                    CFunctionPointer mutatorFlushFunction,
                    CFunctionPointer imageHeapDSD,
                    CFunctionPointer gcNamedEvent,
                    CFunctionPointer gcPhaseEvent,
                    CFunctionPointer waitForMajorGCEvent,
                    CFunctionPointer requestMajorGCEvent,
                    CFunctionPointer loggerSetFileFunction,
                    CFunctionPointer osAllocateHugePages,
                    CFunctionPointer areHugePagesAvailable,
                    CFunctionPointer getGlobalLife,
                    CFunctionPointer extraCallback,
                    CFunctionPointer lastCallback);

    /**
     * Switches GC and trace logging independently and returns the C function's boolean result.
     */
    @CFunction(value = "gc_update_logging", transition = CFunction.Transition.NO_TRANSITION)
    public static native boolean updateLogging(
                    boolean gcLog,
                    boolean gcTraceLog);

    /**
     * Runs without a state change and returns the C function's boolean result.
     */
    @CFunction(value = "gc_teardown", transition = CFunction.Transition.NO_TRANSITION)
    public static native boolean tearDown();

    //
    // Per-thread initialization and finalization
    //

    @CFunction(value = "gc_attach_thread", transition = CFunction.Transition.NO_TRANSITION)
    public static native void attachThread(IsolateThread isolate);

    /**
     * Counterpart of attachThread; both take the IsolateThread.
     */
    @CFunction(value = "gc_detach_thread", transition = CFunction.Transition.NO_TRANSITION)
    public static native void detachThread(IsolateThread isolate);

    /**
     * Takes no arguments and runs in Java state.
     */
    @CFunction(value = "gc_retire_tlab", transition = CFunction.Transition.NO_TRANSITION)
    public static native void retireTlab();

    /**
     * Paired with endSafepoint below; neither takes arguments or changes thread state.
     */
    @CFunction(value = "gc_prepare_for_safepoint", transition = CFunction.Transition.NO_TRANSITION)
    public static native void prepareForSafepoint();

    @CFunction(value = "gc_end_safepoint", transition = CFunction.Transition.NO_TRANSITION)
    public static native void endSafepoint();

    /**
     * Uses the internal CFunctionOptions TO_VM transition instead of a CFunction transition, so
     * the thread is in VM state while the collection request runs.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("gc_collect")
    public static native void collect(int cause);

    /**
     * The three VM-operation calls share one G1VMOperationData; only the prologue returns a
     * result.
     */
    @CFunction(value = "gc_execute_vm_operation_prologue", transition = CFunction.Transition.TO_NATIVE)
    public static native boolean executeVMOperationPrologue(G1VMOperations.G1VMOperationData envData);

    /**
     * TO_NATIVE, like the prologue and epilogue, so other threads can reach a safepoint without
     * waiting on this call.
     */
    @CFunction(value = "gc_execute_vm_operation_main", transition = CFunction.Transition.TO_NATIVE)
    public static native void executeVMOperationMain(G1VMOperations.G1VMOperationData envData);

    @CFunction(value = "gc_execute_vm_operation_epilogue", transition = CFunction.Transition.TO_NATIVE)
    public static native void executeVMOperationEpilogue(G1VMOperations.G1VMOperationData envData);

    //
    // Allocation support
    //

    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("gc_allocate_instance")
    public static native void allocateInstance(Word hub);

    /**
     * Like allocateInstance, it runs in VM state and returns nothing; it also passes the array
     * length.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("gc_allocate_array")
    public static native void allocateArray(Word hub, int length);

    //
    // Interaction with collector
    //

    @CFunction(value = "gc_pin_object", transition = CFunction.Transition.NO_TRANSITION)
    public static native void pinObject(Word oop);

    /**
     * Takes the same oop Word that pinObject is given.
     */
    @CFunction(value = "gc_unpin_object", transition = CFunction.Transition.NO_TRANSITION)
    public static native void unpinObject(Word oop);

    /**
     * Barrier stubs receive the field address as a raw Word and run in Java state.
     */
    @CFunction(value = "gc_pre_write_barrier", transition = CFunction.Transition.NO_TRANSITION)
    public static native void preWriteBarrierStub(Word field);

    @CFunction(value = "gc_post_write_barrier", transition = CFunction.Transition.NO_TRANSITION)
    public static native void postWriteBarrierStub(Word field);

    //
    // Debugging and validation methods
    //

    @CFunction(value = "gc_verify_oop", transition = CFunction.Transition.NO_TRANSITION)
    public static native void verifyOop(Word oop);

    /**
     * Returns the C function's boolean verdict for the object and header words.
     */
    @CFunction(value = "gc_validate_object", transition = CFunction.Transition.NO_TRANSITION)
    public static native boolean validateObject(Word obj, Word header);

    //
    // Logging
    //

    @CFunction(value = "gc_log_printf", transition = CFunction.Transition.NO_TRANSITION)
    public static native void logPrintf(Word fmt,
                    long msg,
                    long arg,
                    long size);

    //
    // Baseline memory management methods
    //

    @CFunction(value = "gc_get_total_memory", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getTotalMemory();

    /**
     * Used and free memory switch to VM state, whereas total and max memory run without a
     * transition.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("gc_get_used_memory")
    public static native long getUsedMemory();

    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("gc_get_free_memory")
    public static native long getFreeMemory();

    /**
     * Runs in Java state and returns a long.
     */
    @CFunction(value = "gc_get_max_memory", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getMaxMemory();

    //
    // Pending References support.
    //

    @CFunction(value = "gc_has_reference_pending_list", transition = CFunction.Transition.TO_NATIVE)
    public static native boolean hasReferencePendingList();

    /**
     * Runs in VM state and returns nothing.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("gc_get_and_clear_reference_pending_list")
    public static native void getAndClearReferencePendingList();

    /**
     * Reads a long counter without a state change.
     */
    @CFunction(value = "gc_get_reference_pending_list_wakeup_count", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getReferencePendingListWakeupCount();

    /**
     * TO_NATIVE, so a safepoint is not held up while this call waits on the ms value it is given;
     * it returns the C function's boolean.
     */
    @CFunction(value = "gc_wait_for_reference_pending_list", transition = CFunction.Transition.TO_NATIVE)
    public static native boolean waitForReferencePendingList(long ms);

    /**
     * TO_NATIVE, like the wait call above.
     */
    @CFunction(value = "gc_wake_up_reference_pending_list_waiters", transition = CFunction.Transition.TO_NATIVE)
    public static native void wakeUpReferencePendingListWaiters();

    //
    // Region boundaries
    //

    @CFunction(value = "gc_get_region_boundaries", transition = CFunction.Transition.TO_NATIVE)
    public static native void getRegionBoundaries(SharedGCStructs.GCRegionBoundaries regionBoundaries);

    //
    // GC metadata support
    //

    @CFunction(value = "gc_register_object_fields", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerObjectFields(CodeInfo codeInfo);

    /**
     * Each registration call receives one CodeInfo and runs in Java state.
     */
    @CFunction(value = "gc_register_code_constants", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerCodeConstants(CodeInfo codeInfo);

    /**
     * Passes the CodeInfo whose frame metadata is registered.
     */
    @CFunction(value = "gc_register_frame_metadata", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerFrameMetadata(CodeInfo codeInfo);

    /**
     * Passes the CodeInfo whose deoptimization metadata is registered.
     */
    @CFunction(value = "gc_register_deopt_metadata", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerDeoptMetadata(CodeInfo codeInfo);

    /**
     * Counterpart of registerCodeConstants for the same CodeInfo.
     */
    @CFunction(value = "gc_unregister_code_constants", transition = CFunction.Transition.NO_TRANSITION)
    public static native void unregisterCodeConstants(CodeInfo codeInfo);

    /**
     * Takes one CodeInfo and runs in Java state.
     */
    @CFunction(value = "gc_unregister_runtime_code_info", transition = CFunction.Transition.NO_TRANSITION)
    public static native void unregisterRuntimeCodeInfo(CodeInfo codeInfo);

    //
    // Statistics and region information
    //

    @CFunction(value = "gc_get_statistics", transition = CFunction.Transition.NO_TRANSITION)
    public static native void getGCStatistics(SharedGCStructs.GCStatistics gcStatistics);

    /**
     * Fills the caller's struct for one region index and returns the C function's boolean result.
     */
    @CFunction(value = "gc_get_region_info", transition = CFunction.Transition.NO_TRANSITION)
    public static native boolean getRegionInfo(int regionIndex, SharedGCStructs.GCRegionInfo regionInfo);
}
