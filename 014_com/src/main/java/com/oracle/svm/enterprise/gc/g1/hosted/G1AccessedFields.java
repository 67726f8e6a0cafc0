/*
 * Declares which fields of runtime and JDK classes are accessed, as one static table of class
 * entries built at class initialization. Each entry pairs a class with its fields and marks each
 * field as static or instance and as READ or READ_WRITE. A field may also carry a condition
 * object. The conditions used cover the type-world hub layout, string inlining, continuation
 * support and performance data. The nested NotUseStringInlining supplies the only condition
 * defined in this file.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.code.RuntimeCodeInfoMemory;
import com.oracle.svm.core.heap.StoredContinuation;
import com.oracle.svm.core.heap.Target_java_lang_ref_Reference;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.jvmstat.PerfLong;
import com.oracle.svm.core.jvmstat.PerfStringVariable;
import com.oracle.svm.core.thread.PlatformThreads;
import com.oracle.svm.core.thread.Safepoint;
import com.oracle.svm.core.thread.VMOperationControl;
import com.oracle.svm.core.thread.VMThreads;
import com.oracle.svm.enterprise.core.hybrid.StringInliningSupport;
import com.oracle.svm.enterprise.gc.g1.G1PerfData;
import com.oracle.svm.hosted.gc.shared.NativeGCAccessedFields;

import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Fields are named by string, not by Java reference, so renaming or removing a field in any listed
 * class still compiles and must be mirrored here by hand. Each field's static or instance kind
 * must also match its declaration. DynamicHub lists six fields with no condition, three tagged
 * CLOSED_TYPE_WORLD_HUB_LAYOUT and eight tagged OPEN_TYPE_WORLD_HUB_LAYOUT. A hub field added for
 * one layout therefore needs the matching tag.
 */
public class G1AccessedFields {

