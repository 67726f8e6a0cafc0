/*
 * Declares the Java-side entry points of a native G1 garbage collector library, each bound by
 * @CFunction to a C symbol. Together they cover option parsing, heap creation and teardown, thread
 * attach and detach, safepoint bracketing, collections, allocation, pinning, write barriers,
 * reference pending list handling, code metadata registration and memory statistics. Each binding
 * fixes how the calling thread's state changes around the call: NO_TRANSITION, TO_NATIVE, or a
 * TO_VM transition declared through CFunctionOptions. State lives on the native side; Java passes
 * raw Words, pointers and structs from G1Structs, and gets results back as return values or by
 * having the native code fill in those structs.
 */
package com.oracle.svm.enterprise.gc.g1.nativelib;

import com.oracle.svm.core.code.CodeInfo;
import com.oracle.svm.core.gc.shared.NativeGCVMOperationSupport;
import com.oracle.svm.guest.staging.c.function.CFunctionOptions;

import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.nativeimage.c.CContext;
import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.nativeimage.c.function.CFunctionPointer;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CCharPointerPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.impl.Word;

/**
 * The C context class G1LibraryDependencies supplies the headers and libraries that the image
 * build uses to resolve every symbol declared below.
 */
@CContext(G1LibraryDependencies.class)
public class G1Library {

    /**
     * This is a compile-time constant, so any class that reads it has the value inlined, and those
     * classes must be recompiled when it changes.
     */
    public static final int VERSION = 250101;

    /*
     * Runtime options parsing.
     */
    @CFunction(value = "svm_g1gc_parse_options", transition = CFunction.Transition.NO_TRANSITION)
    public static native void parseOptions(int optionsSize, int gcOptionBufferSize, CCharPointerPointer optionValues, CCharPointer optionBufferValue, CCharPointer gcOptionBufferValue,
                    UnsignedWord isolatePagesReservedForHeap, UnsignedWord imageHeapOffset, UnsignedWord imageHeapSize, UnsignedWord maxHeapSize,
                    int commitMaxHeap, boolean alignHeapPageSize, long requestedHeapPageSize, int requestedMinRegionSize, G1Structs.G1HeapOptions heapOptionsContainer);

    /**
     * Receives the reserved heap range, the image heap boundaries and last-object addresses, the
     * object start tables, the logging and region tuning values, and a set of CFunctionPointers
     * that the native side calls back into. It returns a G1InitState struct. Under NO_TRANSITION
     * the caller stays in Java state, so no safepoint can begin until the call returns.
     */
    @CFunction(value = "svm_g1gc_create", transition = CFunction.Transition.NO_TRANSITION)
    public static native G1Structs.G1InitState create(IsolateThread isolate,
                    Pointer reservedHeapAddress, int reservedSize, int chunkSize,
                    Word isolatePagesStart, Word isolatePagesEnd,
                    Word imageHeapReservedSegmentsStart, Word imageHeapStart, Word imageHeapLastReadOnlyPrimitiveObject,
                    Word imageHeapLastReadOnlyReferenceObject, Word imageHeapLastWritablePrimitiveObject, Word imageHeapLastWritableReferenceObject, Word imageHeapLastHugeObject,
                    Word imageHeapEnd, Word uncommittedImageHeapEnd, Word objectStartBits, int objectStartBitsOffset, Word objectStartArray,
                    Word reservedHeapEnd, Word heapBase,
                    boolean printGCSummary, boolean printGCTimes, boolean printGCDetails, int g1HeapRegionSize, int g1MixedCollectionCount, int g1OldRegionObjectSpansRegionsParameter,
                    Word g1PinnedObjectsPointer, int verboseLevel,
                    CFunctionPointer registerObjectFieldsCallback, CFunctionPointer registerCodeConstantsCallback, CFunctionPointer registerFrameMetadataCallback,
                    CFunctionPointer registerDeoptMetadataCallback,
                    CFunctionPointer currentThreadSupplierCallback, CFunctionPointer allocationSupplierCallback, CFunctionPointer identityHashCodeSupplierCallback,
                    CFunctionPointer writeFinalFieldBarrierCallback, CFunctionPointer copySpanOfObjectArrayCallback,
                    CFunctionPointer setReferencePendingListCallback, CFunctionPointer outOfMemoryHandlerCallback,
                    CFunctionPointer beforeGcCallback, CFunctionPointer afterGCCallback,
                    CFunctionPointer safepointSynchronizerCallback, CFunctionPointer activeIsolateThreadProviderCallback, CFunctionPointer threadCrashHandlerCallback,
                    CFunctionPointer printStackTraceCallback, CFunctionPointer fatalErrorCallback, CFunctionPointer logCallback);

