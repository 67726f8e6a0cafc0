package com.oracle.svm.enterprise.hosted.image;

import com.oracle.graal.pointsto.reports.ReportUtils;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.hub.DynamicHubCompanion;
import com.oracle.svm.core.image.ImageHeapLayoutInfo;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.enterprise.hosted.image.reasons.ArrayAccessReason;
import com.oracle.svm.enterprise.hosted.image.reasons.BytecodePositionReason;
import com.oracle.svm.enterprise.hosted.image.reasons.CompilationReason;
import com.oracle.svm.enterprise.hosted.image.reasons.DescriptionReason;
import com.oracle.svm.enterprise.hosted.image.reasons.FieldAccessReason;
import com.oracle.svm.enterprise.hosted.image.reasons.IdGenerator;
import com.oracle.svm.enterprise.hosted.image.reasons.KnownHeapInclusionReason;
import com.oracle.svm.enterprise.hosted.image.reasons.ObjectReason;
import com.oracle.svm.enterprise.hosted.image.reasons.ObjectValueReason;
import com.oracle.svm.enterprise.hosted.image.reasons.Reason;
import com.oracle.svm.enterprise.hosted.image.reasons.ReasonWithObjectInfos;
import com.oracle.svm.enterprise.hosted.image.reasons.RootReason;
import com.oracle.svm.enterprise.hosted.image.reasons.StaticFieldReason;
import com.oracle.svm.enterprise.hosted.image.reasons.UniverseReason;
import com.oracle.svm.enterprise.hosted.image.reasons.serialization.Merger;
import com.oracle.svm.enterprise.hosted.image.reasons.serialization.Serializer;
import com.oracle.svm.enterprise.hosted.heap.layout.EnterpriseImageHeapObjectSortFeature;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.hosted.image.ImageHeapConnectedComponentsFeature;
import com.oracle.svm.hosted.image.ImageHeapReasonSupport;
import com.oracle.svm.hosted.image.NativeImageHeap;
import com.oracle.svm.hosted.meta.HostedConstantReflectionProvider;
import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedMetaAccess;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.ClassUtil;
import com.oracle.svm.shared.util.VMError;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.runtime.SwitchBootstraps;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReferenceArray;

