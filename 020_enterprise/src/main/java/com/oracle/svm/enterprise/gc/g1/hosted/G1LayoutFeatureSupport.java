/*
 * Prepares, at image-build time, what a G1 garbage collector needs to find objects and fields at
 * run time. It first marks the fields the collector reads or writes as used with the static
 * analysis. Later it encodes a byte array of signed 4-byte values: object layout, then
 * thread-local offsets, then code-info offsets, then one entry for each field spec in the shared
 * registrations table. Both phases walk that table in the same order and use the same lookup rule.
 * The encoded order is the format, so a reader must consume the values in exactly this sequence.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.code.CodeInfoOffsets;
import com.oracle.svm.core.code.RuntimeCodeInfoMemory;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.heap.StoredContinuation;
import com.oracle.svm.core.heap.Target_java_lang_ref_Reference;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.jvmstat.PerfLong;
import com.oracle.svm.core.jvmstat.PerfManager;
import com.oracle.svm.core.jvmstat.PerfStringVariable;
import com.oracle.svm.core.thread.ContinuationSupport;
import com.oracle.svm.core.thread.PlatformThreads;
import com.oracle.svm.core.thread.Safepoint;
import com.oracle.svm.core.thread.VMOperationControl;
import com.oracle.svm.core.thread.VMThreads;
import com.oracle.svm.core.util.ByteArrayReader;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.hybrid.HybridSingleton;
import com.oracle.svm.enterprise.gc.g1.G1PerfData;
import com.oracle.svm.enterprise.gc.g1.GcRuntime;
import com.oracle.svm.enterprise.gc.g1.graal.G1GraalThreadFields;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.config.DynamicHubLayout;
import com.oracle.svm.hosted.thread.VMThreadFeature;
import com.oracle.svm.util.ClassUtil;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import jdk.graal.compiler.core.common.util.UnsafeArrayTypeWriter;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

/** Collects layout information needed at runtime by the G1 GC. */
public class G1LayoutFeatureSupport {

    /**
     * Registers the fields that are accessed by the G1 GC with the analysis, so that they are
     * preserved by the native image builder.
     */
    public static void registerFields(FeatureImpl.BeforeAnalysisAccessImpl access) {
        // Every listed class is registered as used, even one whose specs are all disabled, because
        // registerFieldAccess registers the class before it checks any condition.
        for (ClassFieldSpec fields : registrations) {
            registerFieldAccess(access, fields.type, fields.fields);
        }
    }

    /**
     * Encodes the object layout, thread-local offsets, code info offsets and the offsets of all
     * registered fields.
     */
    public static byte[] encodeLayoutData(Feature.BeforeCompilationAccess access) {
        // The writer is told whether ByteArrayReader supports unaligned memory access, so the
        // bytes follow the layout that reader can handle.
        UnsafeArrayTypeWriter writer = UnsafeArrayTypeWriter.create(ByteArrayReader.supportsUnalignedMemoryAccess());
        // Sections are written in a fixed order: 5 object-layout values, 5 thread-local offsets,
        // 10 code-info offsets, then one value per field spec. With the present table that is 20
        // header values plus 73 field entries, 93 four-byte values in all.
        G1LayoutFeatureSupport.writeObjectLayout(writer);
        G1LayoutFeatureSupport.writeThreadOffsets(writer);
        G1LayoutFeatureSupport.writeCodeInfoOffsets(writer);
        for (ClassFieldSpec cl : registrations) {
            // Each spec yields exactly one value, either an offset or -1 when disabled. So every
            // entry keeps its position whatever the build configuration.
            G1LayoutFeatureSupport.writeFieldOffsets(access, writer, cl.type, cl.fields);
        }
        return writer.toArray();
    }

