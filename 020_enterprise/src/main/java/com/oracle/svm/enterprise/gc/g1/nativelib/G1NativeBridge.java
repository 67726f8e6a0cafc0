/*
 * Declares the Java side of a native G1 collector interface. Each static native method binds
 * through @CFunction to one C symbol, grouped into lifecycle, threads, allocation, barriers,
 * verification, logging, reference handling, heap introspection and memory accounting. create
 * hands the native side CFunctionPointer callbacks, so the collector can walk stacks, iterate
 * object fields, use monitors and stop or resume Java threads. Structs from SharedGCStructs and
 * G1VMOperations carry data both ways, often as caller-provided buffers that the native code
 * fills. The transition on each binding decides whether the calling thread stays in Java state or
 * leaves it during the call.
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
 * The C context supplies the header and library directives the build uses to resolve every C
 * function and C struct type referenced here.
 */
@CContext(GCHeaderDirectives.class)
public class G1NativeBridge {
    /**
     * As a static final int, this value is inlined into callers at compile time.
     */
    public static final int API_VERSION = 240201;

    /*
     * Native image setup and global lifecycle.
     */

    @CFunction(value = "svm_g1gc_parse_options", transition = CFunction.Transition.NO_TRANSITION)
    public static native void parseOptions(
                    int argsCount, int argsSize, CCharPointerPointer args, CCharPointer heapOptionsString,
                    CCharPointer gcOptionsString, UnsignedWord minHeapSize, UnsignedWord maxHeapSize,
                    UnsignedWord maxYoungHeapSize, UnsignedWord pointerCompressionShift,
                    boolean spawnThreads, int minParallelGCThreads, boolean spawnGCThreadsAutomatically,
                    long gcTimeRatio, int xmsInBytes, SharedGCStructs.HeapOptions heapOptions);

    /**
     * Takes the main isolate thread, the heap base and size, image heap layout values, stack and
     * test-page offsets, and callback pointers into Java code, and returns a GCConstants struct.
     * All arguments are positional, so adding or reordering one needs the same change in the C
     * declaration.
     */
    @CFunction(value = "svm_g1gc_create", transition = CFunction.Transition.NO_TRANSITION)
    public static native SharedGCStructs.GCConstants create(
                    IsolateThread mainThread, Pointer heapBaseAddress, UnsignedWord heapSize,
                    int imagePageSize, int imageHeapPartitionAlignment,
                    Word imageHeapRegularPartitionAddressSpaceBase, Word imageHeapPartitionAddressSpaceBase, Word imageHeapFirstRegionOffset,
                    Word stackPrototypeMarker, Word stackBasePointerOffset, Word stackMarkerOffset, Word stackWindowReserveSize,
                    Word stackLowWaterMarkOffset, Word stackLowWaterMarkStackOffset, Word stackLowWaterMarkFrameSize,
                    Word testPageAddress, Word testPageFieldOffset, Word testPageType, Word testPageFieldSize,
                    Word missingStackEndCode, Word missingStackEndSubCode,
                    boolean dirtyGuardSetupProectionResource, boolean useJDKInternalMemoryAccess, Word dirtyGuardResourceAddress, int dirtyGuardTotalPages,
                    CFunctionPointer pushBottomStackInfoInVMThread, CFunctionPointer popBottomStackInfoInVMThread, CFunctionPointer requestStackInfoInVMThread,
                    CFunctionPointer myObjectFieldsIterator, CFunctionPointer objectIsPrimitiveArrayIsObjectArray,
                    CFunctionPointer objectIsStoredContinuation, CFunctionPointer objectIsPodInstance,
                    CFunctionPointer objectTypeIteratorNext, CFunctionPointer objectThreadLocalsIterator,
                    CFunctionPointer printMetadataForVMOperationDebug, CFunctionPointer yieldThread,
                    CFunctionPointer pMonitorEnter, CFunctionPointer pMonitorExit, CFunctionPointer pMonitorWait,
                    CFunctionPointer getCurrentThreadObject, CFunctionPointer filterThreadLocals,
                    CFunctionPointer requestGCEpochInVMThread, CFunctionPointer stopAllJavaThreadsInVMThread, CFunctionPointer resumeAllJavaThreadsInVMThread);