import jdk.graal.compiler.code.CompilationResult;
import jdk.vm.ci.code.BytecodePosition;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Enterprise implementation of {@link ImageHeapReasonSupport}, installed via
 * {@link #ensureInstalled()}.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
public final class EnterpriseImageHeapReasonSupport extends ImageHeapReasonSupport {

    /**
     * The cast fails with ClassCastException if a different ImageHeapReasonSupport was registered,
     * so ensureInstalled must have run before this is called.
     */
    public static EnterpriseImageHeapReasonSupport singleton() {
        return (EnterpriseImageHeapReasonSupport) ImageSingletons.lookup(ImageHeapReasonSupport.class);
    }

    /**
     * Installs the enterprise implementation if it is not present. If a singleton is already
     * installed, it must be the enterprise implementation, so calling this method is idempotent.
     */
    public static void ensureInstalled() {
        // A foreign implementation already in the singleton registry is reported as a user error
        // rather than being silently replaced.
        if (ImageSingletons.contains(ImageHeapReasonSupport.class)) {
            ImageHeapReasonSupport existing = ImageSingletons.lookup(ImageHeapReasonSupport.class);
            UserError.guarantee(existing instanceof EnterpriseImageHeapReasonSupport,
                            "Expected %s singleton to be %s, found %s", ClassUtil.getUnqualifiedName(ImageHeapReasonSupport.class),
                            ClassUtil.getUnqualifiedName(EnterpriseImageHeapReasonSupport.class), ClassUtil.getUnqualifiedName(existing.getClass()));
        } else {
            ImageSingletons.add(ImageHeapReasonSupport.class, new EnterpriseImageHeapReasonSupport());
        }
    }

    /**
     * Each call makes a fresh DescriptionReason directly below the universe root, even for equal
     * strings, so two identical descriptions are still distinct nodes with distinct ids.
     */
    @Override
    public Object description(String reason) {
        return DescriptionReason.create(reasonIdGenerator, universeReason, reason);
    }

    public static class Options {
        /**
         * The validator rejects the option staying false when context-augmented heap paths are in
         * use (PGO enabled with PGO sorting, object-access profiling, or pagefault visualization)
         * and connected components are being printed at the same time; in every other combination
         * the option may be left off.
         */
        public static final HostedOptionKey<Boolean> UseArrayIndexesInCAHPs = new HostedOptionKey<>(false, (optionKey) -> {
            boolean cahpUsageDetected = PGOFeature.isPGOEnabled() && EnterpriseImageHeapObjectSortFeature.isPGOSorting() ||
                            ProfilingOptions.isObjectAccessProfilingEnabled() ||
                            SubstrateEnterpriseOptions.PagefaultVisualization.getValue();
            if (!optionKey.getValue() && cahpUsageDetected && ImageHeapConnectedComponentsFeature.Options.PrintImageHeapConnectedComponents.getValue()) {
                throw UserError.invalidOptionValue(Options.UseArrayIndexesInCAHPs, Options.UseArrayIndexesInCAHPs.getValue(),
                                "Needs to be set when printing image heap connected components using Context-Augmented Heap Paths (CAHPs)");
            }
        });

        public static final HostedOptionKey<Boolean> DetailedCAHPReasons = new HostedOptionKey<>(false);
    }

    /**
     * Shared by every reason factory call below, so ids are unique across the whole tree; see
     * ReasonIdGenerator for the numbering.
     */
    private final ReasonIdGenerator reasonIdGenerator = new ReasonIdGenerator();
    /**
     * Root of the reason tree; every reason created without an explicit parent hangs below it, and
     * dumpContextAugmentedHeapPaths serializes from it.
     */
    private final UniverseReason universeReason = UniverseReason.create();

    // Known object kinds
    private final KnownHeapInclusionReason internedStringsTableReason = KnownHeapInclusionReason.create(reasonIdGenerator, universeReason, ImageHeapReasonSupport.HeapInclusionReason.InternedStringsTable.toString());
    /**
     * These known reasons are created once per instance, so each returned object is the same one
     * on every call; isFillerObject and isInternedStringsTable rely on comparing parents against
     * them.
     */
    private final KnownHeapInclusionReason fillerObjectReason = KnownHeapInclusionReason.create(reasonIdGenerator, universeReason, ImageHeapReasonSupport.HeapInclusionReason.FillerObject.toString());
    private final KnownHeapInclusionReason staticObjectFieldsReason = KnownHeapInclusionReason.create(reasonIdGenerator, universeReason, ImageHeapReasonSupport.HeapInclusionReason.StaticObjectFields.toString());
    private final KnownHeapInclusionReason dataSectionReason = KnownHeapInclusionReason.create(reasonIdGenerator, universeReason, ImageHeapReasonSupport.HeapInclusionReason.DataSection.toString());
    private final KnownHeapInclusionReason staticPrimitiveFieldsReason = KnownHeapInclusionReason.create(reasonIdGenerator, universeReason, ImageHeapReasonSupport.HeapInclusionReason.StaticPrimitiveFields.toString());
    private final KnownHeapInclusionReason resourceReason = KnownHeapInclusionReason.create(reasonIdGenerator, universeReason, ImageHeapReasonSupport.HeapInclusionReason.Resource.toString());

    /**
     * Parent used by parentForObject for Class and DynamicHubCompanion objects, so hubs are
     * grouped under one node instead of under whatever first reached them.
     */
    private final KnownHeapInclusionReason hubReason = KnownHeapInclusionReason.create(reasonIdGenerator, universeReason, "Hub");

    /**
     * Package-private so that instances come through ensureInstalled, which keeps a single
     * registered singleton.
     */
    EnterpriseImageHeapReasonSupport() {
    }

    public Reason universe() {
        return universeReason;
    }

    /**
     * Folds a reason tree (for example one loaded from PGO data) into the universe tree, so it
     * becomes part of what dumpContextAugmentedHeapPaths writes.
     */
    public void mergePGOMetadata(Reason root) {
        Merger.mergeWithDeepCopy(universeReason, root);
    }

    @Override
    public Object internedStringsTable() {
        return internedStringsTableReason;
    }

    @Override
    public Object fillerObject() {
        return fillerObjectReason;
    }

    @Override
    public Object staticObjectFields() {
        return staticObjectFieldsReason;
    }

    @Override
    public Object dataSection() {
        return dataSectionReason;
    }

    @Override
    public Object staticPrimitiveFields() {
        return staticPrimitiveFieldsReason;
    }

    @Override
    public Object resource() {
        return resourceReason;
    }

    /**
     * With UseArrayIndexesInCAHPs off, the array's own reason is returned unchanged, so all
     * elements of one array share a path and no per-index nodes are made; with it on, a non-Reason
     * argument is an error.
     */
    @Override
    public Object arrayAccess(Object arrayReason, int index) {
        if (Options.UseArrayIndexesInCAHPs.getValue()) {
            if (arrayReason instanceof Reason reason) {
                return ArrayAccessReason.create(reasonIdGenerator, reason, index);
            } else {
                throw unexpectedReason(arrayReason, Reason.class);
            }
        } else {
            return arrayReason;
        }
    }

    /**
     * Unlike arrayAccess there is no option here: every field access always produces a new child
     * node of the given reason.
     */
    @Override
    public Object fieldAccess(Object reason, HostedField field) {
        if (reason instanceof Reason) {
            return FieldAccessReason.create(reasonIdGenerator, (Reason) reason, field);
        } else {
            throw unexpectedReason(reason, Reason.class);
        }
    }

    @Override
    public Object compilation(CompilationResult compilation) {
        return CompilationReason.create(reasonIdGenerator, universeReason, compilation);
    }

    /**
     * Only static fields are accepted (checked by assertion only); instance fields are reached
     * through fieldAccess on an object reason instead.
     */
    @Override
    public Object staticField(HostedField field) {
        assert field.isStatic();
        return StaticFieldReason.create(reasonIdGenerator, universeReason, field);
    }

    @Override
    public Object bytecodePosition(BytecodePosition bytecodePosition) {
        return BytecodePositionReason.create(reasonIdGenerator, universeReason, bytecodePosition);
    }

    /**
     * ObjectValueReason.create may return null; in that case the plain ObjectReason is the one
     * returned and the one that records the info. When a value node exists it sits below the
     * object node, so the returned reason is the deeper of the two.
     */
    @Override
    public Object objectInclusionReason(NativeImageHeap.ObjectInfo info, Object parentReason, HostedMetaAccess hMetaAccess, HostedConstantReflectionProvider hConstantReflection) {
        Reason parent = parentForObject(info, parentReason);
        ObjectReason objectReason = ObjectReason.create(reasonIdGenerator, parent, info);
        ObjectValueReason objectValueReason = ObjectValueReason.create(reasonIdGenerator, objectReason, info, hMetaAccess, hConstantReflection);
        ReasonWithObjectInfos reason = objectValueReason != null ? objectValueReason : objectReason;
        reason.addInfo(info);
        return reason;
    }

    /**
     * Attributes {@link Class} and {@link DynamicHubCompanion} objects to the hub reason instead of
     * the given parent reason.
     */
    private Reason parentForObject(NativeImageHeap.ObjectInfo info, Object parentReason) {
        Class<?> clazz = info.getObjectClass();
        if (clazz == Class.class || clazz == DynamicHubCompanion.class) {
            return hubReason;
        } else {
            return (Reason) parentReason;
        }
    }

    /**
     * The main reason is whatever the heap builder stored on the info, typically the value
     * returned by objectInclusionReason.
     */
    @Override
    public Object reasonForInfo(NativeImageHeap.ObjectInfo info) {
        return info.getMainReason();
    }

    @Override
    public boolean isMethod(Object reason) {
        return reason instanceof BytecodePositionReason;
    }

    @Override
    public boolean isDescription(Object reason) {
        return reason instanceof DescriptionReason;
    }

    @Override
    public boolean isStaticField(Object reason) {
        return reason instanceof StaticFieldReason;
    }

    @Override
    public boolean isObject(Object reason) {
        // Both object node kinds count, which matches what objectInclusionReason can return.
        return reason instanceof ObjectReason || reason instanceof ObjectValueReason;
    }

    @Override
    public boolean isFillerObject(NativeImageHeap.ObjectInfo info) {
        // True only when the object's main reason is a plain ObjectReason whose parent is the
        // single fillerObjectReason; an ObjectValueReason on top would make this false.
        return info.getMainReason() instanceof ObjectReason objectReason && objectReason.parent().equals(fillerObject());
    }

    @Override
    public boolean isInternedStringsTable(NativeImageHeap.ObjectInfo info) {
        return info.getMainReason() instanceof ObjectReason objectReason && objectReason.parent().equals(internedStringsTable());
    }

    /**
     * Objects are unwrapped through ReasonWithObjectInfos, covering both ObjectReason and
     * ObjectValueReason; other kinds raise the unexpected-reason error.
     */
    @Override
    public NativeImageHeap.ObjectInfo getObject(Object reason) {
        if (isObject(reason)) {
            return ((ReasonWithObjectInfos) reason).info();
        } else {
            throw unexpectedReason(reason, ReasonWithObjectInfos.class);
        }
    }

    @Override
    public HostedField getStaticField(Object reason) {
        if (isStaticField(reason)) {
            return ((StaticFieldReason) reason).field();
        } else {
            throw unexpectedReason(reason, StaticFieldReason.class);
        }
    }

    /**
     * The method text is the reason's toString, so its format is whatever BytecodePositionReason
     * renders.
     */
    @Override
    public String getMethod(Object reason) {
        if (isMethod(reason)) {
            return reason.toString();
        } else {
            throw unexpectedReason(reason, BytecodePositionReason.class);
        }
    }

    @Override
    public String getDescription(Object reason) {
        if (isDescription(reason)) {
            return reason.toString();
        } else {
            throw unexpectedReason(reason, DescriptionReason.class);
        }
    }

    /**
     * The pattern switch picks the first matching case, so the more specific kinds are tested
     * before the broad ReasonWithObjectInfos case; any object reason falls to "object". Unknown
     * kinds fail the assertion when assertions are on and otherwise yield a placeholder string.
     */
    @Override
    public String kind(Object reason) {
        return switch (reason) {
            case BytecodePositionReason r -> "method";
            case CompilationReason r -> "compilation";
            case DescriptionReason r -> "description";
            case KnownHeapInclusionReason r -> "svmInternal";
            case StaticFieldReason r -> "staticField";
            case ReasonWithObjectInfos r -> "object";
            default -> {
                assert false : "Unknown reason kind";
                yield "Unknown reason kind";
            }
        };
    }

    /**
     * Static fields render as holder name, '#', field name (for a field count in class a.B that
     * gives "a.B#count"), and object reasons render as the object's identity hash code in decimal.
     */
    @Override
    public String value(Object r) {
        return switch (r) {
            case BytecodePositionReason ignored -> r.toString();
            case CompilationReason ignored -> r.toString();
            case DescriptionReason ignored -> r.toString();
            case KnownHeapInclusionReason ignored -> r.toString();
            case StaticFieldReason reason -> reason.field().format("%H#%n");
            case ReasonWithObjectInfos reason -> String.valueOf(reason.info().getIdentityHashCode());
            default -> {
                assert false : "Unknown reason kind";
                yield "Unknown reason kind";
            }
        };
    }

    /**
     * Accepts either an ObjectInfo, whose main reason is taken, or a Reason node, and appends one
     * indented line per step while walking parent links up to the first RootReason.
     */
    @Override
    public StringBuilder fillReasonStack(StringBuilder msg, Object r) {
        Reason reason = null;
        if (r instanceof NativeImageHeap.ObjectInfo info) {
            reason = (Reason) info.getMainReason();

        } else if (r instanceof Reason reasonNode) {
            reason = reasonNode;
        }

        while (!(reason instanceof RootReason)) {
            String objectValue = null;
            // A value node is folded into the object line below it: its value is remembered and
            // the walk moves to its parent, so for a chain value -> object -> field access -> root
            // the output is one object line with "with value", one field access line, then the
            // root line.
            if (reason instanceof ObjectValueReason operation) {
                objectValue = operation.value();
                reason = reason.parent();
            }
            if (reason instanceof ObjectReason objectReason) {
                NativeImageHeap.ObjectInfo info = objectReason.info();
                msg.append("    object: ").append(info.getObject()).append("  of class: ").append(info.getClazz().toJavaName());

                if (objectValue != null) {
                    msg.append("  with value: ").append(objectValue);
                }
            } else if (reason instanceof FieldAccessReason args) {
                msg.append("    field access: ").append(args.value());
            } else if (reason instanceof ArrayAccessReason args) {
                msg.append("    array access with index: ").append(args.value());
            }
            // Reasons of other kinds still get an empty line, so the number of lines equals the
            // number of steps walked.
            msg.append(System.lineSeparator());
            reason = reason.parent();
        }
        // The loop stops on the root itself, so the root is printed with its own toString rather
        // than as an object or access line.
        return msg.append("    root: ").append(reason).append(System.lineSeparator());
    }

    public void dumpMetadata(ImageHeapLayoutInfo heapLayout, Iterable<NativeImageHeap.ObjectInfo> objects) {
        // Both files are written only when pagefault visualization is enabled; otherwise nothing
        // is dumped.
        if (SubstrateEnterpriseOptions.PagefaultVisualization.getValue()) {
            dumpToFile("image-heap metadata", "heap-metadata", "csv", file -> dumpImageHeapMetadata(heapLayout, objects, file));
            dumpToFile("CAHPs", "cahps", "json", file -> dumpContextAugmentedHeapPaths(heapLayout, file));
        }
    }

    /**
     * An empty or null file name skips the dump. The file goes into the image output directory
     * with a time stamp in its name, that directory must already exist, and any failure in the
     * dumper, checked or not, is rethrown wrapped with the description and file.
     */
    private static void dumpToFile(String description, String fileName, String fileExt, FileDumper dumper) {
        if (fileName == null || fileName.isEmpty()) {
            return;
        }

        String timeStampedFileName = ReportUtils.timeStampedFileName(fileName, fileExt);
        Path filePath = SubstrateOptions.getImagePath(HostedOptionValues.singleton().get()).resolve(timeStampedFileName);
        File file = filePath.toFile();
        String directory = file.getParent();
        if (!new File(directory).exists()) {
            throw VMError.shouldNotReachHere("Directory for " + description + " does not exist: " + directory);
        }
        try {
            dumper.dump(file);
        } catch (Throwable ex) {
            throw new RuntimeException("Failed to dump " + description + " to " + file, ex);
        }
    }

    private static void dumpImageHeapMetadata(ImageHeapLayoutInfo heapLayout, Iterable<NativeImageHeap.ObjectInfo> objects, File file) throws IOException {
        try (FileWriter metadataOut = new FileWriter(file);
                        BufferedWriter metadataBw = new BufferedWriter(metadataOut)) {
            // Offsets are written relative to the heap layout start: an object at offset 4096 in a
            // layout starting at 1024 is written as 3072.
            long heapLayoutStartOffset = heapLayout.getStartOffset();
            // One header row, then one row per object in the iteration order of the given objects,
            // with class name, partition name, relative offset and size.
            metadataBw.write("class-name,partition,offset-in-heap,size" + System.lineSeparator());
            for (NativeImageHeap.ObjectInfo info : objects) {
                String csvLine = info.getClazz().toJavaName(true) + ","
                                + info.getPartition().getName() + ","
                                + (info.getOffset() - heapLayoutStartOffset) + ","
                                + info.getSize() + System.lineSeparator();
                metadataBw.write(csvLine);
            }
        }
    }

    private void dumpContextAugmentedHeapPaths(ImageHeapLayoutInfo heapLayout, File file) throws IOException {
        // The writer uses the platform default encoding, since no charset is passed.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file))) {
            // Compress the reason tree before serializing it.
            universeReason.compress();
            // Compression runs on the shared universe tree immediately before it is serialized
            // together with the heap layout.
            Serializer.toJSON(writer, universeReason, heapLayout);
        }
    }

    @FunctionalInterface
    private interface FileDumper {
        void dump(File file) throws IOException;
    }

    /**
     * Holds the outcome of one lazy link attempt, either a value or the LinkageError it failed
     * with; cell 0 serves kindSite, 1 the bootstrap handle and 2 valueSite.
     */
    private static final class Linkage {
        /** Cached link results, one cell per call site or bootstrap method handle. */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only installs into an empty cell, and the cell is then reread, so if two
         * threads race, both get the same first stored result; a failure is cached just like a
         * success, so later calls rethrow the same error.
         */
        static Linkage keep(int cellNumber, Object value, LinkageError error) {
            cells.compareAndSet(cellNumber, null, new Linkage(value, error));
            return cells.get(cellNumber);
        }

        /** Gets the value of the link, or throws an exception if there is one. */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /** Links a call site via the provided bootstrap method. */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            // The bootstrap must return a CallSite whose target type equals the MethodType passed
            // as the third argument; Errors pass through untouched and any other throwable is
            // wrapped in BootstrapMethodError.
            try {
                Object made = bootstrap.invokeWithArguments(arguments);

                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) made).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /** Provides a constant value via the provided bootstrap method. */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            // The bootstrap needs at least two parameters with a Lookup first; its result is
            // passed through an identity handle of the class given as the third argument, which
            // casts or unboxes it to that type.
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /** Generates a {@link LinkageError} for a bootstrap failure case */
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise the reflective exception is mapped
            // to the matching error (illegal access, missing method or missing field) and
            // IncompatibleClassChangeError for anything else, keeping the original cause where
            // there is one.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(e.getMessage());
            }
            linkage.initCause(e.getCause() == null ? e : e.getCause());
            return linkage;
        }

        /**
         * The unchecked generic cast lets any throwable, checked ones included, be rethrown
         * unchanged from methods that declare none.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }

    /**
     * Signature of SwitchBootstraps.typeSwitch: lookup, name, call-site type and the case labels
     * as trailing arguments.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class });
    }

    /**
     * Looks up SwitchBootstraps.typeSwitch once and caches it in cell 1; a lookup failure is
     * converted to a LinkageError, cached, and thrown on this and every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(SwitchBootstraps.class, "typeSwitch", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The switch target takes the tested value and a start index and returns the position of the
     * first label that matches at or after that index.
     */
    private static MethodType switchType() {
        return MethodType.methodType(int.class, new Class<?>[] { Object.class, int.class });
    }

    /**
     * Links a type switch over the same six labels and order as value, cached in cell 2; with
     * start index 0 a StaticFieldReason yields 4 and an object reason 5, null yields -1 and a
     * value matching no label yields 6.
     */
    private static int valueSite(Object value, int startIndex) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", switchType(), BytecodePositionReason.class, CompilationReason.class,
                                DescriptionReason.class, KnownHeapInclusionReason.class, StaticFieldReason.class, ReasonWithObjectInfos.class), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }

        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(value, startIndex);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Hands out ids counting down from -1, so the first three reasons get -1, -2 and -3; the
     * counter is a plain field with no synchronization.
     */
    private static final class ReasonIdGenerator implements IdGenerator {

        private long currentId = -1;

        @Override
        public long nextId() {
            return currentId--;
        }
    }

    /**
     * Same label set and order as valueSite but cached separately in cell 0, so linking or failing
     * one does not affect the other.
     */
    private static int kindSite(Object value, int startIndex) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", switchType(), BytecodePositionReason.class, CompilationReason.class,
                                DescriptionReason.class, KnownHeapInclusionReason.class, StaticFieldReason.class, ReasonWithObjectInfos.class), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }

        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(value, startIndex);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
}