    /**
     * Writes the long value into the native option that the given Word points at.
     */
    @CFunction(value = "svm_g1gc_update_option_value", transition = CFunction.Transition.NO_TRANSITION)
    public static native void updateOptionValue(Word pointer, long value);

    /**
     * Returns the boolean result that the native teardown reports.
     */
    @CFunction(value = "svm_g1gc_teardown", transition = CFunction.Transition.NO_TRANSITION)
    public static native boolean tearDown();

    /**
     * Takes the IsolateThread explicitly, so a thread can be registered with the native collector
     * by a caller that is not that thread.
     */
    @CFunction(value = "svm_g1gc_attach_thread", transition = CFunction.Transition.NO_TRANSITION)
    public static native void attachThread(IsolateThread thread);

    /**
     * The counterpart of attachThread, keyed by the same IsolateThread.
     */
    @CFunction(value = "svm_g1gc_detach_thread", transition = CFunction.Transition.NO_TRANSITION)
    public static native void detachThread(IsolateThread thread);

    /**
     * Takes no argument, so the native side must determine from its own state which thread's TLAB
     * to retire.
     */
    @CFunction(value = "svm_g1gc_retire_tlab", transition = CFunction.Transition.NO_TRANSITION)
    public static native void retireTlab();

    /**
     * This call and endSafepoint are declared as a pair to bracket a safepoint on the native side.
     */
    @CFunction(value = "svm_g1gc_prepare_for_safepoint", transition = CFunction.Transition.NO_TRANSITION)
    public static native void prepareForSafepoint();

    /**
     * Closes the bracket that prepareForSafepoint opens.
     */
    @CFunction(value = "svm_g1gc_end_safepoint", transition = CFunction.Transition.NO_TRANSITION)
    public static native void endSafepoint();

    /**
     * The transition comes from CFunctionOptions TO_VM rather than from the CFunction transition
     * attribute. The gcCause is passed as a plain int code.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_collect")
    public static native void collect(int gcCause);

    /**
     * Under TO_NATIVE the thread leaves Java state for the call, so other threads can reach a
     * safepoint while it runs. The prologue returns a boolean, and the main and epilogue calls
     * below take the same NativeGCVMOperationData.
     */
    @CFunction(value = "svm_g1gc_execute_vm_operation_prologue", transition = CFunction.Transition.TO_NATIVE)
    public static native boolean executeVMOperationPrologue(NativeGCVMOperationSupport.NativeGCVMOperationData data);

    /**
     * Receives the same operation data as the prologue and epilogue, so all three stages share one
     * struct.
     */
    @CFunction(value = "svm_g1gc_execute_vm_operation_main", transition = CFunction.Transition.TO_NATIVE)
    public static native void executeVMOperationMain(NativeGCVMOperationSupport.NativeGCVMOperationData data);

    /**
     * The last of the three VM operation stages, again on the shared NativeGCVMOperationData.
     */
    @CFunction(value = "svm_g1gc_execute_vm_operation_epilogue", transition = CFunction.Transition.TO_NATIVE)
    public static native void executeVMOperationEpilogue(NativeGCVMOperationSupport.NativeGCVMOperationData data);