    /**
     * The descriptor is passed as a raw word and the value as a long, so every option value sent
     * through here must fit in a long.
     */
    @CFunction(value = "svm_g1gc_update_option_value", transition = CFunction.Transition.NO_TRANSITION)
    public static native void updateOptionValue(Word optionDescriptorStruct, long longValue);

    /**
     * NO_TRANSITION keeps the caller in Java state for the whole call, so the native teardown must
     * not block waiting for a safepoint; success comes back as a boolean.
     */
    @CFunction(value = "svm_g1gc_teardown", transition = CFunction.Transition.NO_TRANSITION)
    public static native boolean tearDown();

    /*
     * Thread and mutator thread management.
     */

    @CFunction(value = "svm_g1gc_attach_thread", transition = CFunction.Transition.NO_TRANSITION)
    public static native void attachThread(IsolateThread thread);

    @CFunction(value = "svm_g1gc_detach_thread", transition = CFunction.Transition.NO_TRANSITION)
    public static native void detachThread(IsolateThread thread);

    @CFunction(value = "svm_g1gc_retire_tlab", transition = CFunction.Transition.NO_TRANSITION)
    public static native void retireTlab();

    /**
     * Paired with endSafepoint below; neither takes arguments, and both run without a thread state
     * transition.
     */
    @CFunction(value = "svm_g1gc_prepare_for_safepoint", transition = CFunction.Transition.NO_TRANSITION)
    public static native void prepareForSafepoint();

    @CFunction(value = "svm_g1gc_end_safepoint", transition = CFunction.Transition.NO_TRANSITION)
    public static native void endSafepoint();

    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_collect")
    public static native void collect(int cause);

    /**
     * The prologue, main and epilogue steps each take a G1VMOperationData struct and switch to
     * native state (TO_NATIVE), so a safepoint is not held up while they run. Only the prologue
     * returns a result.
     */
    @CFunction(value = "svm_g1gc_execute_vm_operation_prologue", transition = CFunction.Transition.TO_NATIVE)
    public static native boolean executeVMOperationPrologue(G1VMOperations.G1VMOperationData data);

    @CFunction(value = "svm_g1gc_execute_vm_operation_main", transition = CFunction.Transition.TO_NATIVE)
    public static native void executeVMOperationMain(G1VMOperations.G1VMOperationData data);

    @CFunction(value = "svm_g1gc_execute_vm_operation_epilogue", transition = CFunction.Transition.TO_NATIVE)
    public static native void executeVMOperationEpilogue(G1VMOperations.G1VMOperationData data);

    /*
     * Allocation.
     */

    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_allocate_instance")
    public static native void allocateInstance(Word hub);

    /**
     * The array-like allocations take the hub and an int length. None of the four allocation entry
     * points returns the new object through its Java signature.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_allocate_array")
    public static native void allocateArray(Word hub, int length);

    /**
     * The Java name differs from the C symbol svm_g1gc_allocate_stack_chunk, so a search for one
     * name will not find the other.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_allocate_stack_chunk")
    public static native void allocateStoredContinuation(Word hub, int length);

    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_allocate_pod")
    public static native void allocatePod(Word hub, int length);

    /*
     * Pinning and write barrier stubs.
     */

    @CFunction(value = "svm_g1gc_pin_object", transition = CFunction.Transition.NO_TRANSITION)
    public static native void pinObject(Word object);

    @CFunction(value = "svm_g1gc_unpin_object", transition = CFunction.Transition.NO_TRANSITION)
    public static native void unpinObject(Word object);

    /**
     * Both barrier stubs take a single word and make no state transition, so the native code they
     * reach must return without blocking.
     */
    @CFunction(value = "svm_g1gc_pre_write_barrier", transition = CFunction.Transition.NO_TRANSITION)
    public static native void preWriteBarrierStub(Word toTable);

    @CFunction(value = "svm_g1gc_post_write_barrier", transition = CFunction.Transition.NO_TRANSITION)
    public static native void postWriteBarrierStub(Word toTable);

    @CFunction(value = "svm_g1gc_dirty_all_references_of", transition = CFunction.Transition.NO_TRANSITION)
    public static native void dirtyAllReferencesOf(Word newObj);

    /*
     * Verification.
     */

    @CFunction(value = "svm_g1gc_verify_oop", transition = CFunction.Transition.NO_TRANSITION)
    public static native void verifyOop(Word oop);

