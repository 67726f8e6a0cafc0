/*
 * Binds Java methods to functions of a native library: each method is declared native and linked
 * through @CFunction to the C symbol named in its annotation, with headers and libraries taken
 * from GCLibraryDirectives. The bindings cover option parsing, creation and teardown, thread
 * attach and detach, safepoint hooks, allocation, pinning, write barriers, the reference pending
 * list, memory queries, code metadata registration and introspection. Each binding also fixes how
 * the calling thread changes state for the call: NO_TRANSITION keeps the thread in Java state,
 * TO_NATIVE moves it to native state, and CFunctionOptions with TO_VM moves it to VM state.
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
 * Functions of the native G1 garbage collector library.
 */
@CContext(GCLibraryDirectives.class)
public class NativeGCFunctions {
    /**
     * A static final int is a compile-time constant, so Java callers in other classes inline its
     * value; changing it needs those callers recompiled.
     */
    public static final int API_VERSION = 230002;

    /**
     * Returns nothing: results come back through the caller-supplied buffer, errorMsg and
     * heapOpts, whose byte sizes travel separately as UnsignedWord values. apiVersion comes with
     * its own validity flag.
     */
    @CFunction(value = "gc_parse_options", transition = CFunction.Transition.NO_TRANSITION)
    public static native void parseOptions(int runtimeArgc, int persistedArgc, CCharPointerPointer persistedArgv, CCharPointer buffer, CCharPointer errorMsg,
                    UnsignedWord sizeOptions, UnsignedWord sizeHeapOptions, UnsignedWord sizeErrorMsg, boolean apiVersionValid, int apiVersion, SharedGCStructs.HeapOptions heapOpts);

    /**
     * Native callbacks go in as raw Words and the other entry points as CFunctionPointers.
     * isMainThread and applyRuntimeOptions are plain ints, not booleans. The result is a
     * GCConstants struct.
     */
    @CFunction(value = "gc_create", transition = CFunction.Transition.NO_TRANSITION)
    public static native SharedGCStructs.GCConstants create(IsolateThread isolate, Pointer configuration, UnsignedWord reservedSize, int isMainThread, int applyRuntimeOptions,
                    Word JavaMainCallback, Word ComputeHeapBaseCallback, Word MonitorCreateCallback, Word MonitorDestroyCallback, Word MonitorEnterCallback, Word MonitorExitCallback,
                    Word MonitorNotifyCallback, Word MonitorNotifyAllCallback, Word MonitorWaitCallback, Word ThreadCreateCallback, Word ThreadEnterCallback, Word ThreadEnterOnExitCallback,
                    Word ThreadExitCallback, Word DetachThreadCallback, Word AttachThreadCallback, Word CurrentThreadObjectCallback,
                    boolean invokeSecondaryInitializers, Word CallInEpilogueCallback, int runtimeArgc, CFunctionPointer gcLogFd, CFunctionPointer gcRequest, CFunctionPointer gcRequestWakeUp,
                    CFunctionPointer currentThreadObjectOffset, CFunctionPointer currentThreadRawChunk, CFunctionPointer wakeupReferencePendingList,
                    CFunctionPointer vmOperationTryAcquireHeapAccess, CFunctionPointer vmOperationReleaseHeapAccess, CFunctionPointer vmOperationInsideBegin,
                    CFunctionPointer vmOperationInsideEnd, CFunctionPointer vmOperationOutsideEnter, CFunctionPointer vmOperationOutsideLeave,
                    CFunctionPointer yield, CFunctionPointer importantYield, CFunctionPointer gcSafepointPollOffset, CFunctionPointer validateSecondaryInitializersCallback,
                    CFunctionPointer javaThreadStateCallback, CFunctionPointer threadAttachedCallback, CFunctionPointer threadDetachedCallback);

    /**
     * The option is identified by a raw Word, not by name, and the new value is always passed as a
     * long.
     */
    @CFunction(value = "gc_update_option_value", transition = CFunction.Transition.NO_TRANSITION)
    public static native void updateOptionValue(Word option, long newValue);