    /**
     * Entries are scoped per class, so a name may recur without clash: value appears for String,
     * AtomicInteger and PerfLong, and capacity for both the space and generation perf-data
     * classes. READ_WRITE appears only on Reference's referent, next and discovered, on
     * SoftReference's static clock, on the continuation's ip and on PerfLong's value. Every other
     * field is READ. Every perf-data entry carries USE_PERF_DATA, including the common PerfLong
     * and PerfStringVariable counters. The string and continuation conditions are fresh objects
     * rather than shared constants.
     */
    static final NativeGCAccessedFields.AccessedClass[] ACCESSED_CLASSES = new NativeGCAccessedFields.AccessedClass[]{
                    new NativeGCAccessedFields.AccessedClass(VMThreads.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.StaticField("head", NativeGCAccessedFields.FieldAccessKind.READ),
                                    new NativeGCAccessedFields.StaticField("numAttachedThreads", NativeGCAccessedFields.FieldAccessKind.READ),
                    }),
                    new NativeGCAccessedFields.AccessedClass(PlatformThreads.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.StaticField("nonDaemonThreads", NativeGCAccessedFields.FieldAccessKind.READ),
                    }),
                    new NativeGCAccessedFields.AccessedClass(VMOperationControl.VMOperationThread.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("isolateThread", NativeGCAccessedFields.FieldAccessKind.READ),
                    }),
                    new NativeGCAccessedFields.AccessedClass(Safepoint.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("safepointState", NativeGCAccessedFields.FieldAccessKind.READ),
                                    new NativeGCAccessedFields.InstanceField("safepointId", NativeGCAccessedFields.FieldAccessKind.READ),
                    }),

                    new NativeGCAccessedFields.AccessedClass(DynamicHub.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("name", NativeGCAccessedFields.FieldAccessKind.READ),
                                    new NativeGCAccessedFields.InstanceField("hubType", NativeGCAccessedFields.FieldAccessKind.READ),
                                    new NativeGCAccessedFields.InstanceField("referenceType", NativeGCAccessedFields.FieldAccessKind.READ),
                                    new NativeGCAccessedFields.InstanceField("layoutEncoding", NativeGCAccessedFields.FieldAccessKind.READ),
                                    new NativeGCAccessedFields.InstanceField("componentType", NativeGCAccessedFields.FieldAccessKind.READ),
                                    new NativeGCAccessedFields.InstanceField("referenceMapCompressedOffset", NativeGCAccessedFields.FieldAccessKind.READ),

                                    /* Closed Type-world Hub Layout */
                                    new NativeGCAccessedFields.InstanceField("typeCheckStart", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.CLOSED_TYPE_WORLD_HUB_LAYOUT),
                                    new NativeGCAccessedFields.InstanceField("typeCheckRange", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.CLOSED_TYPE_WORLD_HUB_LAYOUT),
                                    new NativeGCAccessedFields.InstanceField("typeCheckSlot", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.CLOSED_TYPE_WORLD_HUB_LAYOUT),

                                    /* Open Type-world Hub Layout */
                                    new NativeGCAccessedFields.InstanceField("typeID", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.OPEN_TYPE_WORLD_HUB_LAYOUT),
                                    new NativeGCAccessedFields.InstanceField("typeIDDepth", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.OPEN_TYPE_WORLD_HUB_LAYOUT),
                                    new NativeGCAccessedFields.InstanceField("numClassTypes", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.OPEN_TYPE_WORLD_HUB_LAYOUT),
                                    new NativeGCAccessedFields.InstanceField("numIterableInterfaceTypes", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.OPEN_TYPE_WORLD_HUB_LAYOUT),
                                    new NativeGCAccessedFields.InstanceField("openTypeWorldTypeCheckSlots", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.OPEN_TYPE_WORLD_HUB_LAYOUT),
                                    new NativeGCAccessedFields.InstanceField("interfaceID", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.OPEN_TYPE_WORLD_HUB_LAYOUT),
                                    new NativeGCAccessedFields.InstanceField("openTypeWorldInterfaceHashTable", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.OPEN_TYPE_WORLD_HUB_LAYOUT),
                                    new NativeGCAccessedFields.InstanceField("openTypeWorldInterfaceHashParam", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.OPEN_TYPE_WORLD_HUB_LAYOUT),
                    }),

                    new NativeGCAccessedFields.AccessedClass(String.class, new NativeGCAccessedFields.AccessedField[]{
                                    /* Only accessed when string inlining is not used. */
                                    new NativeGCAccessedFields.InstanceField("value", NativeGCAccessedFields.FieldAccessKind.READ, new NotUseStringInlining()),
                                    new NativeGCAccessedFields.InstanceField("coder", NativeGCAccessedFields.FieldAccessKind.READ),
                    }),
                    new NativeGCAccessedFields.AccessedClass(AtomicInteger.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("value", NativeGCAccessedFields.FieldAccessKind.READ),
                    }),
                    new NativeGCAccessedFields.AccessedClass(Target_java_lang_ref_Reference.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("referent", NativeGCAccessedFields.FieldAccessKind.READ_WRITE),
                                    new NativeGCAccessedFields.InstanceField("next", NativeGCAccessedFields.FieldAccessKind.READ_WRITE),
                                    new NativeGCAccessedFields.InstanceField("discovered", NativeGCAccessedFields.FieldAccessKind.READ_WRITE),
                    }),
                    new NativeGCAccessedFields.AccessedClass(SoftReference.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("timestamp", NativeGCAccessedFields.FieldAccessKind.READ),
                                    new NativeGCAccessedFields.StaticField("clock", NativeGCAccessedFields.FieldAccessKind.READ_WRITE),
                    }),

                    new NativeGCAccessedFields.AccessedClass(StoredContinuation.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("ip", NativeGCAccessedFields.FieldAccessKind.READ_WRITE, new NativeGCAccessedFields.ContinuationsSupported())
                    }),
                    new NativeGCAccessedFields.AccessedClass(RuntimeCodeInfoMemory.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("table", NativeGCAccessedFields.FieldAccessKind.READ)
                    }),

                    /* Start of G1PerfData JVMStat performance counters */
                    new NativeGCAccessedFields.AccessedClass(G1PerfData.G1TLABPerfData.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("allocThreads", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("fills", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("maxFills", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("alloc", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("gcWaste", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("maxGcWaste", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("refillWaste", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("maxRefillWaste", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("slowAlloc", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("maxSlowAlloc", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                    }),
                    new NativeGCAccessedFields.AccessedClass(G1PerfData.G1GCPolicyPerfData.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("desiredSurvivorSize", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("gcTimeLimitExceeded", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("maxTenuringThreshold", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("tenuringThreshold", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                    }),
                    new NativeGCAccessedFields.AccessedClass(G1PerfData.G1GCCausesPerfData.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("cause", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("lastCause", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                    }),
                    new NativeGCAccessedFields.AccessedClass(G1PerfData.G1CollectorPerfData.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("invocations", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("lastEntryTime", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("lastExitTime", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("time", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                    }),
                    new NativeGCAccessedFields.AccessedClass(G1PerfData.G1SpacePerfData.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("capacity", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("initCapacity", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("maxCapacity", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("used", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                    }),
                    new NativeGCAccessedFields.AccessedClass(G1PerfData.G1GenerationPerfData.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("capacity", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("maxCapacity", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("minCapacity", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("spaces", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                    }),
                    new NativeGCAccessedFields.AccessedClass(G1PerfData.G1AgeTablePerfData.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("table", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                    }),
                    new NativeGCAccessedFields.AccessedClass(G1PerfData.G1CpuTimePerfData.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("gcTotal", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("gcParallelWorkers", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("gcConcMark", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("gcConcRefine", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("gcService", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                    }),
                    new NativeGCAccessedFields.AccessedClass(G1PerfData.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("tlab", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("gcPolicy", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("gcCauses", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("collectors", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("generations", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("ageTable", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                                    new NativeGCAccessedFields.InstanceField("cpuTime", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                    }),
                    /* Common JVMStat performance counters */
                    new NativeGCAccessedFields.AccessedClass(PerfLong.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("value", NativeGCAccessedFields.FieldAccessKind.READ_WRITE, NativeGCAccessedFields.USE_PERF_DATA),
                    }),
                    new NativeGCAccessedFields.AccessedClass(PerfStringVariable.class, new NativeGCAccessedFields.AccessedField[]{
                                    new NativeGCAccessedFields.InstanceField("nullTerminatedValue", NativeGCAccessedFields.FieldAccessKind.READ, NativeGCAccessedFields.USE_PERF_DATA),
                    }),
                    /* End of G1PerfData JVMStat performance counters */
    };

    /**
     * Condition attached only to String's value field; String's coder carries no condition. It is
     * a static nested class, so the static table initializer can construct it without an enclosing
     * instance.
     */
    private static final class NotUseStringInlining implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            // The string-inlining setting is queried and negated on every call, with nothing
            // cached: inlining on gives false, inlining off gives true.
            return !StringInliningSupport.useStringInlining();
        }
    }
}
