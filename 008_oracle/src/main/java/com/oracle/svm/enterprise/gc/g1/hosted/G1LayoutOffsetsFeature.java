/*
 * Collects, at image build time, the fields the G1 collector reads or writes directly and encodes
 * their offsets into a byte table, together with object layout, thread-local and code-info
 * offsets. The static fieldSpecs table drives two phases. registerAnalysisFields walks it before
 * analysis and marks each enabled field as read or accessed. buildOffsetTable walks it again
 * before compilation and emits one 4-byte offset per spec, writing -1 for a disabled spec so that
 * every spec still takes a slot. Entries in the table carry no names, so their meaning rests only
 * on their position: reordering, inserting or removing a spec, or changing a header section,
 * shifts every later slot. A spec that matches no declared field fails the build in either phase.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.svm.core.code.CodeInfoOffsets;
import com.oracle.svm.core.code.RuntimeCodeInfoMemory;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.heap.StoredContinuation;
import com.oracle.svm.core.heap.Target_java_lang_ref_Reference;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.jdk.ContinuationsSupported;
import com.oracle.svm.core.jvmstat.PerfLong;
import com.oracle.svm.core.jvmstat.PerfManager;
import com.oracle.svm.core.jvmstat.PerfStringVariable;
import com.oracle.svm.core.thread.PlatformThreads;
import com.oracle.svm.core.thread.Safepoint;
import com.oracle.svm.core.thread.VMOperationControl;
import com.oracle.svm.core.thread.VMThreads;
import com.oracle.svm.core.util.ByteArrayReader;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.hybrid.HybridState;
import com.oracle.svm.enterprise.gc.g1.G1PerfData;
import com.oracle.svm.enterprise.gc.g1.Heap2;
import com.oracle.svm.enterprise.gc.g1.graal.G1GraalFields;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.config.HybridLayout;
import com.oracle.svm.hosted.thread.VMThreadMTFeature;
import com.oracle.svm.util.ClassUtil;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import jdk.graal.compiler.core.common.util.UnsafeArrayTypeWriter;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

public class G1LayoutOffsetsFeature {
    /**
     * One supplier instance shared by every perf-data spec; it is re-evaluated on each isEnabled
     * call, so every perf spec is enabled or disabled together depending on whether a PerfManager
     * singleton is registered.
     */
    private static final PerfDataAvailable perfAvailable = new PerfDataAvailable();
    /**
     * Order matters here: classes and their specs are emitted in exactly this order after the
     * 22-int header (5 layout, 5 thread, 12 code-info). For example VMThreads.head is the first
     * field entry, at byte 22 * 4 = 88, and PlatformThreads.nonDaemonThreads follows at byte 92;
     * disabled specs such as String.value under string inlining still occupy their slot.
     */
    private static final ClassFieldSpecs[] fieldSpecs = new ClassFieldSpecs[]{
            new ClassFieldSpecs(VMThreads.class,
                    new StaticFieldSpec("head", AccessKind.READ)),
            new ClassFieldSpecs(PlatformThreads.class,
                    new StaticFieldSpec("nonDaemonThreads", AccessKind.READ)),
            new ClassFieldSpecs(VMOperationControl.VMOperationThread.class,
                    new InstanceFieldSpec("isolateThread", AccessKind.READ)),
            new ClassFieldSpecs(Safepoint.Master.class,
                    new InstanceFieldSpec("safepointState", AccessKind.READ),
                    new InstanceFieldSpec("safepointId", AccessKind.READ)
            ),
            // DynamicHub fields
            new ClassFieldSpecs(DynamicHub.class,
                    new InstanceFieldSpec("name", AccessKind.READ),
                    new InstanceFieldSpec("hubType", AccessKind.READ),
                    new InstanceFieldSpec("referenceType", AccessKind.READ),
                    new InstanceFieldSpec("layoutEncoding", AccessKind.READ),
                    new InstanceFieldSpec("componentType", AccessKind.READ),
                    new InstanceFieldSpec("referenceMapIndex", AccessKind.READ),
                    new InstanceFieldSpec("typeCheckStart", AccessKind.READ),
                    new InstanceFieldSpec("typeCheckRange", AccessKind.READ),
                    new InstanceFieldSpec("typeCheckSlot", AccessKind.READ)
            ),
            // String fields
            new ClassFieldSpecs(String.class,
                    new InstanceFieldSpec("value", AccessKind.READ, new StringInliningDisabled()),
                    new InstanceFieldSpec("coder", AccessKind.READ)
            ),
            // AtomicInteger.value
            new ClassFieldSpecs(AtomicInteger.class,
                    new InstanceFieldSpec("value", AccessKind.READ)),
            // Reference fields
            new ClassFieldSpecs(Target_java_lang_ref_Reference.class,
                    new InstanceFieldSpec("referent", AccessKind.READ_WRITE),
                    new InstanceFieldSpec("next", AccessKind.READ_WRITE),
                    new InstanceFieldSpec("discovered", AccessKind.READ_WRITE)
            ),
            // SoftReference
            new ClassFieldSpecs(SoftReference.class,
                    new InstanceFieldSpec("timestamp", AccessKind.READ),
                    new StaticFieldSpec("clock", AccessKind.READ_WRITE)
            ),
            // StoredContinuation fields
            new ClassFieldSpecs(StoredContinuation.class,
                    new InstanceFieldSpec("ip", AccessKind.READ_WRITE, new ContinuationsSupported())
            ),
            // RuntimeCodeInfoMemory.table
            new ClassFieldSpecs(RuntimeCodeInfoMemory.class,
                    new InstanceFieldSpec("table", AccessKind.READ)
            ),
            // PerfData fields
            new ClassFieldSpecs(G1PerfData.G1TLABPerfData.class,
                    new InstanceFieldSpec("allocThreads", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("fills", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("maxFills", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("alloc", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("gcWaste", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("maxGcWaste", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("refillWaste", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("maxRefillWaste", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("slowAlloc", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("maxSlowAlloc", AccessKind.READ, perfAvailable)
            ),
            new ClassFieldSpecs(G1PerfData.G1GCPolicyPerfData.class,
                    new InstanceFieldSpec("desiredSurvivorSize", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("gcTimeLimitExceeded", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("maxTenuringThreshold", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("tenuringThreshold", AccessKind.READ, perfAvailable)
            ),
            new ClassFieldSpecs(G1PerfData.G1GCCausesPerfData.class,
                    new InstanceFieldSpec("cause", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("lastCause", AccessKind.READ, perfAvailable)
            ),
            new ClassFieldSpecs(G1PerfData.G1CollectorPerfData.class,
                    new InstanceFieldSpec("invocations", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("lastEntryTime", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("lastExitTime", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("time", AccessKind.READ, perfAvailable)
            ),
            new ClassFieldSpecs(G1PerfData.G1SpacePerfData.class,
                    new InstanceFieldSpec("capacity", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("initCapacity", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("maxCapacity", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("used", AccessKind.READ, perfAvailable)
            ),
            new ClassFieldSpecs(G1PerfData.G1GenerationPerfData.class,
                    new InstanceFieldSpec("capacity", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("maxCapacity", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("minCapacity", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("spaces", AccessKind.READ, perfAvailable)
            ),
            new ClassFieldSpecs(G1PerfData.G1AgeTablePerfData.class,
                    new InstanceFieldSpec("table", AccessKind.READ, perfAvailable)
            ),
            new ClassFieldSpecs(G1PerfData.class,
                    new InstanceFieldSpec("tlab", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("gcPolicy", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("gcCauses", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("collectors", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("generations", AccessKind.READ, perfAvailable),
                    new InstanceFieldSpec("ageTable", AccessKind.READ, perfAvailable)
            ),
            new ClassFieldSpecs(PerfLong.class,
                    new InstanceFieldSpec("value", AccessKind.READ_WRITE, perfAvailable)
            ),
            new ClassFieldSpecs(PerfStringVariable.class,
                    new InstanceFieldSpec("nullTerminatedValue", AccessKind.READ, perfAvailable)
            ),
    };

    /**
     * Must run before analysis; marks each listed class as used and each enabled field as read or
     * accessed, with the reason that the G1 GC uses it, so the analysis counts those uses.
     */
    public static void registerAnalysisFields(FeatureImpl.BeforeAnalysisAccessImpl access) {
        for (ClassFieldSpecs fieldSpecs : fieldSpecs) {
            registerFieldsOf(access, fieldSpecs.clazz, fieldSpecs.fieldSpecs);
        }
    }

    /**
     * Produces the flat table of signed 32-bit values: 5 object-layout ints, 5 thread-local
     * offsets, 12 code-info offsets, then one int per field spec in fieldSpecs order.
     */
    public static byte[] buildOffsetTable(Feature.BeforeCompilationAccess access) {
        // The flag passed to the writer says whether ByteArrayReader supports unaligned memory
        // access on this platform, so the writer can choose a storage strategy that matches.
        UnsafeArrayTypeWriter buf = UnsafeArrayTypeWriter.create(ByteArrayReader.supportsUnalignedMemoryAccess());
        // The header sections are written in a fixed order: layout, then thread offsets, then
        // code-info offsets; the per-field entries start only after all three.
        writeObjectLayout(buf);
        writeThreadOffsets(buf);
        writeCodeInfoOffsets(buf);

        // Walks the same array in the same order as registerAnalysisFields, so the analysis
        // registrations and the table slots line up spec by spec.
        for (ClassFieldSpecs fieldSpecs : fieldSpecs) {
            writeFieldOffsets(access, buf, fieldSpecs.clazz, fieldSpecs.fieldSpecs);
        }

        return buf.toArray();
    }

    /**
     * Pairs a class with the specs to resolve in it; lookup uses getDeclaredFields, so every named
     * field must be declared directly on that class, not inherited from a superclass.
     */
    private static class ClassFieldSpecs {
        Class<?> clazz;
        FieldSpec[] fieldSpecs;

        ClassFieldSpecs(Class<?> clazz, FieldSpec... fieldSpecs) {
            this.clazz = clazz;
            this.fieldSpecs = fieldSpecs;
        }
    }

    /**
     * Holds a field name, how the GC uses the field, and a condition that decides whether the
     * field is registered and given a real offset or left at -1.
     */
    private abstract static class FieldSpec {
        final String name;
        final AccessKind accessKind;
        final BooleanSupplier supplier;

        FieldSpec(String name, AccessKind kind, BooleanSupplier supplier) {
            this.name = name;
            this.accessKind = kind;
            this.supplier = supplier;
        }

        /**
         * Subclasses match on both name and whether the field is static, so an instance spec never
         * picks up a static field of the same name.
         */
        public abstract boolean matchesField(Field field);

        /**
         * Called once in each phase, so the supplier runs again every time rather than being
         * cached.
         */
        public boolean isEnabled() {
            return supplier.getAsBoolean();
        }

        /**
         * READ maps to registerAsRead; every other kind goes to registerAsAccessed. The assert
         * only checks this when assertions are on; otherwise any other kind simply takes the
         * accessed path.
         */
        public void registerAccess(FeatureImpl.BeforeAnalysisAccessImpl access, AnalysisField field) {
            if (accessKind == AccessKind.READ) {
                access.registerAsRead(field, "it is read by the G1 GC");
            } else {
                assert accessKind == AccessKind.READ_WRITE;
                access.registerAsAccessed(field, "it is accessed by the G1 GC");
            }
        }
    }

    /**
     * Matches only non-static fields; the two-argument constructor makes the spec always enabled.
     */
    private static class InstanceFieldSpec extends FieldSpec {
        InstanceFieldSpec(String name, AccessKind kind) {
            this(name, kind, new AlwaysEnabled());
        }

        InstanceFieldSpec(String name, AccessKind kind, BooleanSupplier supplier) {
            super(name, kind, supplier);
        }

        @Override
        public boolean matchesField(Field field) {
            return !Modifier.isStatic(field.getModifiers()) && name.equals(field.getName());
        }
    }

    /**
     * Matches only static fields with the given name.
     */
    private static class StaticFieldSpec extends FieldSpec {
        StaticFieldSpec(String name, AccessKind kind) {
            this(name, kind, new AlwaysEnabled());
        }

        StaticFieldSpec(String name, AccessKind kind, BooleanSupplier supplier) {
            super(name, kind, supplier);
        }

        @Override
        public boolean matchesField(Field field) {
            return Modifier.isStatic(field.getModifiers()) && name.equals(field.getName());
        }

        /**
         * Ignores accessKind and always registers the field as accessed, so VMThreads.head,
         * declared READ, is still registered as accessed.
         */
        @Override
        public void registerAccess(FeatureImpl.BeforeAnalysisAccessImpl access, AnalysisField field) {
            access.registerAsAccessed(field, "it is accessed by the G1 GC");
        }
    }

    /**
     * Selects between read-only and read-write registration in FieldSpec.registerAccess.
     */
    private enum AccessKind {
        READ,
        READ_WRITE;

        /**
         * Delegates to Enum.valueOf, which throws IllegalArgumentException for a name that is not
         * a constant and NullPointerException for null.
         */
        public static AccessKind fromName(String name) {
            return Enum.valueOf(AccessKind.class, name);
        }
    }

    /**
     * Resolves each enabled spec against the class's declared fields and registers it with the
     * analysis.
     */
    private static void registerFieldsOf(FeatureImpl.BeforeAnalysisAccessImpl access, Class<?> clazz, FieldSpec[] fieldSpecs) {
        // The class is registered as used even when every spec for it is disabled.
        access.registerAsUsed(clazz);
        Field[] fields = clazz.getDeclaredFields();

        for (FieldSpec spec : fieldSpecs) {
            // A disabled spec is skipped with no registration; only the offset table reserves a
            // slot (-1) for it.
            if (!spec.isEnabled()) {
                continue;
            }
            boolean found = false;
            // Declared field names are unique within a class, so at most one field can match a
            // spec; the break only ends the scan early.
            for (Field field : fields) {
                if (spec.matchesField(field)) {
                    // Converts the reflective Field into the analysis universe's field before
                    // registering access on it.
                    spec.registerAccess(access, access.getMetaAccess().lookupJavaField(field));
                    found = true;
                    break;
                }
            }
            // A spec whose field is absent aborts the build through VMError.shouldNotReachHere,
            // with a message naming it as Class.field, e.g. "Could not find field String.coder".
            if (!found) {
                VMError.shouldNotReachHere("Could not find field " + ClassUtil.getUnqualifiedName(clazz) + "." + spec.name);
            }
        }
    }

    /**
     * Writes five ints from the image's ObjectLayout: hub offset, alignment, first field offset,
     * array length offset, and the type-ID slots field offset computed by HybridLayout.
     */
    private static void writeObjectLayout(UnsafeArrayTypeWriter buf) {
        ObjectLayout layout = ImageSingletons.lookup(ObjectLayout.class);
        buf.putS4(layout.getHubOffset());
        buf.putS4(layout.getAlignment());
        buf.putS4(layout.getFirstFieldOffset());
        buf.putS4(layout.getArrayLengthOffset());
        buf.putS4(HybridLayout.getTypeIDSlotsFieldOffset(layout));
    }

    /**
     * Writes the offsets of five thread-locals within the per-thread storage as computed by
     * VMThreadMTFeature, in this order: next-thread link, TLAB top, thread status, TLAB start,
     * TLAB end.
     */
    private static void writeThreadOffsets(UnsafeArrayTypeWriter buf) {
        VMThreadMTFeature vmThread = ImageSingletons.lookup(VMThreadMTFeature.class);
        buf.putS4(vmThread.offsetOf(VMThreads.nextTL));
        buf.putS4(vmThread.offsetOf(Heap2.tlabTop));
        buf.putS4(vmThread.offsetOf(VMThreads.StatusSupport.statusTL));
        buf.putS4(vmThread.offsetOf(G1GraalFields.tlabStart));
        buf.putS4(vmThread.offsetOf(G1GraalFields.tlabEnd));
    }

    /**
     * Writes twelve offsets into the code-info structure; their order here fixes slots 10 through
     * 21 of the table.
     */
    private static void writeCodeInfoOffsets(UnsafeArrayTypeWriter buf) {
        buf.putS4(CodeInfoOffsets.objectFields());
        buf.putS4(CodeInfoOffsets.state());
        buf.putS4(CodeInfoOffsets.gcData());
        buf.putS4(CodeInfoOffsets.frameInfoObjectConstants());
        buf.putS4(CodeInfoOffsets.frameInfoSourceClasses());
        buf.putS4(CodeInfoOffsets.frameInfoSourceMethodNames());
        buf.putS4(CodeInfoOffsets.deoptimizationObjectConstants());
        buf.putS4(CodeInfoOffsets.stackReferenceMapEncoding());
        buf.putS4(CodeInfoOffsets.codeStart());
        buf.putS4(CodeInfoOffsets.codeConstantsReferenceMapEncoding());
        buf.putS4(CodeInfoOffsets.codeConstantsReferenceMapIndex());
        buf.putS4(CodeInfoOffsets.areAllObjectsInImageHeap());
    }

    /**
     * Emits one int for every spec, enabled or not, so the table holds exactly as many field
     * entries as there are specs in the array.
     */
    private static void writeFieldOffsets(Feature.BeforeCompilationAccess access, UnsafeArrayTypeWriter buf, Class<?> clazz, FieldSpec[] fieldSpecs) {
        Field[] fields = clazz.getDeclaredFields();

        for (FieldSpec spec : fieldSpecs) {
            // Re-checks the supplier rather than reusing the analysis result.
            if (spec.isEnabled()) {
                boolean found = false;
                for (Field field : fields) {
                    if (spec.matchesField(field)) {
                        // The same objectFieldOffset call serves both instance and static specs.
                        buf.putS4(access.objectFieldOffset(field));
                        found = true;
                        break;
                    }
                }
                // Same failure as in registerFieldsOf; a missing field stops the build here too,
                // rather than leaving a gap in the table.
                if (!found) {
                    VMError.shouldNotReachHere("Could not find field " + ClassUtil.getUnqualifiedName(clazz) + "." + spec.name);
                }
            } else {
                // disabled fields are written as offset -1
                buf.putS4(-1);
            }
        }
    }

    /**
     * Default condition for specs built with the two-argument constructors.
     */
    private static class AlwaysEnabled implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            return true;
        }
    }

    /**
     * Enables String.value only when HybridState reports that string inlining is off; with
     * inlining on, the field is not registered and its slot holds -1.
     */
    private static class StringInliningDisabled implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            return !HybridState.useStringInlining();
        }
    }

    /**
     * True only when a PerfManager singleton is registered; otherwise every perf-data spec is
     * skipped in analysis and written as -1.
     */
    private static class PerfDataAvailable implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            return ImageSingletons.contains(PerfManager.class);
        }
    }
}