    /**
     * Allocates an object from the hub Word alone and returns its address as a raw Word. Like the
     * other allocation entry points, it uses the TO_VM option transition.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_allocate_instance")
    public static native Word allocateInstance(Word hub);

    /**
     * The length is an int element count. The hub and the length together describe the array to
     * allocate.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_allocate_array")
    public static native Word allocateArray(Word hub, int length);

    /**
     * Although it is named allocateStoredContinuation, this binds to the stack chunk symbol, and
     * it passes an int layout encoding alongside the hub.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_allocate_stack_chunk")
    public static native Word allocateStoredContinuation(Word hub, int mpLayoutEncoding);

    /**
     * Unlike allocateArray, it passes an int size together with the hub.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_allocate_pod")
    public static native Word allocatePod(Word hub, int size);

    /**
     * Takes the object's address as a Word. It pairs with unpinObject, which takes the same kind
     * of address.
     */
    @CFunction(value = "svm_g1gc_pin_object", transition = CFunction.Transition.NO_TRANSITION)
    public static native void pinObject(Word pointerToObject);

    /**
     * Reverses pinObject for the object at the given address.
     */
    @CFunction(value = "svm_g1gc_unpin_object", transition = CFunction.Transition.NO_TRANSITION)
    public static native void unpinObject(Word pointerToObject);

    /**
     * A barrier stub that receives only the address being written to. It runs without a thread
     * state transition.
     */
    @CFunction(value = "svm_g1gc_pre_write_barrier", transition = CFunction.Transition.NO_TRANSITION)
    public static native void preWriteBarrierStub(Word targetAddress);

    /**
     * The post-write counterpart of preWriteBarrierStub, taking the same target address.
     */
    @CFunction(value = "svm_g1gc_post_write_barrier", transition = CFunction.Transition.NO_TRANSITION)
    public static native void postWriteBarrierStub(Word targetAddress);

    /**
     * Takes one target address and returns nothing; the work happens on the native side.
     */
    @CFunction(value = "svm_g1gc_dirty_all_references_of", transition = CFunction.Transition.NO_TRANSITION)
    public static native void dirtyAllReferencesOf(Word targetAddress);

    /**
     * Passes the object address as a Word and returns no result.
     */
    @CFunction(value = "svm_g1gc_verify_oop", transition = CFunction.Transition.NO_TRANSITION)
    public static native void verifyOop(Word oop);

    /**
     * Unlike verifyOop, it takes two Words and reports its outcome as a boolean.
     */
    @CFunction(value = "svm_g1gc_validate_object", transition = CFunction.Transition.NO_TRANSITION)
    public static native boolean validateObject(Word oop, Word objectToValidate);

    /**
     * Provides diagnostic log output.
     *
     * @param format The format string.
     * @param arg1 A value matching the format string.
     * @param arg2 A value matching the format string.
     * @param arg3 A value matching the format string.
     */
    @CFunction(value = "svm_g1gc_log_printf", transition = CFunction.Transition.NO_TRANSITION)
    public static native void logPrintf(Word format, long arg1, long arg2, long arg3);