    /**
     * The boolean result is the only report of how teardown went.
     */
    @CFunction(value = "gc_teardown", transition = CFunction.Transition.NO_TRANSITION)
    public static native boolean tearDown();

    /**
     * Attach and detach each take the IsolateThread explicitly instead of relying on the current
     * thread.
     */
    @CFunction(value = "gc_attach_thread", transition = CFunction.Transition.NO_TRANSITION)
    public static native void attachThread(IsolateThread isolate);

    @CFunction(value = "gc_detach_thread", transition = CFunction.Transition.NO_TRANSITION)
    public static native void detachThread(IsolateThread isolate);

    /**
     * These three take no arguments and make no state transition, so they act on whatever state
     * the native side already holds.
     */
    @CFunction(value = "gc_retire_tlab", transition = CFunction.Transition.NO_TRANSITION)
    public static native void retireTlab();

    @CFunction(value = "gc_prepare_for_safepoint", transition = CFunction.Transition.NO_TRANSITION)
    public static native void prepareForSafepoint();

    @CFunction(value = "gc_end_safepoint", transition = CFunction.Transition.NO_TRANSITION)
    public static native void endSafepoint();

    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("gc_collect")
    public static native void collect(int gcReason);

    /**
     * The three vm_operation bindings use TO_NATIVE and take the same G1VMOperationData type; only
     * the prologue returns a result.
     */
    @CFunction(value = "gc_execute_vm_operation_prologue", transition = CFunction.Transition.TO_NATIVE)
    public static native boolean executeVMOperationPrologue(G1VMOperations.G1VMOperationData vmOperationData);

    @CFunction(value = "gc_execute_vm_operation_main", transition = CFunction.Transition.TO_NATIVE)
    public static native void executeVMOperationMain(G1VMOperations.G1VMOperationData vmOperationData);

    @CFunction(value = "gc_execute_vm_operation_epilogue", transition = CFunction.Transition.TO_NATIVE)
    public static native void executeVMOperationEpilogue(G1VMOperations.G1VMOperationData vmOperationData);

    /**
     * The allocation bindings return void, so the new object is not handed back through the return
     * value.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("gc_allocate_instance")
    public static native void allocateInstance(Word hub);

    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("gc_allocate_array")
    public static native void allocateArray(Word hub, int length);

    /**
     * The Java name differs from the C symbol gc_allocate_stack_chunk; linking uses the symbol.
     */
    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("gc_allocate_stack_chunk")
    public static native void allocateStoredContinuation(Word hub, int size);

    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("gc_allocate_pod")
    public static native void allocatePod(Word hub, int size);

    /**
     * Pin and unpin form a pair that takes the object as a raw Word.
     */
    @CFunction(value = "gc_pin_object", transition = CFunction.Transition.NO_TRANSITION)
    public static native void pinObject(Word object);

    @CFunction(value = "gc_unpin_object", transition = CFunction.Transition.NO_TRANSITION)
    public static native void unpinObject(Word object);

    /**
     * The pre-barrier takes the address of the field, while the post-barrier takes the newly
     * stored value.
     */
    @CFunction(value = "gc_pre_write_barrier", transition = CFunction.Transition.NO_TRANSITION)
    public static native void preWriteBarrierStub(Word fieldAddr);

    @CFunction(value = "gc_post_write_barrier", transition = CFunction.Transition.NO_TRANSITION)
    public static native void postWriteBarrierStub(Word newVal);

    @CFunction(value = "gc_dirty_all_references_of", transition = CFunction.Transition.NO_TRANSITION)
    public static native void dirtyAllReferencesOf(Word target);

    /**
     * Takes the address of the slot holding the reference, not the reference itself.
     */
    @CFunction(value = "gc_verify_oop", transition = CFunction.Transition.NO_TRANSITION)
    public static native void verifyOop(Word oopAddr);

    @CFunction(value = "gc_validate_object", transition = CFunction.Transition.NO_TRANSITION)
    public static native boolean validateObject(Word obj, Word fieldAddr);

