/*
 * Declares the native bindings for VTune's JIT profiling C API, resolved against the header and
 * libraries that VTuneDirectives supplies. The constants and functions are used together: the
 * observer checks that sampling is on, takes a fresh method ID, fills one of the structs below,
 * and passes it with an event type to iJIT_NotifyEvent. Only setters are declared for the structs,
 * because they are only written for the native side to read.
 */
package com.oracle.svm.enterprise.jitprofiling.vtune;

import org.graalvm.nativeimage.c.CContext;
import org.graalvm.nativeimage.c.constant.CConstant;
import org.graalvm.nativeimage.c.constant.CEnum;
import org.graalvm.nativeimage.c.constant.CEnumLookup;
import org.graalvm.nativeimage.c.constant.CEnumValue;
import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.nativeimage.c.struct.CField;
import org.graalvm.nativeimage.c.struct.CStruct;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.PointerBase;

//Checkstyle: stop
@CContext(VTuneDirectives.class)
class Jitprofiling {

    // Event types
    @CConstant
    static native int iJVM_EVENT_TYPE_SHUTDOWN();

    @CConstant
    static native int iJVM_EVENT_TYPE_METHOD_LOAD_FINISHED();

    @CConstant
    static native int iJVM_EVENT_TYPE_METHOD_UNLOAD_START();

    @CConstant
    static native int iJVM_EVENT_TYPE_METHOD_UPDATE();

    @CConstant
    static native int iJVM_EVENT_TYPE_METHOD_INLINE_LOAD_FINISHED();

    @CConstant
    static native int iJVM_EVENT_TYPE_METHOD_UPDATE_V2();

    @CConstant
    static native int iJVM_EVENT_TYPE_METHOD_LOAD_FINISHED_V2();

    @CConstant
    static native int iJVM_EVENT_TYPE_METHOD_LOAD_FINISHED_V3();

    /**
     * Returns a new method ID from the profiling library; the observer rejects a zero result
     * because it uses 0 to mean that no load event was sent.
     */
    @CFunction
    static native int iJIT_GetNewMethodID();

    @CFunction("iJIT_IsProfilingActive")
    static native iJIT_IsProfilingActiveFlags iJIT_IsProfilingActive();

    /**
     * Declared with no thread-state transition, so it can be called from the uninterruptible
     * release callback as well as from install.
     */
    @CFunction(value = "iJIT_NotifyEvent", transition = CFunction.Transition.NO_TRANSITION)
    static native int iJIT_NotifyEvent(int eventType, PointerBase eventSpecificData);

    // Structs
    @CStruct
    interface LineNumberInfo extends PointerBase {

        @CField
        void setOffset(int val);

        @CField
        void setLineNumber(int val);

        /**
         * Treats this pointer as an array of LineNumberInfo and returns the element at index; the
         * line-info collector writes entry numElements of its table through it.
         */
        LineNumberInfo addressOf(int index);
    }

    /**
     * Payload for METHOD_LOAD_FINISHED_V2 and, with only the ID set, for METHOD_UNLOAD_START;
     * callers zero-fill it first, so fields they do not set stay null or 0.
     */
    @CStruct
    interface iJIT_Method_Load_V2 extends PointerBase {

        @CField
        void set_method_id(int val);

        @CField
        void set_method_name(CCharPointer val);

        @CField
        void set_method_load_address(PointerBase val);

        @CField
        void set_method_size(int val);

        @CField
        void set_line_number_size(int val);

        @CField
        void set_line_number_table(LineNumberInfo val);

        @CField
        void set_class_file_name(CCharPointer val);

        @CField
        void set_source_file_name(CCharPointer val);

        @CField
        void set_module_name(CCharPointer val);
    }

    /**
     * Payload for inlined methods; the parent ID links the entry to the event of the enclosing
     * method.
     */
    @CStruct
    interface iJIT_Method_Inline_Load extends PointerBase {

        @CField
        void set_method_id(int val);

        @CField
        void set_parent_method_id(int val);

        @CField
        void set_method_name(CCharPointer val);

        @CField
        void set_method_load_address(PointerBase val);

        @CField
        void set_method_size(int val);

        @CField
        void set_line_number_size(int val);

        @CField
        void set_line_number_table(LineNumberInfo val);

        @CField
        void set_class_file_name(CCharPointer val);

        @CField
        void set_source_file_name(CCharPointer val);
    }

    /**
     * Maps the C enum returned by iJIT_IsProfilingActive to Java constants.
     */
    @CEnum
    @SuppressWarnings("hiding")
    enum iJIT_IsProfilingActiveFlags {
        iJIT_NOTHING_RUNNING,
        iJIT_SAMPLING_ON;

        @CEnumValue
        public native int getValue();

        /**
         * Converts a raw C value back to a constant, which is how the native return value of
         * iJIT_IsProfilingActive becomes an enum.
         */
        @CEnumLookup
        public static native iJIT_IsProfilingActiveFlags fromValue(int value);
    }
}
//Checkstyle: resume