    /**
     * Checks an object word against the hub word passed with it and returns a boolean, where
     * verifyOop above returns nothing.
     */
    @CFunction(value = "svm_g1gc_validate_object", transition = CFunction.Transition.NO_TRANSITION)
    public static native boolean validateObject(Word object, Word hub);

    /*
     * Logging and diagnostics.
     */

    @CFunction(value = "svm_g1gc_log_printf", transition = CFunction.Transition.NO_TRANSITION)
    public static native void logPrintf(Word format, long a0, long a1, long a2);

    @CFunction(value = "svm_g1gc_millis_since_last_whole_heap_examined", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getMillisSinceLastWholeHeapExamined();

    /*
     * Reference handling.
     */

    @CFunction(value = "svm_g1gc_has_reference_pending_list", transition = CFunction.Transition.TO_NATIVE)
    public static native boolean hasReferencePendingList();

    /**
     * Drains the pending list in one TO_VM call that returns nothing, while
     * hasReferencePendingList above only tests for the list and uses TO_NATIVE.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_get_and_clear_reference_pending_list")
    public static native void getAndClearReferencePendingList();

    /**
     * Reads the wakeup count without any thread state transition, unlike the wait and wake-up
     * calls below, which leave Java state.
     */
    @CFunction(value = "svm_g1gc_get_reference_pending_list_wakeup_count", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getReferencePendingListWakeupCount();

    /**
     * Waiting can block, which is why this call uses TO_NATIVE. The timeout goes through as a raw
     * long, and the boolean comes straight from the native side.
     */
    @CFunction(value = "svm_g1gc_wait_for_reference_pending_list", transition = CFunction.Transition.TO_NATIVE)
    public static native boolean waitForReferencePendingList(long timeout);

    @CFunction(value = "svm_g1gc_wake_up_reference_pending_list_waiters", transition = CFunction.Transition.TO_NATIVE)
    public static native void wakeUpReferencePendingListWaiters();

    /*
     * Heap introspection and metadata registration.
     */

    @CFunction(value = "svm_g1gc_get_region_boundaries", transition = CFunction.Transition.TO_NATIVE)
    public static native void getRegionBoundaries(SharedGCStructs.GCRegionBoundaries boundaries);

    /**
     * The four register calls each pass one CodeInfo and differ only in the C symbol they bind to.
     */
    @CFunction(value = "svm_g1gc_register_object_fields", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerObjectFields(CodeInfo codeInfo);

    @CFunction(value = "svm_g1gc_register_code_constants", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerCodeConstants(CodeInfo codeInfo);

    @CFunction(value = "svm_g1gc_register_frame_metadata", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerFrameMetadata(CodeInfo codeInfo);

    @CFunction(value = "svm_g1gc_register_deopt_metadata", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerDeoptMetadata(CodeInfo codeInfo);

    @CFunction(value = "svm_g1gc_get_internal_state", transition = CFunction.Transition.NO_TRANSITION)
    public static native void getGCInternalState(SharedGCStructs.GCInternalState state);

    /**
     * Returns a raw C character pointer, not a Java String.
     */
    @CFunction(value = "svm_g1gc_get_current_thread_name", transition = CFunction.Transition.NO_TRANSITION)
    public static native CCharPointer getCurrentThreadName();

    /**
     * Fills the given GCRegionInfo for the region at index and also returns a boolean.
     */
    @CFunction(value = "svm_g1gc_get_region_info", transition = CFunction.Transition.NO_TRANSITION)
    public static native boolean getRegionInfo(int index, SharedGCStructs.GCRegionInfo info);

    /*
     * Memory accounting.
     */

    @CFunction(value = "svm_g1gc_get_thread_allocated_memory", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getThreadAllocatedMemory(IsolateThread thread);

    /**
     * Used and free memory go through TO_VM, while total and max memory below are read with no
     * transition.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_get_used_memory")
    public static native long getUsedMemory();

    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("svm_g1gc_get_free_memory")
    public static native long getFreeMemory();

    @CFunction(value = "svm_g1gc_get_total_memory", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getTotalMemory();

    @CFunction(value = "svm_g1gc_get_max_memory", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getMaxMemory();

    /**
     * Unlike the other memory queries, this one returns an UnsignedWord rather than a long.
     */
    @CFunction(value = "svm_g1gc_get_used_memory_after_last_gc", transition = CFunction.Transition.NO_TRANSITION)
    public static native UnsignedWord getUsedMemoryAfterLastGC();
}