    /**
     * The C side receives exactly three long arguments after the message, whatever the message
     * uses.
     */
    @CFunction(value = "gc_log_printf", transition = CFunction.Transition.NO_TRANSITION)
    public static native void logPrintf(Word msg, long arg0, long arg1, long arg2);

    /**
     * Total and max memory make no transition, while used and free memory below go through TO_VM.
     */
    @CFunction(value = "gc_get_total_memory", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getTotalMemory();

    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("gc_get_used_memory")
    public static native long getUsedMemory();

    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("gc_get_free_memory")
    public static native long getFreeMemory();

    @CFunction(value = "gc_get_max_memory", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getMaxMemory();

    @CFunction(value = "gc_millis_since_last_whole_heap_examined", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getMillisSinceLastWholeHeapExamined();

    /**
     * Checking for a pending list runs in native state, unlike the TO_VM call that fetches and
     * clears it.
     */
    @CFunction(value = "gc_has_reference_pending_list", transition = CFunction.Transition.TO_NATIVE)
    public static native boolean hasReferencePendingList();

    @CFunctionOptions(transition = CFunctionOptions.Transition.TO_VM)
    @CFunction("gc_get_and_clear_reference_pending_list")
    public static native void getAndClearReferencePendingList();

    @CFunction(value = "gc_get_reference_pending_list_wakeup_count", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getReferencePendingListWakeupCount();

    /**
     * Runs in native state, so the thread may block here up to timeoutMillis; the boolean is the
     * outcome of the wait.
     */
    @CFunction(value = "gc_wait_for_reference_pending_list", transition = CFunction.Transition.TO_NATIVE)
    public static native boolean waitForReferencePendingList(long timeoutMillis);

    @CFunction(value = "gc_wake_up_reference_pending_list_waiters", transition = CFunction.Transition.TO_NATIVE)
    public static native void wakeUpReferencePendingListWaiters();

    /**
     * Fills the caller-supplied GCRegionBoundaries struct instead of returning a value.
     */
    @CFunction(value = "gc_get_region_boundaries", transition = CFunction.Transition.TO_NATIVE)
    public static native void getRegionBoundaries(SharedGCStructs.GCRegionBoundaries boundaries);

    /**
     * The register and unregister bindings each hand a CodeInfo to the native side without a state
     * transition.
     */
    @CFunction(value = "gc_register_object_fields", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerObjectFields(CodeInfo info);

    @CFunction(value = "gc_register_code_constants", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerCodeConstants(CodeInfo info);

    @CFunction(value = "gc_register_frame_metadata", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerFrameMetadata(CodeInfo info);

    @CFunction(value = "gc_register_deopt_metadata", transition = CFunction.Transition.NO_TRANSITION)
    public static native void registerDeoptMetadata(CodeInfo info);

    @CFunction(value = "gc_unregister_code_constants", transition = CFunction.Transition.NO_TRANSITION)
    public static native void unregisterCodeConstants(CodeInfo info);

    @CFunction(value = "gc_unregister_runtime_code_info", transition = CFunction.Transition.NO_TRANSITION)
    public static native void unregisterRuntimeCodeInfo(CodeInfo info);

    @CFunction(value = "gc_get_internal_state", transition = CFunction.Transition.NO_TRANSITION)
    public static native void getGCInternalState(SharedGCStructs.GCInternalState internalState);

    /**
     * Returns a raw C string pointer; Java code must convert it to read the name.
     */
    @CFunction(value = "gc_get_current_thread_name", transition = CFunction.Transition.NO_TRANSITION)
    public static native CCharPointer getCurrentThreadName();

    /**
     * Fills info for the region at regionIndex; the boolean is the call's only status.
     */
    @CFunction(value = "gc_get_region_info", transition = CFunction.Transition.NO_TRANSITION)
    public static native boolean getRegionInfo(int regionIndex, SharedGCStructs.GCRegionInfo info);

    /**
     * Takes the IsolateThread to query, so it can be asked about threads other than the caller.
     */
    @CFunction(value = "gc_get_thread_allocated_memory", transition = CFunction.Transition.NO_TRANSITION)
    public static native long getThreadAllocatedMemory(IsolateThread isolateThread);

}
