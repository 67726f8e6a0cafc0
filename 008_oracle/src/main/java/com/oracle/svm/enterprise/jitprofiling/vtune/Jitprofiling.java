/*
 * Declares Java bindings for a C JIT profiling interface whose names begin with iJIT_, resolved
 * against the headers listed by the @CContext class. The struct interfaces expose only field
 * setters, so callers fill a method-load record in native memory, point it at a LineNumberInfo
 * array, and pass it to iJIT_NotifyEvent with one of the event-type constants.
 * iJIT_IsProfilingActive reports state through the ProfilingState enum, and iJIT_GetNewMethodID
 * returns an int of the type that set_method_id takes.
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

@CContext(VTuneContext.class)
class Jitprofiling {

    @CStruct
    interface LineNumberInfo extends PointerBase {
        @CField
        void setOffset(int offset);

        @CField
        void setLineNumber(int lineNumber);

        LineNumberInfo addressOf(int index);
    }

    @CStruct
    interface iJIT_Method_Load_V2 extends PointerBase {
        @CField
        void set_method_id(int methodID);

        @CField
        void set_method_name(CCharPointer name);

        @CField
        void set_method_load_address(PointerBase loadAddress);

        @CField
        void set_method_size(int methodSize);

        @CField
        void set_line_number_size(int lineNumberSize);

        @CField
        void set_line_number_table(LineNumberInfo lineNumberTable);

        @CField
        void set_class_file_name(CCharPointer className);

        @CField
        void set_source_file_name(CCharPointer sourceFileName);

        @CField
        void set_module_name(CCharPointer moduleName);
    }

    @CStruct
    interface iJIT_Method_Inline_Load extends PointerBase {
        @CField
        void set_method_id(int methodID);

        @CField
        void set_parent_method_id(int parentMethodID);

        @CField
        void set_method_name(CCharPointer name);

        @CField
        void set_method_load_address(PointerBase loadAddress);

        @CField
        void set_method_size(int methodSize);

        @CField
        void set_line_number_size(int lineNumberSize);

        @CField
        void set_line_number_table(LineNumberInfo lineNumberTable);

        @CField
        void set_class_file_name(CCharPointer className);

        @CField
        void set_source_file_name(CCharPointer sourceFileName);
    }

    @CEnum
    enum ProfilingState {
        iJIT_NOTHING_RUNNING,
        iJIT_SAMPLING_ON;

        @CEnumValue
        public native int getValue();

        @CEnumLookup
        public static native ProfilingState fromValue(int value);
    }

    /**
     * Each event-type value is read from the C headers when the image is built, not fixed in Java.
     */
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

    @CFunction
    static native int iJIT_GetNewMethodID();

    @CFunction("iJIT_IsProfilingActive")
    static native ProfilingState iJIT_IsProfilingActive();

    /**
     * NO_TRANSITION keeps the thread in Java state during the call, which the native image API
     * permits only for native code that neither blocks nor calls back into Java.
     */
    @CFunction(value = "iJIT_NotifyEvent", transition = CFunction.Transition.NO_TRANSITION)
    static native int iJIT_NotifyEvent(int eventType, PointerBase eventSpecificData);
}