    /**
     * Only fields declared directly on the class are searched. A spec that names an inherited
     * field is never found and aborts the build. The scan stops at the first field whose name and
     * static-ness match the spec. Disabled specs are skipped and register nothing.
     */
    private static void registerFieldAccess(FeatureImpl.BeforeAnalysisAccessImpl access, Class<?> clazz, FieldSpec[] fieldSpecs) {
        access.registerAsUsed(clazz);
        Field[] fields = clazz.getDeclaredFields();
        for (FieldSpec spec : fieldSpecs) {
            if (spec.isEnabled()) {
                boolean found = false;
                for (Field field : fields) {
                    if (spec.matches(field)) {
                        // The reflective Field is turned into its analysis counterpart before it
                        // is registered as read or accessed.
                        spec.registerAccess(access, access.getMetaAccess().lookupJavaField(field));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // A missing enabled field is a build error, not a silent skip, so a renamed
                    // JDK or VM field is caught at build time.
                    VMError.shouldNotReachHere("Could not find field " + ClassUtil.getUnqualifiedName(clazz) + "." + spec.name);
                }
            }
        }
    }

    private static void writeObjectLayout(UnsafeArrayTypeWriter writer) {
        ObjectLayout objectLayout = ImageSingletons.lookup(ObjectLayout.class);
        writer.putS4(objectLayout.getHubOffset());
        writer.putS4(objectLayout.getAlignment());
        writer.putS4(objectLayout.getFirstFieldOffset());
        writer.putS4(objectLayout.getArrayLengthOffset());
        // Stays -1 unless the closed-type-world hub layout is in use, so a reader can tell the
        // type-check slots offset is absent.
        long offsetOfClosedTypeWorldTypeCheckSlots = -1;
        if (SubstrateOptions.useClosedTypeWorldHubLayout()) {
            offsetOfClosedTypeWorldTypeCheckSlots = DynamicHubLayout.singleton().getClosedTypeWorldTypeCheckSlotsOffset();
        }
        writer.putS4(offsetOfClosedTypeWorldTypeCheckSlots);
    }

    /**
     * Writes five thread-local offsets in the order the line comments below give. The runtime
     * reads them by position, so the sequence must not change.
     */
    private static void writeThreadOffsets(UnsafeArrayTypeWriter writer) {
        VMThreadFeature threadFeature = ImageSingletons.lookup(VMThreadFeature.class);
        // nextTL
        writer.putS4(threadFeature.offsetOf(VMThreads.nextTL));
        // GC runtime thread local
        writer.putS4(threadFeature.offsetOf(GcRuntime.gcThreadLocal));
        // status thread local
        writer.putS4(threadFeature.offsetOf(VMThreads.StatusSupport.statusTL));
        // first G1 graal thread local
        writer.putS4(threadFeature.offsetOf(G1GraalThreadFields.firstThreadLocal));
        // second G1 graal thread local
        writer.putS4(threadFeature.offsetOf(G1GraalThreadFields.secondThreadLocal));
    }

    /**
     * Writes ten CodeInfo offsets. The runtime reads them positionally in this exact order.
     */
    private static void writeCodeInfoOffsets(UnsafeArrayTypeWriter writer) {
        writer.putS4(CodeInfoOffsets.objectFields());
        writer.putS4(CodeInfoOffsets.state());
        writer.putS4(CodeInfoOffsets.gcData());
        writer.putS4(CodeInfoOffsets.objectConstants());
        writer.putS4(CodeInfoOffsets.deoptimizationObjectConstants());
        writer.putS4(CodeInfoOffsets.stackReferenceMapEncoding());
        writer.putS4(CodeInfoOffsets.codeStart());
        writer.putS4(CodeInfoOffsets.codeConstantsReferenceMapEncoding());
        writer.putS4(CodeInfoOffsets.codeConstantsReferenceMapIndex());
        writer.putS4(CodeInfoOffsets.areAllObjectsInImageHeap());
    }

    /**
     * Mirrors registerFieldAccess with the same lookup rule, so the offset written belongs to the
     * field that was registered earlier. For example, in a closed type world the typeCheckStart
     * entry gets its real offset and the typeID entry gets -1.
     */
    private static void writeFieldOffsets(Feature.BeforeCompilationAccess access, UnsafeArrayTypeWriter writer, Class<?> clazz, FieldSpec[] fieldSpecs) {
        Field[] fields = clazz.getDeclaredFields();
        for (FieldSpec spec : fieldSpecs) {
            // The condition is evaluated again here rather than remembered from the analysis
            // phase. It must give the same answer in both phases.
            if (spec.isEnabled()) {
                boolean found = false;
                for (Field field : fields) {
                    if (spec.matches(field)) {
                        // The offset comes from the compilation-phase access for the field as laid
                        // out in the image.
                        writer.putS4(access.objectFieldOffset(field));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    VMError.shouldNotReachHere("Could not find field " + ClassUtil.getUnqualifiedName(clazz) + "." + spec.name);
                }
            } else {
                // A -1 placeholder keeps later entries at fixed positions when a spec is disabled
                // by its condition.
                writer.putS4(-1);
            }
        }
    }

    /**
     * Selects how an instance field is registered: READ registers it as read, READ_WRITE as
     * accessed. Static specs ignore this and always register as accessed.
     */
    private enum AccessMode {
        READ,
        READ_WRITE;

        /**
         * Enum.valueOf throws IllegalArgumentException for a name that matches no constant.
         */
        public static AccessMode fromName(String str) {
            return Enum.valueOf(AccessMode.class, str);
        }
    }

    /**
     * Pairs a class with its field specs. The array order of the specs fixes the order of their
     * encoded offsets.
     */
    private static class ClassFieldSpec {
        Class<?> type;
        FieldSpec[] fields;

        ClassFieldSpec(Class<?> type, FieldSpec... fields) {
            this.type = type;
            this.fields = fields;
        }
    }

    /**
     * Describes one field by name, the access it needs, and a condition that decides whether the
     * field is expected in this build.
     */
    private abstract static class FieldSpec {
        final String name;
        final AccessMode access;
        final BooleanSupplier condition;

        FieldSpec(String name, AccessMode access, BooleanSupplier condition) {
            this.name = name;
            this.access = access;
            this.condition = condition;
        }

        /**
         * Subclasses match on both name and static-ness, so an instance spec never picks a static
         * field of the same name.
         */
        public abstract boolean matches(Field f);

        /**
         * Not cached: each call asks the supplier, so the result follows the current
         * configuration.
         */
        public boolean isEnabled() {
            return this.condition.getAsBoolean();
        }

        /**
         * An instance field marked READ is only registered as read. Anything else must be
         * READ_WRITE and is registered as accessed.
         */
        public void registerAccess(FeatureImpl.BeforeAnalysisAccessImpl access, AnalysisField field) {
            if (this.access == AccessMode.READ) {
                access.registerAsRead(field, "it is read by the G1 GC");
            } else {
                // Only two modes exist, so reaching here with anything other than READ_WRITE means
                // a new mode was added without handling it.
                assert this.access == AccessMode.READ_WRITE;
                access.registerAsAccessed(field, "it is accessed by the G1 GC");
            }
        }
    }

    private static class InstanceFieldSpec extends FieldSpec {

        /**
         * Defaults to an always-true condition, so the field is required in every build.
         */
        InstanceFieldSpec(String name, AccessMode access) {
            this(name, access, new AlwaysTrue());
        }

        InstanceFieldSpec(String name, AccessMode access, BooleanSupplier condition) {
            super(name, access, condition);
        }

        @Override
        public boolean matches(Field f) {
            // Accepts only non-static fields whose name equals the spec name exactly.
            return !Modifier.isStatic(f.getModifiers()) && name.equals(f.getName());
        }
    }

    private static class StaticFieldSpec extends FieldSpec {

        /**
         * Also defaults to an always-true condition.
         */
        StaticFieldSpec(String name, AccessMode access) {
            this(name, access, new AlwaysTrue());
        }

        StaticFieldSpec(String name, AccessMode access, BooleanSupplier condition) {
            super(name, access, condition);
        }

        @Override
        public boolean matches(Field f) {
            // Accepts only static fields with the exact spec name.
            return Modifier.isStatic(f.getModifiers()) && name.equals(f.getName());
        }

        @Override
        public void registerAccess(FeatureImpl.BeforeAnalysisAccessImpl access, AnalysisField field) {
            // Static fields are always registered as accessed, whatever mode the spec names. For
            // example, VMThreads.head is declared READ but is still registered as accessed.
            access.registerAsAccessed(field, "it is accessed by the G1 GC");
        }
    }

    /**
     * Default condition for specs that must always be present.
     */
    private static class AlwaysTrue implements BooleanSupplier {

        @Override
        public boolean getAsBoolean() {
            return true;
        }
    }

    /**
     * String.value is expected only when string inlining is off. Otherwise its entry is written as
     * -1, while String.coder stays required.
     */
    private static class StringInliningDisabled implements BooleanSupplier {

        @Override
        public boolean getAsBoolean() {
            return !HybridSingleton.useStringInlining();
        }
    }

    /**
     * True when a PerfManager singleton is registered for the image. All G1PerfData, PerfLong and
     * PerfStringVariable specs depend on it.
     */
    private static class PerfManagerPresent implements BooleanSupplier {

        @Override
        public boolean getAsBoolean() {
            return ImageSingletons.contains(PerfManager.class);
        }
    }

    /**
     * Gates StoredContinuation.ip, so images without continuation support neither register nor
     * encode that field.
     */
    private static class ContinuationSupported implements BooleanSupplier {

        @Override
        public boolean getAsBoolean() {
            return ContinuationSupport.isSupported();
        }
    }

    /**
     * Complement of closedTypeWorld below. Exactly one of the two DynamicHub type-check groups is
     * enabled in any build.
     */
    private static class OpenTypeWorld implements BooleanSupplier {

        @Override
        public boolean getAsBoolean() {
            return !SubstrateOptions.useClosedTypeWorldHubLayout();
        }
    }

    /**
     * One shared instance serves every perf-data spec, since the supplier holds no state.
     */
    private static final PerfManagerPresent perfManagerPresent = new PerfManagerPresent();
    /**
     * Enables the typeCheckStart, typeCheckRange and typeCheckSlot specs of DynamicHub only under
     * the closed-type-world hub layout.
     */
    private static final BooleanSupplier closedTypeWorld = () -> SubstrateOptions.useClosedTypeWorldHubLayout();
    private static final OpenTypeWorld openTypeWorld = new OpenTypeWorld();
    /**
     * Shared by both phases. The array order, and the spec order inside each entry, is the order
     * in which field offsets appear after the header values. Inserting, removing or reordering an
     * entry shifts every later position the runtime reads. Same-named fields such as String.value
     * and AtomicInteger.value are kept apart because each spec is looked up only in its own class.
     */
    private static final ClassFieldSpec[] registrations = {
                    // @formatter:off
                new ClassFieldSpec(VMThreads.class,
                        new StaticFieldSpec("head",AccessMode.READ),
                        new StaticFieldSpec("numAttachedThreads",AccessMode.READ)),
                new ClassFieldSpec(PlatformThreads.class,
                        new StaticFieldSpec("nonDaemonThreads",AccessMode.READ)),
                new ClassFieldSpec(VMOperationControl.VMOperationThread.class,
                        new InstanceFieldSpec("isolateThread",AccessMode.READ)),
                new ClassFieldSpec(Safepoint.Master.class,
                        new InstanceFieldSpec("safepointState",AccessMode.READ),
                        new InstanceFieldSpec("safepointId",AccessMode.READ)),
                new ClassFieldSpec(DynamicHub.class,
                        new InstanceFieldSpec("name",AccessMode.READ),
                        new InstanceFieldSpec("hubType",AccessMode.READ),
                        new InstanceFieldSpec("referenceType",AccessMode.READ),
                        new InstanceFieldSpec("layoutEncoding",AccessMode.READ),
                        new InstanceFieldSpec("componentType",AccessMode.READ),
                        new InstanceFieldSpec("referenceMapIndex",AccessMode.READ),
                        new InstanceFieldSpec("typeCheckStart",AccessMode.READ,closedTypeWorld),
                        new InstanceFieldSpec("typeCheckRange",AccessMode.READ,closedTypeWorld),
                        new InstanceFieldSpec("typeCheckSlot",AccessMode.READ,closedTypeWorld),
                        new InstanceFieldSpec("typeID",AccessMode.READ,openTypeWorld),
                        new InstanceFieldSpec("typeIDDepth",AccessMode.READ,openTypeWorld),
                        new InstanceFieldSpec("numClassTypes",AccessMode.READ,openTypeWorld),
                        new InstanceFieldSpec("numInterfaceTypes",AccessMode.READ,openTypeWorld),
                        new InstanceFieldSpec("openTypeWorldTypeCheckSlots",AccessMode.READ,openTypeWorld)),
                new ClassFieldSpec(String.class,
                        new InstanceFieldSpec("value",AccessMode.READ, new StringInliningDisabled()),
                        new InstanceFieldSpec("coder",AccessMode.READ)),
                new ClassFieldSpec(AtomicInteger.class,
                        new InstanceFieldSpec("value",AccessMode.READ)),
                new ClassFieldSpec(Target_java_lang_ref_Reference.class,
                        new InstanceFieldSpec("referent",AccessMode.READ_WRITE),
                        new InstanceFieldSpec("next",AccessMode.READ_WRITE),
                        new InstanceFieldSpec("discovered",AccessMode.READ_WRITE)),
                new ClassFieldSpec(SoftReference.class,
                        new InstanceFieldSpec("timestamp",AccessMode.READ),
                        new StaticFieldSpec("clock",AccessMode.READ_WRITE)),
                new ClassFieldSpec(StoredContinuation.class,
                        new InstanceFieldSpec("ip",AccessMode.READ_WRITE,new ContinuationSupported())),
                new ClassFieldSpec(RuntimeCodeInfoMemory.class,
                        new InstanceFieldSpec("table",AccessMode.READ)),
                new ClassFieldSpec(G1PerfData.G1TLABPerfData.class,
                        new InstanceFieldSpec("allocThreads",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("fills",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("maxFills",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("alloc",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("gcWaste",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("maxGcWaste",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("refillWaste",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("maxRefillWaste",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("slowAlloc",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("maxSlowAlloc",AccessMode.READ,perfManagerPresent)),
                new ClassFieldSpec(G1PerfData.G1GCPolicyPerfData.class,
                        new InstanceFieldSpec("desiredSurvivorSize",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("gcTimeLimitExceeded",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("maxTenuringThreshold",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("tenuringThreshold",AccessMode.READ,perfManagerPresent)),
                new ClassFieldSpec(G1PerfData.G1GCCausesPerfData.class,
                        new InstanceFieldSpec("cause",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("lastCause",AccessMode.READ,perfManagerPresent)),
                new ClassFieldSpec(G1PerfData.G1CollectorPerfData.class,
                        new InstanceFieldSpec("invocations",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("lastEntryTime",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("lastExitTime",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("time",AccessMode.READ,perfManagerPresent)),
                new ClassFieldSpec(G1PerfData.G1SpacePerfData.class,
                        new InstanceFieldSpec("capacity",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("initCapacity",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("maxCapacity",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("used",AccessMode.READ,perfManagerPresent)),
                new ClassFieldSpec(G1PerfData.G1GenerationPerfData.class,
                        new InstanceFieldSpec("capacity",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("maxCapacity",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("minCapacity",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("spaces",AccessMode.READ,perfManagerPresent)),
                new ClassFieldSpec(G1PerfData.G1AgeTablePerfData.class,
                        new InstanceFieldSpec("table",AccessMode.READ,perfManagerPresent)),
                new ClassFieldSpec(G1PerfData.G1CpuTimePerfData.class,
                        new InstanceFieldSpec("gcTotal",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("gcParallelWorkers",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("gcConcMark",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("gcConcRefine",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("gcService",AccessMode.READ,perfManagerPresent)),
                new ClassFieldSpec(G1PerfData.class,
                        new InstanceFieldSpec("tlab",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("gcPolicy",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("gcCauses",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("collectors",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("generations",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("ageTable",AccessMode.READ,perfManagerPresent),
                        new InstanceFieldSpec("cpuTime",AccessMode.READ,perfManagerPresent)),
                new ClassFieldSpec(PerfLong.class,
                        new InstanceFieldSpec("value",AccessMode.READ_WRITE,perfManagerPresent)),
                new ClassFieldSpec(PerfStringVariable.class,
                        new InstanceFieldSpec("nullTerminatedValue",AccessMode.READ,perfManagerPresent))
                    // @formatter:on
            };
}
