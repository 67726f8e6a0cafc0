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

/**
 * Bindings to the VTune JIT profiling C API; they are only built when VTuneDirectives reports
 * itself in configuration, so a VTune path must be set.
 */
@CContext(VTuneDirectives.class)
class Jitprofiling {

    /** Sends an event to the VTune agent. */
    @CFunction(value = "iJIT_NotifyEvent", transition = CFunction.Transition.NO_TRANSITION)
    static native int iJIT_NotifyEvent(int event_type, PointerBase event_specific_data);

    /**
     * Returns the current mode; the flag returned indicates whether the mode is sampling or not
     * running.
     */
    @CFunction("iJIT_IsProfilingActive")
    static native ProfilingState iJIT_IsProfilingActive();

    /** Use this function to generate a unique method ID. */
    @CFunction
    static native int iJIT_GetNewMethodID();

    /** Data of a method load event. */
    @CStruct
    interface iJIT_Method_Load_V2 extends PointerBase {
        /** Unique method ID. */
        @CField
        void set_method_id(int i);

        /** Method name. */
        @CField
        void set_method_name(CCharPointer i);

        /** Virtual address of that method - This determines the method range. */
        @CField
        void set_method_load_address(PointerBase i);

        /** Size in memory, in bytes. */
        @CField
        void set_method_size(int i);

        /** Number of line number entries in the LineNumberInfo array. 0 if none.  */
        @CField
        void set_line_number_size(int i);

        /** Pointer to the beginning of the line numbers info array. */
        @CField
        void set_line_number_table(LineNumberInfo i);

        /** Class file name. */
        @CField
        void set_class_file_name(CCharPointer i);

        /** Source file name. */
        @CField
        void set_source_file_name(CCharPointer i);

        /** Module where the method is defined. */
        @CField
        void set_module_name(CCharPointer i);
    }

    /**
     * Data of an inlined-method load event; it links the inlined body to its caller through the
     * parent method ID.
     */
    @CStruct
    interface iJIT_Method_Inline_Load extends PointerBase {
        /** Unique method ID. */
        @CField
        void set_method_id(int method_id);

        /** Unique parent method ID. */
        @CField
        void set_parent_method_id(int parent_method_id);

        /** Method name. */
        @CField
        void set_method_name(CCharPointer method_name);

        /** Virtual address of that method - This determines the method range. */
        @CField
        void set_method_load_address(PointerBase method_load_address);

        /** Size in memory, in bytes. */
        @CField
        void set_method_size(int method_size);

        /** Number of line number entries in the LineNumberInfo array. 0 if none.  */
        @CField
        void set_line_number_size(int line_number_size);

        /** Pointer to the beginning of the line numbers info array. */
        @CField
        void set_line_number_table(LineNumberInfo line_number_table);

        /** Class file name. */
        @CField
        void set_class_file_name(CCharPointer class_file_name);

        /** Source file name. */
        @CField
        void set_source_file_name(CCharPointer source_file_name);
    }

    /**
     * One entry of the line number table passed in the load events; entries are laid out
     * contiguously in one array.
     */
    @CStruct
    interface LineNumberInfo extends PointerBase {
        @CField
        void setOffset(int i);

        @CField
        void setLineNumber(int i);

        /**
         * Addresses the entry at the given index, counting from this pointer; no bounds are
         * checked.
         */
        LineNumberInfo addressOf(int index);
    }

    /**
     * The event type numbers are read from the C header at build time, so they stay in step with
     * the installed agent.
     */
    @CConstant
    static native int iJVM_EVENT_TYPE_METHOD_LOAD_FINISHED();

    @CConstant
    static native int iJVM_EVENT_TYPE_METHOD_UNLOAD_START();

    @CConstant
    static native int iJVM_EVENT_TYPE_METHOD_UPDATE();

    @CConstant
    static native int iJVM_EVENT_TYPE_SHUTDOWN();

    @CConstant
    static native int iJVM_EVENT_TYPE_METHOD_LOAD_FINISHED_V2();

    @CConstant
    static native int iJVM_EVENT_TYPE_METHOD_LOAD_FINISHED_V3();

    @CConstant
    static native int iJVM_EVENT_TYPE_METHOD_INLINE_LOAD_FINISHED();

    @CConstant
    static native int iJVM_EVENT_TYPE_METHOD_UPDATE_V2();

    /**
     * Only these two states are mapped; a value returned by the agent that is not listed here has
     * no Java constant.
     */
    @CEnum
    enum ProfilingState {
        /** JIT profiling inactive. */
        iJIT_NOTHING_RUNNING,

        /** Sampling active.  The agent is online. */
        iJIT_SAMPLING_ON;

        @CEnumValue
        public native int getValue();

        @CEnumLookup
        public static native ProfilingState fromValue(int value);
    }
}