    /**
     * Get how long ago, in milliseconds, the whole heap was last examined.
     */
    @CFunction(value = "svm_g1gc_millis_since_last_whole_heap_examined", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getMillisSinceLastWholeHeapExamined();

    /**
     * Check whether pending list exists.
     */
    @CFunction(value = "svm_g1gc_has_reference_pending_list", transition = CFunction.Transition.TO_NATIVE)
    public static native boolean hasReferencePendingList();

    /**
     * Get the pending list from the heap and clear it there.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_get_and_clear_reference_pending_list")
    public static native Word getAndClearReferencePendingList();

    /**
     * Get the wakeup count of the pending list waiters.
     */
    @CFunction(value = "svm_g1gc_get_reference_pending_list_wakeup_count", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getReferencePendingListWakeupCount();

    /**
     * Wait for pending list.
     *
     * @param timeoutMillis timeout in milliseconds
     */
    @CFunction(value = "svm_g1gc_wait_for_reference_pending_list", transition = CFunction.Transition.TO_NATIVE)
    public static native boolean waitForReferencePendingList(long timeoutMillis);

    /**
     * Wake up waiting threads in native space.
     */
    @CFunction(value = "svm_g1gc_wake_up_reference_pending_list_waiters", transition = CFunction.Transition.TO_NATIVE)
    public static native void wakeUpReferencePendingListWaiters();

    /**
     * Get the G1 region boundaries by copying them into {@code writableRegionBoundariesPointer}.
     */
    @CFunction(value = "svm_g1gc_get_region_boundaries", transition = CFunction.Transition.TO_NATIVE)
    public static native void getRegionBoundaries(G1Structs.G1RegionBoundaries writableRegionBoundariesPointer);

    /**
     * Register the object fields of the given code info.
     */
    @CFunction(value = "svm_g1gc_register_object_fields", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerObjectFields(CodeInfo info);

    /**
     * Register the code constants of the given code info.
     */
    @CFunction(value = "svm_g1gc_register_code_constants", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerCodeConstants(CodeInfo info);

    /**
     * Register the frame metadata of the given code info.
     */
    @CFunction(value = "svm_g1gc_register_frame_metadata", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerFrameMetadata(CodeInfo info);

    /**
     * Register the deoptimization metadata of the given code info.
     */
    @CFunction(value = "svm_g1gc_register_deopt_metadata", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerDeoptMetadata(CodeInfo info);

    /**
     * Get G1 internal state by copying into {@code state}.
     */
    @CFunction(value = "svm_g1gc_get_internal_state", transition = CFunction.Transition.NO_TRANSITION)
    public static native void getGCInternalState(G1Structs.G1InternalState state);

    /**
     * Get current thread's name.
     */
    @CFunction(value = "svm_g1gc_get_current_thread_name", transition = CFunction.Transition.NO_TRANSITION)
    public static native CCharPointer getCurrentThreadName();

    /**
     * Fills the caller-provided G1RegionInfo struct for regionIdx and returns a boolean, which
     * callers should check before reading the struct.
     */
    @CFunction(value = "svm_g1gc_get_region_info", transition = CFunction.Transition.NO_TRANSITION)
    public static native boolean getRegionInfo(int regionIdx, G1Structs.G1RegionInfo g1RegionInfoPtr);

    /**
     * Takes the IsolateThread explicitly, so it can be asked about a thread other than the caller.
     */
    @CFunction(value = "svm_g1gc_get_thread_allocated_memory", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getThreadAllocatedMemory(IsolateThread isolateCThread);

    /**
     * Together with getFreeMemory, this is one of the only two memory queries that uses the TO_VM
     * option transition; the remaining queries use NO_TRANSITION.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_get_used_memory")
    public static native long getUsedMemory();

    /**
     * Uses the same TO_VM transition as getUsedMemory.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_get_free_memory")
    public static native long getFreeMemory();

    /**
     * Returns a long that the native side computes, with no thread state transition.
     */
    @CFunction(value = "svm_g1gc_get_total_memory", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getTotalMemory();

    /**
     * Like getTotalMemory, it returns a long with no thread state transition.
     */
    @CFunction(value = "svm_g1gc_get_max_memory", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getMaxMemory();

    /**
     * Unlike the other memory queries, the result comes back as an UnsignedWord rather than a
     * long, so callers must use word comparisons and not signed arithmetic.
     */
    @CFunction(value = "svm_g1gc_get_used_memory_after_last_gc", transition = CFunction.Transition.NO_TRANSITION)
    public static native UnsignedWord getUsedMemoryAfterLastGC();

}
