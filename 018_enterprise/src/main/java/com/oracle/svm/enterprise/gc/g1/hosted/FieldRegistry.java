/*
 * Builds a byte table of object-layout, thread-local, code-info and field offsets, and makes sure
 * the listed fields survive static analysis. The static registrations array drives two passes.
 * Before analysis, registerAnalysisFields marks each enabled field as read or accessed. Before
 * compilation, buildOffsetTable walks the same array again and writes one signed 4-byte entry per
 * spec after a fixed header. Each FieldSpec pairs a field name with an access mode and a
 * BooleanSupplier condition, and its static or instance variant decides which declared field it
 * matches. Entries are positional, so the order of the array and of each set's specs is the table
 * format.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.svm.core.code.CodeInfoOffsets;
import com.oracle.svm.core.code.RuntimeCodeInfoMemory;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.heap.Target_java_lang_ref_Reference;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.jdk.JDK11OrLater;
import com.oracle.svm.core.thread.JavaThreads;
import com.oracle.svm.core.thread.Safepoint;
import com.oracle.svm.core.thread.VMOperationControl;
import com.oracle.svm.core.thread.VMThreads;
import com.oracle.svm.core.util.ByteArrayReader;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.enterprise.core.jvmstat.PerfDataSupport;
import com.oracle.svm.core.jvmstat.PerfLong;
import com.oracle.svm.core.jvmstat.PerfStringVariable;
import com.oracle.svm.enterprise.gc.g1.AllocationState;
import com.oracle.svm.enterprise.gc.g1.G1PerfData;
import com.oracle.svm.enterprise.gc.g1.snippets.G1AllocationSnippets;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.config.HybridLayout;
import com.oracle.svm.hosted.thread.VMThreadMTFeature;
import com.oracle.svm.util.ClassUtil;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.util.UnsafeArrayTypeWriter;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

public class FieldRegistry {
    /**
     * READ leads to registerAsRead and READ_WRITE to registerAsAccessed in FieldSpec.register, but
     * StaticFieldSpec does not use this distinction.
     */
    private enum AccessMode {
        READ,
        READ_WRITE;

        /**
         * Delegates to Enum.valueOf, so an unknown or wrongly cased name throws
         * IllegalArgumentException and a null name throws NullPointerException.
         */
        public static AccessMode parse(String name) {
            return AccessMode.valueOf(AccessMode.class, name);
        }
    }

    /**
     * Groups the specs for one class. Both passes handle them in array order and search only
     * fieldClass's own declared fields, so a field inherited from a superclass cannot be listed
     * here.
     */
    private static class ClassFieldSet {
        Class<?> fieldClass;
        FieldSpec[] fieldSpecs;

        ClassFieldSet(Class<?> c, FieldSpec... specs) {
            this.fieldClass = c;
            this.fieldSpecs = specs;
        }
    }

    /**
     * The condition is evaluated again on every isEnabled call, once in each pass. It must give
     * the same answer both times, or the table could hold an offset for a field the analysis never
     * registered.
     */
    private abstract static class FieldSpec {
        final String fieldName;
        final AccessMode accessMode;
        final BooleanSupplier condition;

        FieldSpec(String fieldName, AccessMode accessMode, BooleanSupplier condition) {
            this.fieldName = fieldName;
            this.accessMode = accessMode;
            this.condition = condition;
        }

        /**
         * Implementations test both the static modifier and the exact name, so an instance spec
         * never picks a static field of the same name and a static spec never picks an instance
         * field.
         */
        public abstract boolean matches(Field field);

        public boolean isEnabled() {
            return condition.getAsBoolean();
        }

        public void register(FeatureImpl.BeforeAnalysisAccessImpl access, AnalysisField field) {
            if (accessMode == AccessMode.READ) {
                access.registerAsRead(field);
            } else {
                // Only two modes exist, so this branch is READ_WRITE; the assert states that when
                // assertions are enabled.
                assert accessMode == AccessMode.READ_WRITE;
                access.registerAsAccessed(field);
            }
        }
    }

    private static class InstanceFieldSpec extends FieldSpec {
        InstanceFieldSpec(String fieldName, AccessMode accessMode) {
            // Without an explicit condition the spec is always enabled.
            this(fieldName, accessMode, new AlwaysTrue());
        }

        InstanceFieldSpec(String fieldName, AccessMode accessMode, BooleanSupplier condition) {
            super(fieldName, accessMode, condition);
        }

        @Override
        public boolean matches(Field field) {
            return !Modifier.isStatic(field.getModifiers()) && fieldName.equals(field.getName());
        }
    }

    private static class StaticFieldSpec extends FieldSpec {
        StaticFieldSpec(String fieldName, AccessMode accessMode) {
            this(fieldName, accessMode, new AlwaysTrue());
        }

        StaticFieldSpec(String fieldName, AccessMode accessMode, BooleanSupplier condition) {
            super(fieldName, accessMode, condition);
        }

        @Override
        public boolean matches(Field field) {
            return Modifier.isStatic(field.getModifiers()) && fieldName.equals(field.getName());
        }

        /**
         * Every static spec is registered as accessed whatever its mode, so VMThreads.head (READ)
         * is registered the same way as SoftReference.clock (READ_WRITE).
         */
        @Override
        public void register(FeatureImpl.BeforeAnalysisAccessImpl access, AnalysisField field) {
            access.registerAsAccessed(field);
        }
    }

    private static class AlwaysTrue implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            return true;
        }
    }

    private static class NotStringInlining implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            // Enables the String.value spec only when string inlining is off.
            return !DebugOptions.useStringInlining();
        }
    }

    private static class PerfDataEnabled implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            // G1GcFeature.afterRegistration uses the same test to decide whether to create
            // G1PerfData.
            return ImageSingletons.contains(PerfDataSupport.class);
        }
    }

    /**
     * One shared instance guards all 37 perf-data specs. When it returns false, they are skipped
     * in analysis and each is written as -1.
     */
    private static final PerfDataEnabled perfDataCondition = new PerfDataEnabled();

    /**
     * This order is the table format. After the 23 fixed header entries, each spec takes the next
     * 4-byte slot, 60 specs in all, so VMThreads.head sits at byte 92 and
     * JavaThreads.nonDaemonThreads at byte 96. Adding, removing or reordering a spec shifts every
     * later slot.
     */
    private static final ClassFieldSet[] registrations = new ClassFieldSet[]{
        new ClassFieldSet(VMThreads.class,
                new StaticFieldSpec("head", AccessMode.READ)
        ),
        new ClassFieldSet(JavaThreads.class,
                new StaticFieldSpec("nonDaemonThreads", AccessMode.READ)
        ),
        new ClassFieldSet(VMOperationControl.VMOperationThread.class,
                new InstanceFieldSpec("isolateThread", AccessMode.READ)
        ),
        new ClassFieldSet(Safepoint.Master.class,
                new InstanceFieldSpec("safepointState", AccessMode.READ),
                new InstanceFieldSpec("safepointId", AccessMode.READ)
        ),
        new ClassFieldSet(DynamicHub.class,
                new InstanceFieldSpec("name", AccessMode.READ),
                new InstanceFieldSpec("hubType", AccessMode.READ),
                new InstanceFieldSpec("referenceType", AccessMode.READ),
                new InstanceFieldSpec("layoutEncoding", AccessMode.READ),
                new InstanceFieldSpec("componentType", AccessMode.READ),
                new InstanceFieldSpec("referenceMapIndex", AccessMode.READ),
                new InstanceFieldSpec("typeCheckStart", AccessMode.READ),
                new InstanceFieldSpec("typeCheckRange", AccessMode.READ),
                new InstanceFieldSpec("typeCheckSlot", AccessMode.READ)
        ),
        new ClassFieldSet(String.class,
                new InstanceFieldSpec("value", AccessMode.READ, new NotStringInlining()),
                new InstanceFieldSpec("coder", AccessMode.READ, new JDK11OrLater())
        ),
        new ClassFieldSet(AtomicInteger.class,
                new InstanceFieldSpec("value", AccessMode.READ)
        ),
        new ClassFieldSet(Target_java_lang_ref_Reference.class,
                new InstanceFieldSpec("referent", AccessMode.READ_WRITE),
                new InstanceFieldSpec("next", AccessMode.READ_WRITE),
                new InstanceFieldSpec("discovered", AccessMode.READ_WRITE)
        ),
        new ClassFieldSet(SoftReference.class,
                new InstanceFieldSpec("timestamp", AccessMode.READ),
                new StaticFieldSpec("clock", AccessMode.READ_WRITE)
        ),
        new ClassFieldSet(RuntimeCodeInfoMemory.class,
                new InstanceFieldSpec("table", AccessMode.READ)
        ),
        new ClassFieldSet(G1PerfData.G1TLABPerfData.class,
                new InstanceFieldSpec("allocThreads", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("fills", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("maxFills", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("alloc", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("gcWaste", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("maxGcWaste", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("refillWaste", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("maxRefillWaste", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("slowAlloc", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("maxSlowAlloc", AccessMode.READ, perfDataCondition)
        ),
        new ClassFieldSet(G1PerfData.G1GCPolicyPerfData.class,
                new InstanceFieldSpec("desiredSurvivorSize", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("gcTimeLimitExceeded", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("maxTenuringThreshold", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("tenuringThreshold", AccessMode.READ, perfDataCondition)
        ),
        new ClassFieldSet(G1PerfData.G1GCCausesPerfData.class,
                new InstanceFieldSpec("cause", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("lastCause", AccessMode.READ, perfDataCondition)
        ),
        new ClassFieldSet(G1PerfData.G1CollectorPerfData.class,
                new InstanceFieldSpec("invocations", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("lastEntryTime", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("lastExitTime", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("time", AccessMode.READ, perfDataCondition)
        ),
        new ClassFieldSet(G1PerfData.G1SpacePerfData.class,
                new InstanceFieldSpec("capacity", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("initCapacity", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("maxCapacity", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("used", AccessMode.READ, perfDataCondition)
        ),
        new ClassFieldSet(G1PerfData.G1GenerationPerfData.class,
                new InstanceFieldSpec("capacity", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("maxCapacity", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("minCapacity", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("spaces", AccessMode.READ, perfDataCondition)
        ),
        new ClassFieldSet(G1PerfData.G1AgeTablePerfData.class,
                new InstanceFieldSpec("table", AccessMode.READ, perfDataCondition)
        ),
        new ClassFieldSet(G1PerfData.class,
                new InstanceFieldSpec("tlab", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("gcPolicy", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("gcCauses", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("collectors", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("generations", AccessMode.READ, perfDataCondition),
                new InstanceFieldSpec("ageTable", AccessMode.READ, perfDataCondition)
        ),
        new ClassFieldSet(PerfLong.class,
                new InstanceFieldSpec("value", AccessMode.READ_WRITE, perfDataCondition)
        ),
        new ClassFieldSet(PerfStringVariable.class,
                new InstanceFieldSpec("nullTerminatedValue", AccessMode.READ, perfDataCondition)
        ),
    };

    /**
     * Takes the before-analysis access, so it belongs to that phase. Every class in the list is
     * registered as used, even one whose specs are all disabled.
     */
    public static void registerAnalysisFields(FeatureImpl.BeforeAnalysisAccessImpl access) {
        for (ClassFieldSet registration : registrations) {
            registerFields(access, registration.fieldClass, registration.fieldSpecs);
        }
    }

    /**
     * Writes 6 object-layout entries, 4 thread-local offsets and 13 code-info offsets, then one
     * entry per spec. That gives 83 entries, or 332 bytes, whether or not perf data is present.
     */
    public static byte[] buildOffsetTable(Feature.BeforeCompilationAccess access) {
        // The writer variant is chosen by ByteArrayReader.supportsUnalignedMemoryAccess().
        UnsafeArrayTypeWriter writer = UnsafeArrayTypeWriter.create(ByteArrayReader.supportsUnalignedMemoryAccess());
        writeObjectLayout(writer);
        writeThreadOffsets(writer);
        writeCodeInfoOffsets(writer);
        for (ClassFieldSet registration : registrations) {
            writeFieldOffsets(access, writer, registration.fieldClass, registration.fieldSpecs);
        }
        return writer.toArray();
    }

    /**
     * For each enabled spec, scans the declared fields and registers the first match through the
     * analysis meta access. Disabled specs leave no trace here, unlike in writeFieldOffsets.
     */
    private static void registerFields(FeatureImpl.BeforeAnalysisAccessImpl access, Class<?> fieldClass, FieldSpec[] fieldSpecs) {
        access.registerAsUsed(fieldClass);
        Field[] fields = fieldClass.getDeclaredFields();
        for (FieldSpec spec : fieldSpecs) {
            if (spec.isEnabled()) {
                boolean found = false;
                for (Field field : fields) {
                    if (spec.matches(field)) {
                        AnalysisField sharedField = access.getMetaAccess().lookupJavaField(field);
                        spec.register(access, sharedField);
                        found = true;
                        break;
                    }
                }
                // An enabled spec without a matching field is reported through
                // VMError.shouldNotReachHere with a message such as "Could not find field
                // String.coder".
                if (!found) {
                    VMError.shouldNotReachHere("Could not find field " + ClassUtil.getUnqualifiedName(fieldClass) + "." + spec.fieldName);
                }
            }
        }
    }

    /**
     * Mirrors registerFields spec for spec, and each spec yields exactly one entry whether or not
     * it is enabled, so later slots keep their positions.
     */
    private static void writeFieldOffsets(Feature.BeforeCompilationAccess access, UnsafeArrayTypeWriter writer, Class<?> fieldClass, FieldSpec[] fieldSpecs) {
        Field[] fields = fieldClass.getDeclaredFields();
        for (FieldSpec spec : fieldSpecs) {
            if (spec.isEnabled()) {
                boolean found = false;
                for (Field field : fields) {
                    if (spec.matches(field)) {
                        // objectFieldOffset returns a long, but putS4 stores only 4 bytes, so
                        // every entry in the table is 32 bits wide.
                        long offset = access.objectFieldOffset(field);
                        writer.putS4(offset);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    VMError.shouldNotReachHere("Could not find field " + ClassUtil.getUnqualifiedName(fieldClass) + "." + spec.fieldName);
                }
            } else {
                // Disabled fields are written as -1 so the table layout stays fixed.
                writer.putS4(-1);
            }
        }
    }

    /**
     * Writes six entries in order: hub offset, alignment, first field offset, array length offset,
     * byte-array base offset and the hybrid type-id slots field offset. The ObjectLayout singleton
     * read here is the one G1GcFeature adds in afterRegistration.
     */
    private static void writeObjectLayout(UnsafeArrayTypeWriter writer) {
        ObjectLayout ol = ImageSingletons.lookup(ObjectLayout.class);
        writer.putS4(ol.getHubOffset());
        writer.putS4(ol.getAlignment());
        writer.putS4(ol.getFirstFieldOffset());
        writer.putS4(ol.getArrayLengthOffset());
        writer.putS4(ol.getArrayBaseOffset(JavaKind.Byte));
        writer.putS4(HybridLayout.getTypeIDSlotsFieldOffset(ol));
    }

    /**
     * Writes four entries in order: the next-thread link, the allocation thread-local bytes, the
     * thread status and the allocated-object slot. It uses the VMThreadMTFeature singleton, which
     * G1GcFeature lists as a required feature.
     */
    private static void writeThreadOffsets(UnsafeArrayTypeWriter writer) {
        VMThreadMTFeature threadFeature = ImageSingletons.lookup(VMThreadMTFeature.class);
        writer.putS4(threadFeature.offsetOf(VMThreads.nextTL));
        writer.putS4(threadFeature.offsetOf(AllocationState.javaThreadLocalBytes));
        writer.putS4(threadFeature.offsetOf(VMThreads.StatusSupport.statusTL));
        writer.putS4(threadFeature.offsetOf(G1AllocationSnippets.allocatedObject));
    }

    /**
     * Writes thirteen CodeInfo field offsets, which are read back by position like the rest of the
     * table.
     */
    private static void writeCodeInfoOffsets(UnsafeArrayTypeWriter writer) {
        writer.putS4(CodeInfoOffsets.objectFields());
        writer.putS4(CodeInfoOffsets.state());
        writer.putS4(CodeInfoOffsets.gcData());
        writer.putS4(CodeInfoOffsets.frameInfoObjectConstants());
        writer.putS4(CodeInfoOffsets.frameInfoSourceClasses());
        writer.putS4(CodeInfoOffsets.frameInfoSourceMethodNames());
        writer.putS4(CodeInfoOffsets.frameInfoNames());
        writer.putS4(CodeInfoOffsets.deoptimizationObjectConstants());
        writer.putS4(CodeInfoOffsets.stackReferenceMapEncoding());
        writer.putS4(CodeInfoOffsets.codeStart());
        writer.putS4(CodeInfoOffsets.codeConstantsReferenceMapEncoding());
        writer.putS4(CodeInfoOffsets.codeConstantsReferenceMapIndex());
        writer.putS4(CodeInfoOffsets.areAllObjectsInImageHeap());
    }
}
