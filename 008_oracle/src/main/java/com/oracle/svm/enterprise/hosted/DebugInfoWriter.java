/*
 * Produces the DWARF debug information for a native image built with the hosted universe, by
 * extending the generic debug info builder with image-specific sections, type descriptions and
 * lookup callbacks. The outer writer adds a GDB script section and, on request, string-list
 * sections describing the build; the base builder then asks it for compilations, calling
 * conventions, method offsets and source file names. The inner type builder turns every hosted
 * type into DWARF type entries, caching them in maps that are all emptied into the compile unit at
 * the end of `buildEntries`. The constructor reads the image heap, reference encoding and object
 * header, so it must run after the image heap is laid out.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.infrastructure.OriginalClassProvider;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.objectfile.BuildDependency;
import com.oracle.objectfile.LayoutDecision;
import com.oracle.objectfile.LayoutDecisionMap;
import com.oracle.objectfile.ObjectFile;
import com.oracle.svm.core.StaticFieldsSupport;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.code.SubstrateCallingConvention;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.c.NativeLibraries;
import com.oracle.svm.hosted.c.info.AccessorInfo;
import com.oracle.svm.hosted.c.info.ElementInfo;
import com.oracle.svm.hosted.c.info.InfoTreeVisitor;
import com.oracle.svm.hosted.c.info.PointerToInfo;
import com.oracle.svm.hosted.c.info.StructFieldInfo;
import com.oracle.svm.hosted.config.HybridLayout;
import com.oracle.svm.hosted.image.NativeImageCodeCache;
import com.oracle.svm.hosted.image.NativeImageHeap;
import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedInstanceClass;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.hosted.substitute.SubstitutionMethod;
import com.oracle.svm.hosted.util.DiagnosticUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import jdk.vm.ci.code.CallingConvention;
import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.code.RegisterConfig;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.code.site.Call;
import jdk.vm.ci.common.JVMCIError;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.core.common.CompressEncoding;
import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.debug.DebugContext;
import org.graalvm.nativeimage.AnnotationAccess;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.function.CodePointer;
import org.graalvm.nativeimage.c.struct.CPointerTo;
import org.graalvm.nativeimage.c.struct.CStruct;
import org.graalvm.nativeimage.c.struct.RawPointerTo;
import org.graalvm.nativeimage.c.struct.RawStructure;
import org.graalvm.word.PointerBase;
import org.graalvm.word.SignedWord;
import org.graalvm.word.WordBase;

import com.oracle.dwarf.data.AttributeEncoding;
import com.oracle.dwarf.data.DwarfLanguage;
import com.oracle.dwarf.data.LocationExpression;
import com.oracle.dwarf.entries.AbstractArrayEntry;
import com.oracle.dwarf.entries.BaseTypeEntry;
import com.oracle.dwarf.entries.ConstantValueEntry;
import com.oracle.dwarf.entries.FieldLocationEntry;
import com.oracle.dwarf.entries.MemberEntry;
import com.oracle.dwarf.entries.PointerTypeEntry;
import com.oracle.dwarf.entries.StructureTypeEntry;
import com.oracle.dwarf.entries.SubrangeEntry;
import com.oracle.dwarf.entries.TypeEntry;
import com.oracle.dwarf.entries.TypedefEntry;
import com.oracle.dwarf.graal.CodeMarkSet;
import com.oracle.dwarf.graal.DebugInfoBuilder;
import com.oracle.dwarf.graal.DebugInfoProvider;
import com.oracle.dwarf.sections.DwarfSection;
import com.oracle.dwarf.sections.DwarfSectionName;
import com.oracle.dwarf.sections.GdbScriptsSection;
import com.oracle.dwarf.sections.LineSectionBase;
import com.oracle.dwarf.sections.RelocationSource;
import com.oracle.dwarf.sections.StringListSection;
import com.oracle.svm.enterprise.core.EnterpriseCoreFeatureMarker;

/**
 * Supplies the hosted-world data that the base `DebugInfoBuilder` needs: the base class drives
 * section creation and calls back into the overrides below, while the inner type builder walks the
 * hosted universe.
 */
public final class DebugInfoWriter extends DebugInfoBuilder {
    private final TargetDescription targetDescription;
    private final ObjectLayout objectLayout;
    private final HostedUniverse hostedUniverse;
    private final RuntimeConfiguration runtimeConfiguration;
    private final NativeImageCodeCache codeCache;
    private final NativeImageHeap nativeImageHeap;
    private final NativeLibraries nativeLibraries;
    /**
     * Heap object that holds the values of all static reference fields; static field addresses of
     * object kind are computed from its address plus the field's location.
     */
    private final NativeImageHeap.ObjectInfo staticObjectFieldsInfo;
    /**
     * Heap object that holds the values of all static primitive fields, used the same way for
     * non-object static fields.
     */
    private final NativeImageHeap.ObjectInfo staticPrimitiveFieldsInfo;
    private final ImageClassLoader imageClassLoader;
    private final Path imagePath;
    /**
     * Encoding of compressed references; its shift is written into every decompress step of the
     * location expressions built below.
     */
    private final CompressEncoding compressEncoding;
    /**
     * Mask of the reserved low bits in the object header's hub word; zero means no bits are
     * reserved and no masking step is added.
     */
    private final int reservedBitsMask;
    /**
     * Size of a reference as given by the configured object layout, stored as a byte because DWARF
     * byte sizes are set from it.
     */
    private final byte referenceSize;
    /**
     * Size of the platform kind for `JavaKind.Object`, i.e. the machine pointer width, used for
     * pointer entries that are not sized from the object layout.
     */
    private final byte objectSize;

    /**
     * Map key pairing an element type with a byte size, so that inline C arrays with the same
     * element type and total size share one array type entry.
     */
    public static final class TypeSizeKey {
        public final JavaType type;
        public final int size;

        public TypeSizeKey(JavaType type, int size) {
            this.type = type;
            this.size = size;
        }

        /**
         * Combines size and type the usual 31-based way; for size 8 and a type hash h the result
         * is 31 * (31 * 1 + 8) + h = 1209 + h, and a null type contributes 0.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + size;
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            return result;
        }

        /**
         * Value equality on size and type, with two null types counting as equal, so it agrees
         * with `hashCode` as a `HashMap` key.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            TypeSizeKey other = (TypeSizeKey) obj;
            if (size != other.size) {
                return false;
            }
            if (type == null) {
                if (other.type != null) {
                    return false;
                }
            } else if (!type.equals(other.type)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Fetches the object infos of the two static-field holder objects from the image heap here, so
     * both holders must already be in the heap when the writer is created.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public DebugInfoWriter(DebugContext debugContext, ObjectFile objectFile, RelocationSource relocationSource, Path basePath, ObjectLayout objectLayout, MetaAccessProvider metaAccessProvider,
                    NativeImageCodeCache codeCache, NativeImageHeap nativeImageHeap, HostedUniverse hostedUniverse, RuntimeConfiguration runtimeConfiguration, TargetDescription targetDescription,
                    NativeLibraries nativeLibraries, ImageClassLoader imageClassLoader, List<Path> classPathEntries, Path cachedSourcesPrefix) {
        super(
                        debugContext,
                        objectFile,
                        relocationSource,
                        metaAccessProvider,
                        cachedSourcesPrefix,
                        classPathEntries,
                        DebugInfoProvider.forArchitecture(targetDescription.arch));
        this.objectLayout = objectLayout;
        this.hostedUniverse = hostedUniverse;
        this.runtimeConfiguration = runtimeConfiguration;
        this.codeCache = codeCache;
        this.nativeImageHeap = nativeImageHeap;
        this.staticObjectFieldsInfo = nativeImageHeap.getObjectInfo(StaticFieldsSupport.getStaticObjectFields());
        this.staticPrimitiveFieldsInfo = nativeImageHeap.getObjectInfo(StaticFieldsSupport.getStaticPrimitiveFields());
        this.nativeLibraries = nativeLibraries;
        this.imageClassLoader = imageClassLoader;
        this.imagePath = basePath;
        this.targetDescription = targetDescription;

        this.compressEncoding = ReferenceAccess.singleton().getCompressEncoding();
        // The reference size comes from the global configuration object layout rather than the
        // `objectLayout` parameter.
        this.referenceSize = (byte) ConfigurationValues.getObjectLayout().getReferenceSize();
        this.objectSize = getKindSize(JavaKind.Object);
        // Taken from the runtime heap's object header, so it matches the header layout the image
        // is built with.
        this.reservedBitsMask = Heap.getHeap().getObjectHeader().getReservedBitsMask();
    }

    /**
     * Sizes come from the target architecture's platform kind, so for example `JavaKind.Long` and
     * `JavaKind.Object` both give the machine word size on a 64-bit target.
     */
    private byte getKindSize(JavaKind kind) {
        return (byte) targetDescription.arch.getPlatformKind(kind).getSizeInBytes();
    }

    /**
     * Adds extra sections after the base class's own sections, and only for ELF output; other
     * object file formats get no helper script and no build-info sections.
     */
    @Override
    protected void addSections(List<DwarfSection> dwarfSections) {
        super.addSections(dwarfSections);

        if (objectFile.getFormat() == ObjectFile.Format.ELF) {
            /* Add the GDB helper script section; its content is inlined only if the option is set. */
            String helperName = "svmhelpers.py";
            String helperContent = null;
            // When the option is unset (null) the helper content stays null and the GDB script
            // section is created with only the helper's name.
            String debugOption = DebugOptions.UseInlinedPythonHelper.getValue();
            if (debugOption != null) {
                try {
                    // The helper file is looked up by its fixed name inside the directory given by
                    // the option value.
                    byte[] content = Files.readAllBytes(Paths.get(debugOption, helperName));
                    helperContent = new String(content, StandardCharsets.UTF_8);
                } catch (IOException ex) {
                    // An unreadable helper file aborts the build instead of silently emitting a
                    // section without content.
                    throw VMError.shouldNotReachHere(ex);
                }
            }
            dwarfSections.add(new GdbScriptsSection(objectFile, helperName, helperContent));
            // Each of these sections stores a list of strings describing the builder: Java runtime
            // version, VM version, class path, module path, builder arguments and system
            // properties.
            if (SubstrateOptions.UseImagebuildDebugSections.getValue()) {
                dwarfSections.add(new StringListSection(objectFile, "debug.svm.imagebuild.java.version", Collections.singletonList(System.getProperty("java.version"))));
                dwarfSections.add(new StringListSection(objectFile, "debug.svm.imagebuild.version", Collections.singletonList(System.getProperty("java.vm.version"))));
                dwarfSections.add(new StringListSection(objectFile, "debug.svm.imagebuild.classpath", DiagnosticUtils.getClassPath(imageClassLoader)));
                dwarfSections.add(new StringListSection(objectFile, "debug.svm.imagebuild.modulepath", DiagnosticUtils.getModulePath(imageClassLoader)));
                dwarfSections.add(new StringListSection(objectFile, "debug.svm.imagebuild.arguments", DiagnosticUtils.getBuilderArguments(imageClassLoader)));
                dwarfSections.add(new StringListSection(objectFile, "debug.svm.imagebuild.java.properties", DiagnosticUtils.getBuilderProperties()));
            }
        }
    }

    /**
     * Replaces the base info section with the type builder below, which adds Java type entries on
     * top of the base content.
     */
    @Override
    protected DebugInfoSectionBase createInfoSection(LineSectionBase lineSectionImpl) {
        return new DwarfTypeBuilder(debugContext, objectFile, sections, lineSectionImpl);
    }

    /**
     * The frame section is the stock one, given this writer so it can query calling conventions
     * and compilations.
     */
    @Override
    protected FrameSectionBase createFrameSection() {
        return new FrameSectionBase(debugContext, objectFile, sections, this);
    }

    /**
     * Builds all DWARF type entries for the hosted universe and installs them into the compile
     * unit; entries are created lazily through `typeEntry`, cached per type, and linked to their
     * pointed-to structures through `pointerTargets` so that `buildEntries` can emit each entry
     * together with its targets.
     */
    private final class DwarfTypeBuilder extends DebugInfoSectionBase {
        private final ObjectFile.Element dataElement;
        private final ObjectFile.Element rodataElement;
        /** Type entries by type: a single entry, or a pair of compressed and uncompressed entries. */
        private final Map<ResolvedJavaType, Object> entriesByType;
        /** Array element entries per array or hybrid type, for reuse. */
        private final Map<JavaType, TypeEntry> arrayEntries;
        /** Target entries of pointer and typedef entries. */
        private final Map<TypeEntry, TypeEntry> pointerTargets;
        /** Map from element type and byte size to inline array type entry, for reuse. */
        private final Map<TypeSizeKey, TypeEntry> inlineArrays;
        /** The prefix for compressed type names. */
        private static final String COMPRESSED_PREFIX = "_z_.";

        /**
         * Reachable static fields grouped by declaring class; `addInstanceFields` removes each
         * group when it attaches those fields to a structure, so every group is consumed once and
         * the map must be empty after all types are built.
         */
        private final Map<HostedType, List<HostedField>> staticFieldsByType;

        /**
         * Sets the compile unit attributes and resolves the data and read-only data elements whose
         * addresses the content later depends on.
         */
        DwarfTypeBuilder(DebugContext context, ObjectFile objectFile, RelocationSource relocationSource, LineSectionBase lineSectionImpl) {
            super(context, objectFile, relocationSource, lineSectionImpl, DebugInfoWriter.this);
            this.entriesByType = new HashMap<>();
            this.arrayEntries = new HashMap<>();
            this.pointerTargets = new HashMap<>();
            this.inlineArrays = new HashMap<>();
            // CU's properties
            String producer = System.getProperty("java.vm.version");
            // The producer attribute is built from the `java.vm.version` property, so the build
            // fails here if that property is absent.
            JVMCIError.guarantee(producer != null, "Value used as DW_AT_producer attribute cannot be determined");
            // The producer string combines the VM version with the target architecture name.
            producer = String.format("SVM_AOT Oracle GraalVM %s arch=%s", producer, targetDescription.arch.getName());
            getInfo().getCompileUnit().
                            setCompilationDirectory(System.getProperty("user.dir")).
                            setName(imagePath.toString()).
                            setLanguage(DwarfLanguage.DW_LANG_Java).
                            setProducer(producer);
            // The section names depend on the object file format, so the format-specific name is
            // used to find the element.
            this.dataElement = objectFile.elementForName(DwarfSectionName.DATA.getFormatDependentName(objectFile.getFormat()));
            this.rodataElement = objectFile.elementForName(DwarfSectionName.RODATA.getFormatDependentName(objectFile.getFormat()));

            // Only static, reachable fields of the universe are kept, grouped by declaring class
            // so that one lookup yields all static fields to attach to that class's structure.
            staticFieldsByType = hostedUniverse.getFields().stream().filter(f -> Modifier.isStatic(f.getModifiers()))
                            .filter(HostedField::isReachable).collect(Collectors.groupingBy(HostedField::getDeclaringClass));
        }

        /**
         * Builds entries for every hosted type, checks that all static fields were placed, adds a
         * shared structure when compressed references use a base, and finally installs every
         * cached entry with its pointer-target chain into the compile unit.
         */
        @Override
        protected void buildEntries() {
            super.buildEntries();
            // Requesting the compressed entry also builds the uncompressed one first (see
            // `buildTypeEntry`), so both entries of every object type exist after this loop.
            for (HostedType hostedType : hostedTypes()) {
                typeEntry(hostedType, true);
            }
            // Each static field group is removed when its class's structure is built, so any group
            // left here belongs to a class whose structure was never built.
            VMError.guarantee(staticFieldsByType.isEmpty(), "Incomplete debuginfo generation for static fields");

            if (!entriesByType.isEmpty()) {
                List<TypeEntry> visitedEntries = collectEntries();

                // With a heap base, a pointer to a prefixed structure named for class is added;
                // its location expression decompresses with the encoding's shift and it carries
                // only the hub member.
                if (usesBase()) {
                    // add shared Base representation
                    PointerTypeEntry ptrToBase = new PointerTypeEntry(this);
                    ptrToBase.setByteSize(objectSize);
                    LocationExpression objectLayoutExpr = LocationExpression.create();
                    objectLayoutExpr.addDecompress(false, compressEncoding.getShift());
                    StructureTypeEntry derivedFromBase = new StructureTypeEntry(this, objectLayoutExpr);
                    derivedFromBase.setName(COMPRESSED_PREFIX + "class");
                    addHub(derivedFromBase);
                    // Recorded in `pointerTargets` so the install loop below emits the structure
                    // after its pointer.
                    pointerTargets.put(ptrToBase, derivedFromBase);
                    ptrToBase.setPointedType(derivedFromBase);
                    visitedEntries.add(ptrToBase);
                }

                // Install all collected entries together with the chain of their pointer targets.
                for (final TypeEntry entry : visitedEntries) {
                    // Only cached entries are collected; structures and pointer entries reachable
                    // only as targets reach the compile unit through the chain walk that follows.
                    getInfo().getCompileUnit().addEntry(entry);
                    TypeEntry target = entry;
                    // Follows the chain as long as a target is recorded, e.g. typedef, then
                    // pointer for a C pointer type, or pointer, then structure for a Java object
                    // type.
                    while ((target = pointerTargets.get(target)) != null) {
                        getInfo().getCompileUnit().addEntry(target);
                    }
                }
            }

        }

        /**
         * Adds ordering edges so the content of this section is decided only after the virtual
         * addresses of the data and read-only data elements are known.
         */
        @Override
        public Set<BuildDependency> getDependencies(Map<ObjectFile.Element, LayoutDecisionMap> decisionMaps) {
            Set<BuildDependency> dependencies = super.getDependencies(decisionMaps);
            LayoutDecision decision = decisionMaps.get(getElement()).getDecision(LayoutDecision.Kind.CONTENT);
            dependencies.add(BuildDependency.createOrGet(decision, decisionMaps.get(dataElement).getDecision(LayoutDecision.Kind.VADDR)));
            dependencies.add(BuildDependency.createOrGet(decision, decisionMaps.get(rodataElement).getDecision(LayoutDecision.Kind.VADDR)));
            return dependencies;
        }

        @Override
        public byte[] getOrDecideContent(Map<ObjectFile.Element, LayoutDecisionMap> alreadyDecided, byte[] contentHint) {
            /* Record the address range of the text section in the compile unit. */
            int textImageOffset = (int) alreadyDecided.get(textElement).getDecidedValue(LayoutDecision.Kind.VADDR);
            // Start address and size of the text element are read from already-made layout
            // decisions; the compile unit's code range is [start, start + size).
            int textImageSize = (int) alreadyDecided.get(textElement).getDecidedValue(LayoutDecision.Kind.SIZE);

            getInfo().getCompileUnit().setCodeRange(textImageOffset, textImageOffset + textImageSize);

            return super.getOrDecideContent(alreadyDecided, contentHint);
        }

        /**
         * Every request is resolved against the hosted universe: analysis types are mapped to
         * their hosted counterpart, and any other kind of type is rejected.
         */
        @Override
        protected TypeEntry typeEntry(JavaType type, boolean useCompressed) {
            HostedType resolvedType;
            if (type instanceof HostedType) {
                resolvedType = (HostedType) type;
            } else if (type instanceof AnalysisType) {
                resolvedType = hostedUniverse.lookup(type);
            } else {
                throw VMError.shouldNotReachHere("Access only through hosted universe.");
            }
            // A cached entry short-circuits creation; because builders register their entry before
            // building members, recursive requests for a type already being built also land here.
            TypeEntry entry = cachedEntry(resolvedType, useCompressed);
            if (null != entry) {
                return entry;
            }

            // Creation runs in its own debug scope, and any failure is routed through the debug
            // context's handler before being rethrown.
            try (DebugContext.Scope scope = debugContext.scope("TypeDIECreation")) {
                return buildTypeEntry(resolvedType, useCompressed);
            } catch (Throwable t) {
                throw debugContext.handle(t);
            }
        }

        /** Compressed and uncompressed entries of one object type. */
        private static final class EntryPair {
            /** Entry used for compressed references. */
            TypeEntry compressedEntry;
            /** Entry used for uncompressed references. */
            TypeEntry uncompressedEntry;
        }

        /**
         * Lookup cached entry for a type, with consideration for caching object pointers with
         * compressed/uncompressed clients separately, as they may differ in target and base. Other
         * kinds of types have a single entry.
         */
        private TypeEntry cachedEntry(ResolvedJavaType resolvedType, boolean useCompressed) {
            // Values in the map are either a single `TypeEntry` or an `EntryPair`; a pair may
            // still hold null for the variant not yet built, and a null result sends the caller to
            // build it.
            Object entry = entriesByType.get(resolvedType);
            if (null == entry) {
                return null;
            } else if (entry instanceof TypeEntry typeEntry) {
                return typeEntry;
            }
            // Anything that is neither null nor a plain entry must be a pair, as written by the
            // three-argument `putEntry`.
            assert entry instanceof EntryPair;
            EntryPair pair = (EntryPair) entry;
            if (useCompressed) {
                return pair.compressedEntry;
            } else {
                return pair.uncompressedEntry;
            }
        }

        /** Register entry for simple, unambiguous types. */
        private void putEntry(ResolvedJavaType resolvedType, TypeEntry entry) {
            // Each simple type is registered at most once; registering again would replace an
            // entry that others may already point to.
            assert !entriesByType.containsKey(resolvedType);
            entriesByType.put(resolvedType, entry);
        }

        /** Register entry for objects, disambiguate compressed versus uncompressed. */
        private void putEntry(ResolvedJavaType resolvedType, TypeEntry entry, boolean useCompressed) {
            // Creates the pair on first use and fills one side, so the compressed and uncompressed
            // entries of one type can be built at different times.
            Object old = entriesByType.computeIfAbsent(resolvedType, type -> new EntryPair());
            // Fails if a plain entry was already registered for the same type through the
            // two-argument overload.
            assert old instanceof EntryPair;
            EntryPair pair = (EntryPair) old;
            if (useCompressed) {
                pair.compressedEntry = entry;
            } else {
                pair.uncompressedEntry = entry;
            }
        }

        /**
         * Wraps the universe's type collection read-only so the build loop cannot alter it.
         */
        private Collection<HostedType> hostedTypes() {
            Collection<HostedType> types = hostedUniverse.getTypes();
            return Collections.unmodifiableCollection(types);
        }

        /**
         * Flattens the cache into one list: single entries, both sides of each pair when present,
         * then the array element and inline array entries, which live in their own maps.
         */
        private List<TypeEntry> collectEntries() {
            List<TypeEntry> visitedEntries = new ArrayList<>();
            Collection<Object> values = entriesByType.values();
            for (Object value : values) {
                if (value instanceof TypeEntry typeEntry) {
                    visitedEntries.add(typeEntry);
                } else {
                    assert value instanceof EntryPair;
                    EntryPair pair = (EntryPair) value;
                    if (pair.uncompressedEntry != null) {
                        visitedEntries.add(pair.uncompressedEntry);
                    }
                    if (pair.compressedEntry != null) {
                        visitedEntries.add(pair.compressedEntry);
                    }
                }
            }
            // collect inline and explicit array entries
            visitedEntries.addAll(arrayEntries.values());
            // Inline array entries are shared by struct members and are only reachable from this
            // map, so they must be added here to be emitted.
            visitedEntries.addAll(inlineArrays.values());
            return visitedEntries;
        }

        /**
         * Returns the shared 4-byte signed base type entry, creating it on first request.
         */
        private TypeEntry baseIntType() {
            // The shared int type is cached under the null key of `entriesByType`, which a
            // `HashMap` permits, so it is created once and later emitted with the other cached
            // entries.
            BaseTypeEntry baseIntType = (BaseTypeEntry) cachedEntry(null, false);
            if (baseIntType == null) {
                baseIntType = new BaseTypeEntry(this);
                baseIntType.setByteSize((byte) 4);
                baseIntType.setEncoding(AttributeEncoding.DW_ATE_signed);
                baseIntType.setName("base");
                putEntry(null, baseIntType);
            }
            return baseIntType;
        }

        /**
         * Dispatches by kind of type; the word check comes first because word types must get
         * machine-word entries regardless of their other traits.
         */
        private TypeEntry buildTypeEntry(ResolvedJavaType resolvedType, boolean useCompressed) {
            JavaKind javaKind = storageKind(resolvedType);
            // Void yields no entry, so callers may receive null for it.
            if (javaKind == JavaKind.Void) {
                return null;
            }
            ResolvedJavaType wordType = metaAccess.lookupJavaType(WordBase.class);
            if (wordType.isAssignableFrom(resolvedType)) {
                return buildWordEntry(resolvedType);
            } else if (resolvedType.isPrimitive()) {
                return buildPrimitiveEntry(resolvedType);
            } else if (resolvedType.isArray()) {
                // For a compressed request, the uncompressed variant is built first when missing,
                // so both variants exist for every object type requested in compressed form.
                if (useCompressed && cachedEntry(resolvedType, false) == null) {
                    buildArrayEntry(resolvedType, false);
                }
                return buildArrayEntry(resolvedType, useCompressed);
            } else {
                if (useCompressed && cachedEntry(resolvedType, false) == null) {
                    buildInstanceEntry(resolvedType, false);
                }
                return buildInstanceEntry(resolvedType, useCompressed);
            }
        }

        /**
         * Creates and registers the base type entry of a primitive type.
         */
        private TypeEntry buildPrimitiveEntry(ResolvedJavaType resolvedType) {
            // Describes a Java primitive as a DWARF base type sized from its storage kind on the
            // target, e.g. `int` as a 4-byte signed base type.
            String typeName = resolvedType.toJavaName();
            debugContext.log("New BaseType for PrimitiveType %s", typeName);
            JavaKind javaKind = storageKind(resolvedType);
            BaseTypeEntry typeEntry = new BaseTypeEntry(this);
            typeEntry.setByteSize(getKindSize(javaKind)).setEncoding(encodingOf(javaKind)).setName(typeName);
            putEntry(resolvedType, typeEntry);
            return typeEntry;
        }

        /**
         * Same size as `getKindSize`, used where array element sizes are set.
         */
        private byte byteSize(JavaKind kind) {
            return (byte) getKindSize(kind);
        }

        /**
         * Length offset plus one element size; with a length offset of 12 and 4-byte int elements
         * the structure size is 16.
         */
        private int arrayObjectSize(JavaKind kind) {
            return arrayLengthOffset() + getKindSize(kind);
        }

        /*
         * Returns the storage kind of an analysis or hosted type.
         */
        private JavaKind storageKind(JavaType type) {
            // Analysis types and hosted types both report their storage kind; any other type would
            // fail the cast to `HostedType`.
            if (type instanceof AnalysisType) {
                return ((AnalysisType) type).getStorageKind();
            }
            return ((HostedType) type).getStorageKind();
        }

        private int arrayBaseOffset(JavaKind kind) {
            return objectLayout.getArrayBaseOffset(kind);
        }

        private int arrayLengthOffset() {
            return objectLayout.getArrayLengthOffset();
        }

        private int hubOffset() {
            return objectLayout.getHubOffset();
        }

        /**
         * Looked up on each call through meta access rather than cached.
         */
        private ResolvedJavaType dynamicHubType() {
            return metaAccess.lookupJavaType(DynamicHub.class);
        }

        private ResolvedJavaType enterpriseCoreMarkerType() {
            return metaAccess.lookupJavaType(EnterpriseCoreFeatureMarker.class);
        }

        /**
         * An array T[] is described as a structure.
         *
         * <pre>
         * struct T[] {
         *     __hub__;
         *     int __length__;
         *     T __array__[];
         * }
         * </pre>
         *
         * An object reference is represented as a pointer to such a structure.
         */
        private static final String ARRAY_LENGTH_FIELD_NAME = "__length__";
        /**
         * Names of the synthetic members added for array and hybrid structures; hybrid names
         * differ so they are not confused with real array members.
         */
        private static final String HYBRID_ARRAY_LENGTH_FIELD_NAME = "__hybrid_array_length__";
        private static final String ARRAY_FIELD_NAME = "__array__";
        private static final String HYBRID_ARRAY_FIELD_NAME = "__hybrid_array__";
        private static final String HUB_FIELD_NAME = "__hub__";

        /**
         * Builds the element-array entry for a hybrid class once and caches it under the class in
         * `arrayEntries`, the same map used for real array types.
         */
        private TypeEntry buildHybridArrayEntry(HostedType hostedClass, HybridLayout<?> hybridLayout, HostedType arrayElementType) {
            AbstractArrayEntry arrayEntry = (AbstractArrayEntry) arrayEntries.get(hostedClass);
            if (arrayEntry != null) {
                return arrayEntry;
            }
            // A heap array's length is only known at run time, so the subrange gets no fixed
            // bound.
            SubrangeEntry indexSubrange = new SubrangeEntry(this);
            indexSubrange.setIndexType(baseIntType());// bounds
            indexSubrange.setUpperBound(-1); // open

            // The array entry's data starts at the hybrid layout's array base offset; element type
            // entries are always the uncompressed variant.
            arrayEntry = new AbstractArrayEntry(this, LocationExpression.create().addDataOffset(hybridLayout.getArrayBaseOffset()));
            arrayEntry.setElementType(typeEntry(arrayElementType, false)).setByteSize(byteSize(arrayElementType.getStorageKind()));
            arrayEntry.addChild(indexSubrange);
            arrayEntries.put(hostedClass, arrayEntry);
            return arrayEntry;
        }

        /**
         * Builds or reuses the element-array entry for an array type, keyed by the array type in
         * `arrayEntries`, so compressed and uncompressed structures of one array type share it.
         */
        private TypeEntry arrayElementsEntry(ResolvedJavaType resolvedType, JavaType elementType, int arrayBaseOffset) {
            assert resolvedType.isArray();
            AbstractArrayEntry arrayEntry = (AbstractArrayEntry) arrayEntries.get(resolvedType);
            if (arrayEntry != null) {
                return arrayEntry;
            }
            SubrangeEntry indexSubrange = new SubrangeEntry(this);
            indexSubrange.setIndexType(baseIntType());// bounds
            indexSubrange.setUpperBound(-1); // open

            arrayEntry = new AbstractArrayEntry(this, LocationExpression.create().addDataOffset(arrayBaseOffset));
            arrayEntry.setElementType(typeEntry(elementType, false));
            arrayEntry.setByteSize(byteSize(storageKind(elementType)));
            arrayEntry.addChild(indexSubrange);
            arrayEntries.put(resolvedType, arrayEntry);
            return arrayEntry;
        }

        /**
         * Describes a Java array as a pointer to a structure with hub, length and open element
         * array, as laid out in the comment on the field names above.
         */
        private TypeEntry buildArrayEntry(ResolvedJavaType resolvedType, boolean useCompressed) {
            final String typeName = resolvedType.toJavaName();
            debugContext.log("New PointerType-to-StructureType for ArrayType %s", typeName);

            JavaKind elementKind = storageKind(resolvedType.getComponentType());
            int arrayBaseOffset = arrayBaseOffset(elementKind);

            PointerTypeEntry pointerType = new PointerTypeEntry(this);
            // The pointer size depends on which variant is built, so the two variants of one array
            // type may differ in byte size.
            pointerType.setByteSize(useCompressed ? objectSize : referenceSize);
            // Registered before the structure is built, so a recursive request for this array type
            // during element creation finds the pointer instead of building again.
            putEntry(resolvedType, pointerType, useCompressed);

            String valueTypeName = typeName;
            LocationExpression objectLayoutExpr = LocationExpression.create();
            // When `useCompressed` is false and a heap base is used, the structure gets a
            // decompress step with the encoding's shift and its name gets the compressed prefix.
            if (!useCompressed && usesBase()) {
                objectLayoutExpr.addDecompress(!objectLayoutExpr.isEmpty(), compressEncoding.getShift());
                valueTypeName = COMPRESSED_PREFIX + typeName;
            }
            StructureTypeEntry objectType = new StructureTypeEntry(this, objectLayoutExpr);
            objectType.setName(valueTypeName);
            // Size covers header and length only; the open element array has no fixed size.
            objectType.setByteSize(arrayObjectSize(elementKind));
            addHub(objectType);

            // The length member is typed with the shared 4-byte signed base type.
            MemberEntry arrayLengthField = new MemberEntry(this, LocationExpression.create().addOffset(arrayLengthOffset()));
            arrayLengthField.setName(ARRAY_LENGTH_FIELD_NAME);
            arrayLengthField.setType(baseIntType());
            objectType.addChild(arrayLengthField);

            TypeEntry elementType = arrayElementsEntry(resolvedType, resolvedType.getComponentType(), arrayBaseOffset);
            MemberEntry arrayField = new MemberEntry(this, LocationExpression.create().addOffset(arrayBaseOffset));
            arrayField.setName(ARRAY_FIELD_NAME);
            arrayField.setType(elementType);
            objectType.addChild(arrayField);

            // Recording the target lets `buildEntries` emit the structure right after its pointer.
            pointerTargets.put(pointerType, objectType);
            pointerType.setPointedType(objectType);
            return pointerType;
        }

        /**
         * Describes an instance type as a pointer to a structure whose location expression may
         * mask header bits or decompress, with hub, static fields, instance fields and hybrid
         * array members as children.
         */
        private TypeEntry buildInstanceEntry(ResolvedJavaType resolvedType, boolean useCompressed) {
            debugContext.log("New PointerType-to-StructureType for InstanceType %s", resolvedType.toJavaName());

            // Object pointer type
            PointerTypeEntry pointerType = new PointerTypeEntry(this);
            // As for arrays, the pointer size depends on the variant being built.
            pointerType.setByteSize(useCompressed ? objectSize : referenceSize);
            // Registered before fields are added, so a field whose type is this class resolves to
            // this pointer instead of recursing forever.
            putEntry(resolvedType, pointerType, useCompressed);

            // Object type
            LocationExpression objectLayoutExpr = LocationExpression.create();
            // The fresh expression must be empty, since later steps decide what to add by testing
            // emptiness.
            VMError.guarantee(objectLayoutExpr.isEmpty());
            // Without a heap base, the DynamicHub structure masks the reserved header bits out of
            // the stored hub word before it is followed.
            if (!usesBase() && resolvedType.equals(dynamicHubType())) {
                // mask the reserved header bits for an uncompressed DynamicHub
                objectLayoutExpr.addMask(reservedBitsMask);
                VMError.guarantee(!objectLayoutExpr.isEmpty());
            }
            String valueTypeName;
            ResolvedJavaType valueType = resolvedType;
            // see if base is required
            boolean withBase = !useCompressed && usesBase();
            if (!withBase) {
                valueTypeName = resolvedType.toJavaName();
            } else {
                // When a base is used, the marker type stands for the hub: its structure is built
                // as DynamicHub's, with a mask or shifted-mask step first when header bits are
                // reserved.
                boolean isEnterpriseCoreMarker = resolvedType.equals(enterpriseCoreMarkerType());
                int rightShift = compressEncoding.getShift();
                if (isEnterpriseCoreMarker) {
                    if (reservedBitsMask != 0) {
                        // replace link to Marker class with correct base + appropriate mask
                        assert CodeUtil.isPowerOf2(reservedBitsMask + 1) : "only the lowest bits may be set";
                        // Example: mask 7 gives 3 bits to extract; with 8-byte object alignment
                        // the marker shift is also 3, so with a zero compression shift a plain
                        // mask suffices, otherwise a shifted mask is added.
                        int extractBits = CodeUtil.log2(reservedBitsMask + 1);
                        int markerShift = CodeUtil.log2(objectLayout.getAlignment());
                        if (extractBits == markerShift && rightShift == 0) {
                            objectLayoutExpr.addMask(reservedBitsMask);
                        } else {
                            objectLayoutExpr.addShiftedMask(extractBits, rightShift, markerShift);
                        }
                    }
                    // From here on the structure is named after and filled with the members of
                    // DynamicHub instead of the marker type.
                    valueType = dynamicHubType();
                }
                // The first argument tells the decompress step whether a mask step was already
                // added before it.
                objectLayoutExpr.addDecompress(!objectLayoutExpr.isEmpty(), rightShift);
                valueTypeName = COMPRESSED_PREFIX + valueType.toJavaName();
            }

            // The structure's byte size is set later in `addInstanceFields` from the value type's
            // layout.
            StructureTypeEntry objectType = new StructureTypeEntry(this, objectLayoutExpr);
            objectType.setName(valueTypeName);
            addHub(objectType);

            // `withBase` is passed as `useCompressed`, so static fields are attached only to a
            // structure built without a base.
            addInstanceFields(valueType, objectType, withBase);
            pointerTargets.put(pointerType, objectType);
            pointerType.setPointedType(objectType);
            return pointerType;
        }

        /**
         * Adds the hub member at the layout's hub offset; with a heap base it is typed as the
         * marker type unless the structure's name equals DynamicHub's type name, otherwise as
         * DynamicHub.
         */
        private void addHub(StructureTypeEntry objectType) {
            // add hub field
            ResolvedJavaType hubType = usesBase() && !objectType.getName().equals(dynamicHubType().getName()) ? enterpriseCoreMarkerType() : dynamicHubType();
            // The hub member always uses the uncompressed entry of its type.
            MemberEntry hubField = new MemberEntry(this, LocationExpression.create().addOffset(hubOffset()));
            hubField.setName(HUB_FIELD_NAME);
            hubField.setType(typeEntry(hubType, false));
            objectType.addChild(hubField);
        }

        /**
         * Sets the structure size from the class layout, attaches static fields on the
         * non-compressed path, then adds instance fields and, for hybrids, synthetic length and
         * array members.
         */
        private void addInstanceFields(ResolvedJavaType valueType, StructureTypeEntry objectType, boolean useCompressed) {
            /* Recursively define primitive types and add fields to the object type. */
            final HostedType valueClass = (HostedType) valueType;
            /* Layout details of the array part, if the type is a hybrid. */
            HybridLayout<?> hybridLayout = null;
            HostedField hybridArrayField = null;
            HostedType hybridArrayElementType = null;

            // Interfaces have no instance layout and get the size of one object reference; hybrids
            // get their total size for zero array elements.
            if (valueClass.isInterface()) {
                objectType.setByteSize(objectLayout.sizeInBytes(JavaKind.Object));
            } else if (HybridLayout.isHybrid(valueClass)) {
                hybridLayout = new HybridLayout<>((HostedInstanceClass) valueClass, objectLayout, metaAccess);
                hybridArrayField = hybridLayout.getArrayField();
                hybridArrayElementType = hybridLayout.getArrayComponentType();
                objectType.setByteSize(NumUtil.safeToInt(hybridLayout.getTotalSize(0, false)));
            } else {
                objectType.setByteSize(((HostedInstanceClass) valueClass).getInstanceSize());
            }

            if (!useCompressed) {
                // Removal hands the static fields to this structure only; any later structure
                // built for the same class finds nothing and attaches none.
                List<HostedField> fields = staticFieldsByType.remove(valueClass);
                if (fields != null) {
                    for (HostedField field : fields) {
                        TypeEntry fieldTypeEntry = typeEntry(field.getType(), false);
                        // Static fields with a location are stored in one of the two heap holder
                        // objects; the member gets an absolute address rather than an offset.
                        if (field.hasLocation()) {
                            MemberEntry fieldValue = new MemberEntry(this).setName(field.getName()).setType(fieldTypeEntry);
                            objectType.addChild(fieldValue);
                            // Object-kind fields live in the reference holder, all others in the
                            // primitive holder.
                            NativeImageHeap.ObjectInfo info = (field.getStorageKind() == JavaKind.Object) ? staticObjectFieldsInfo : staticPrimitiveFieldsInfo;
                            FieldLocationEntry fieldLoc = new FieldLocationEntry(this, fieldValue);
                            // The field's location is an offset within its holder, turned into an
                            // absolute image address by the holder's object info.
                            long absoluteAddress = info.getAddress(field.getLocation());
                            fieldLoc.setAddress(absoluteAddress);
                            // The compressed flag and shift let the debugger decode a stored
                            // reference when a heap base is used.
                            fieldLoc.setCompressed(usesBase());
                            fieldLoc.setShift(compressEncoding.getShift());
                            getInfo().getCompileUnit().addEntry(fieldLoc);
                        } else {
                            // Fields without a location have their value read as a constant, with
                            // no receiver since they are static.
                            JavaConstant constant = field.readValue(null);
                            // Primitive constants become constant-value entries holding the raw
                            // bits, e.g. a double as its 64-bit IEEE pattern and integral kinds
                            // via `asLong`.
                            if (constant.getJavaKind() != JavaKind.Object) {
                                MemberEntry fieldValue = new MemberEntry(this).setName(field.getName()).setType(fieldTypeEntry);
                                objectType.addChild(fieldValue);
                                ConstantValueEntry location = new ConstantValueEntry(this, fieldValue);
                                long bits;
                                switch (constant.getJavaKind()) {
                                    case Double:
                                        bits = Double.doubleToLongBits(constant.asDouble());
                                        break;
                                    case Float:
                                        // Float constants are emitted with their 32-bit float bit
                                        // pattern, matching the 4-byte member type.
                                        bits = Float.floatToIntBits(constant.asFloat());
                                        break;
                                    default:
                                        bits = constant.asLong();
                                        break;
                                }
                                location.setValue(bits);
                                getInfo().getCompileUnit().addEntry(location);
                            } else {
                                // Object constants are described only if the object is in the
                                // image heap; otherwise the field gets no member at all.
                                NativeImageHeap.ObjectInfo constantInfo = nativeImageHeap.getConstantInfo(constant);
                                if (constantInfo != null) {
                                    MemberEntry fieldValue = new MemberEntry(this).setName(field.getName()).setType(fieldTypeEntry);
                                    objectType.addChild(fieldValue);
                                    FieldLocationEntry fieldLoc = new FieldLocationEntry(this, fieldValue);
                                    fieldLoc.setAddress(constantInfo.getAddress());
                                    fieldLoc.setCompressed(usesBase());
                                    fieldLoc.setShift(compressEncoding.getShift());
                                    // Indirect means the address is where the constant object
                                    // itself lies, not where a field holding it is stored.
                                    fieldLoc.setIndirect(true);
                                    getInfo().getCompileUnit().addEntry(fieldLoc);
                                }
                            }
                        }
                    }
                }
            }

            /* Add regular instance fields. */
            HostedField[] declaredFields = valueClass.getInstanceFields(true);
            // Fields without a location, and the hybrid array field, which is described by the
            // synthetic members below, get no member.
            for (HostedField field : declaredFields) {
                if (field.hasLocation() && !field.equals(hybridArrayField)) {
                    MemberEntry fieldData = new MemberEntry(this, LocationExpression.create().addOffset(field.getLocation()));
                    fieldData.setName(field.getName());
                    // Member types are always the uncompressed variant of the field's type entry.
                    fieldData.setType(typeEntry(field.getType(), false));
                    objectType.addChild(fieldData);
                }
            }

            // add fake hybrid array field
            if (hybridLayout != null) {
                // The hybrid length is read from the same offset that arrays use for their length.
                MemberEntry arrayLengthField = new MemberEntry(this, LocationExpression.create().addOffset(objectLayout.getArrayLengthOffset()));
                arrayLengthField.setName(HYBRID_ARRAY_LENGTH_FIELD_NAME);
                arrayLengthField.setType(baseIntType());
                objectType.addChild(arrayLengthField);

                // The element entry is cached per hybrid class, so both structure variants of the
                // class share it.
                TypeEntry elementType = buildHybridArrayEntry(valueClass, hybridLayout, hybridArrayElementType);
                MemberEntry arrayField = new MemberEntry(this, LocationExpression.create().addOffset(hybridLayout.getArrayBaseOffset()));
                arrayField.setName(HYBRID_ARRAY_FIELD_NAME);
                arrayField.setType(elementType);
                objectType.addChild(arrayField);
            }
        }

        /**
         * Create the type entry for a word type.
         */
        private TypeEntry buildWordEntry(ResolvedJavaType resolvedType) {
            /*
             * C pointer and struct word types get dedicated entries; all other word types become
             * base types.
             */
            if (!AnnotationAccess.isAnnotationPresent(resolvedType, CPointerTo.class) && !AnnotationAccess.isAnnotationPresent(resolvedType, RawPointerTo.class)) {
                // Struct and raw structure word types are described as pointers to structures with
                // their C fields.
                if (AnnotationAccess.isAnnotationPresent(resolvedType, CStruct.class) || AnnotationAccess.isAnnotationPresent(resolvedType, RawStructure.class)) {
                    return buildStructEntry(resolvedType);
                }
                // Code pointers are checked first so they get the address encoding before the
                // general pointer check below.
                AttributeEncoding typeEncoding = null;
                final ResolvedJavaType codeType = metaAccess.lookupJavaType(CodePointer.class);
                if (codeType.isAssignableFrom(resolvedType)) {
                    typeEncoding = AttributeEncoding.DW_ATE_address;
                }
                final String typeName = resolvedType.toJavaName();
                debugContext.log("New BaseType for WordType %s", typeName);
                if (typeEncoding == null) {
                    // Order of checks decides the encoding: any pointer word is an address, signed
                    // words are signed, all other word types are unsigned.
                    if (metaAccess.lookupJavaType(PointerBase.class).isAssignableFrom(resolvedType)) {
                        typeEncoding = AttributeEncoding.DW_ATE_address;
                    } else if (metaAccess.lookupJavaType(SignedWord.class).isAssignableFrom(resolvedType)) {
                        typeEncoding = AttributeEncoding.DW_ATE_signed;
                    } else {
                        typeEncoding = AttributeEncoding.DW_ATE_unsigned;
                    }
                }
                BaseTypeEntry typeEntry = new BaseTypeEntry(this);
                // Every plain word type is sized as a Java long on the target, i.e. one machine
                // word.
                typeEntry.setByteSize(getKindSize(JavaKind.Long)).setEncoding(typeEncoding).setName(typeName);
                putEntry(resolvedType, typeEntry);
                return typeEntry;
            } else {
                // Annotated C pointer types become a typedef over a pointer entry.
                return buildCPointerEntry(resolvedType);
            }
        }

        /**
         * Reusable visitor for PointerTo information.
         */
        private final class PointerInfoVisitor extends InfoTreeVisitor {
            /**
             * State of the current visit: element type and name of the pointer, and the size in
             * bytes its accessors must match.
             */
            private JavaType pointedType;
            private String pointerName;
            private int pointerSize;

            /**
             * Picks the pointed-to type from accessors: the first getter whose return kind has the
             * pointer's element size, otherwise the first setter whose value parameter matches.
             */
            @Override
            protected void visitPointerToInfo(PointerToInfo info) {
                pointerName = info.getName();
                pointerSize = (int) info.getSizeInfo().getProperty();
                debugContext.log("New @CPointer DIE has PointerToInfo name to %s of size %d", pointerName, pointerSize);
                for (ElementInfo child : info.getChildren()) {
                    if (child instanceof AccessorInfo) {
                        AccessorInfo accessor = (AccessorInfo) child;
                        if (accessor.getAccessorKind() == AccessorInfo.AccessorKind.GETTER) {
                            debugContext.log("Found getter: check return type ...");
                            JavaType fieldType = accessor.getReturnType();
                            if (getKindSize(fieldType.getJavaKind()) == pointerSize) {
                                debugContext.log("Getter type size matches -> use return type as fieldType");
                                pointedType = fieldType;
                                break;
                            }
                        }
                    }
                }
                /*
                 * No getter of matching size; try setters.
                 */
                if (pointedType == null) {
                    // The `break` above only leaves the getter loop, so this fallback runs only
                    // when no getter matched.
                    for (ElementInfo child : info.getChildren()) {
                        if (child instanceof AccessorInfo) {
                            AccessorInfo accessor = (AccessorInfo) child;
                            if (accessor.getAccessorKind() == AccessorInfo.AccessorKind.SETTER) {
                                debugContext.log("Found setter: check parameter type ...");
                                JavaType paramType = accessor.getValueParameterType();
                                if (getKindSize(paramType.getJavaKind()) == pointerSize) {
                                    debugContext.log("Setter type size matches -> use parameter type as fieldType");
                                    pointedType = paramType;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            /**
             * Falls back to `byte` when no accessor matched or no element info was found, and
             * stores that fallback in the field.
             */
            private JavaType getPointedType() {
                if (pointedType == null) {
                    pointedType = metaAccess.lookupJavaType(byte.class);
                }
                return pointedType;
            }

            private Object getPointerName() {
                return pointerName;
            }

            /**
             * Resets state before each visit so one visitor can be reused for several types;
             * without element info neither visit method runs and the fallbacks apply.
             */
            private PointerInfoVisitor visitType(JavaType type) {
                this.pointedType = null;
                this.pointerName = "";

                final ElementInfo typeInfo = nativeLibraries.findElementInfo((ResolvedJavaType) type);
                if (typeInfo != null) {
                    typeInfo.accept(this);
                }
                return this;
            }

        }

        /**
         * Special case structure types with pointer info.
         */
        private TypeEntry buildCPointerEntry(ResolvedJavaType resolvedType) {
            // Describes a C pointer type as a named typedef over a pointer whose target is the
            // entry of the element type chosen by the pointer visitor.
            final String typeName = resolvedType.toJavaName();
            debugContext.log("New @CPointer DIE for %s", typeName);

            // Type record
            PointerTypeEntry pointerType = new PointerTypeEntry(this);
            // The typedef wraps the pointer entry from the start, so the pointer's target can be
            // filled in after registration.
            TypedefEntry typeEntry = new TypedefEntry(this, pointerType);

            // Registered before the element type is resolved, so a pointer type reachable from its
            // own element type finds this typedef in the cache.
            putEntry(resolvedType, typeEntry);

            PointerInfoVisitor visitor = new PointerInfoVisitor().visitType(resolvedType);
            typeEntry.setName(String.format("CPointer(%s) %s", visitor.getPointerName(), typeName));
            // The element type is requested in uncompressed form; with no matching accessor this
            // is the `byte` base type.
            final TypeEntry resultEntry = typeEntry(visitor.getPointedType(), false);
            assert resultEntry != null;
            // C pointers are sized as native machine pointers, not as Java references.
            pointerType.setByteSize(getKindSize(JavaKind.Object));
            pointerType.setPointedType(resultEntry);

            // The chain typedef then pointer is recorded so both are emitted together in
            // `buildEntries`.
            pointerTargets.put(typeEntry, pointerType);
            return typeEntry;
        }

        /**
         * Create the type entry for a C struct or raw structure type.
         */
        private TypeEntry buildStructEntry(ResolvedJavaType resolvedType) {
            // Describes a C struct or raw structure word type as a machine-sized pointer to a
            // structure whose members come from the native library element info.
            final String typeName = resolvedType.toJavaName();
            debugContext.log("New struct DIE for %s", typeName);

            PointerTypeEntry pointerType = new PointerTypeEntry(this);
            pointerType.setByteSize(getKindSize(JavaKind.Object));
            // Registered before members are visited, so struct fields referring back to this
            // struct resolve to the cached pointer.
            putEntry(resolvedType, pointerType);

            // The structure has no location expression, since C data is addressed directly rather
            // than through a heap reference.
            StructureTypeEntry type = new StructureTypeEntry(this, null);

            if (AnnotationAccess.isAnnotationPresent(resolvedType, CStruct.class)) {
                type.setName("CStruct " + typeName);
            } else if (AnnotationAccess.isAnnotationPresent(resolvedType, RawStructure.class)) {
                type.setName("RawStructure " + typeName);
            }
            // Recorded early because member visits may look up this struct's target through
            // `pointerTargets` when it is embedded in another struct.
            pointerTargets.put(pointerType, type);

            final ElementInfo typeInfo = nativeLibraries.findElementInfo(resolvedType);
            if (typeInfo != null) {
                // Adds one member per struct field, choosing its type in this order: the address
                // accessor's return type, else the first getter whose return size matches the
                // field size, else the first setter whose value size matches.
                final class StructFieldVisitor extends InfoTreeVisitor {
                    @Override
                    protected void visitStructFieldInfo(StructFieldInfo fieldInfo) {
                        final String fieldName = fieldInfo.getName();
                        final Object offset = fieldInfo.getOffsetInfo().getProperty();
                        // The field's byte size drives the accessor matching and, for inline
                        // arrays, the element count.
                        final int size = (int) fieldInfo.getSizeInfo().getProperty();
                        debugContext.log("Visit StructFieldInfo name: %s size: %d", fieldName, size);

                        JavaType fieldType = null;
                        JavaType accessorType = null;

                        // pointer to struct or non-struct or array-typed field?
                        for (ElementInfo child : fieldInfo.getChildren()) {
                            // An address accessor returns a pointer into the struct, which tells
                            // whether the field is an inline array or an embedded struct.
                            if (child instanceof AccessorInfo) {
                                AccessorInfo accessor = (AccessorInfo) child;
                                if (accessor.getAccessorKind() == AccessorInfo.AccessorKind.ADDRESS) {
                                    debugContext.log("Found CFieldAddress: check return type ...");
                                    fieldType = accessor.getReturnType();
                                    debugContext.log("Field type of CFieldAddress field is %s", fieldType);
                                    break;
                                }
                            }
                        }
                        /*
                         * If no type determined up to now check method types ... first getter w/
                         * consistent size than setter
                         */
                        if (fieldType == null) {
                            // Only reached without an address accessor; a getter is preferred over
                            // a setter, each accepted only when its kind size equals the field
                            // size.
                            for (ElementInfo child : fieldInfo.getChildren()) {
                                if (!(child instanceof AccessorInfo)) {
                                    continue;
                                }
                                AccessorInfo accessor = (AccessorInfo) child;
                                if (accessor.getAccessorKind() == AccessorInfo.AccessorKind.GETTER) {
                                    debugContext.log("Found getter: check return type ...");
                                    JavaType getterReturnType = accessor.getReturnType();
                                    if (getKindSize(getterReturnType.getJavaKind()) == size) {
                                        debugContext.log("Getter type size matches -> use return type as fieldType");
                                        accessorType = getterReturnType;
                                        break;
                                    }
                                }
                            }
                            if (accessorType == null) {
                                for (ElementInfo child : fieldInfo.getChildren()) {
                                    if (child instanceof AccessorInfo) {
                                        AccessorInfo accessor = (AccessorInfo) child;
                                        if (accessor.getAccessorKind() == AccessorInfo.AccessorKind.SETTER) {
                                            debugContext.log("Found setter: check parameter type ...");
                                            JavaType paramType = accessor.getValueParameterType();
                                            if (getKindSize(paramType.getJavaKind()) == size) {
                                                debugContext.log("Setter type size matches -> use parameter type as fieldType");
                                                accessorType = paramType;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        TypeEntry fieldTypeEntry = null;
                        // fieldType determined by the CFieldAddress accessor
                        if (fieldType != null) {
                            // try to get appropriate primary DIE from CPointerTo field
                            ResolvedJavaType td = (ResolvedJavaType) fieldType;
                            // A pointer-typed address accessor means the field is an inline array
                            // of the pointer's element type.
                            if (AnnotationAccess.isAnnotationPresent(td, CPointerTo.class) || AnnotationAccess.isAnnotationPresent(td, RawPointerTo.class)) {
                                JavaType pointedType = new PointerInfoVisitor().visitType(fieldType).getPointedType();
                                // add an array struct type
                                assert size % getKindSize(pointedType.getJavaKind()) == 0;
                                // Example: a 16-byte field with 4-byte int elements gives 4
                                // elements; the assertion requires the size to be a whole multiple
                                // of the element size.
                                final int numElems = size / getKindSize(pointedType.getJavaKind());
                                debugContext.log("New inline array of elements of type: %s, numElems: %d", pointedType, numElems);
                                TypeSizeKey key = new TypeSizeKey(pointedType, size);
                                fieldTypeEntry = inlineArrays.get(key);
                                if (fieldTypeEntry == null) {
                                    // Built once per element type and total size through
                                    // `TypeSizeKey`; no location expression is needed because it
                                    // is only used as a member type.
                                    fieldTypeEntry = new AbstractArrayEntry(DwarfTypeBuilder.this, null).setElementType(typeEntry(key.type, false)).setByteSize(key.size);
                                    SubrangeEntry rangeEntry = new SubrangeEntry(DwarfTypeBuilder.this);
                                    rangeEntry.setIndexType(baseIntType());// bounds
                                    // Unlike heap arrays, the bound is fixed and closed, e.g.
                                    // upper bound 3 for 4 elements.
                                    rangeEntry.setUpperBound(numElems - 1); // closed
                                    fieldTypeEntry.addChild(rangeEntry);
                                    inlineArrays.put(key, fieldTypeEntry);
                                }
                            } else { // find primary DIE
                                // Otherwise the address accessor must return a struct type, i.e. a
                                // struct embedded in this one.
                                assert AnnotationAccess.isAnnotationPresent(td, CStruct.class) || AnnotationAccess.isAnnotationPresent(td, RawStructure.class);
                                fieldTypeEntry = typeEntry(fieldType, false);
                                // The struct entry is a pointer, so its recorded structure is
                                // taken instead, describing the embedded data rather than a
                                // pointer to it.
                                fieldTypeEntry = pointerTargets.get(fieldTypeEntry);
                            }
                        } else if (accessorType != null) {
                            // type taken from a getter or setter
                            fieldTypeEntry = typeEntry(accessorType, false);
                        }
                        // Fields whose type cannot be determined are left out of the structure
                        // rather than given a guessed type.
                        if (fieldTypeEntry == null) {
                            debugContext.log("Skip field: No usable typeinfo for member found");
                            return;
                        }
                        // add field entry with type and offset
                        MemberEntry typeDataMember = new MemberEntry(DwarfTypeBuilder.this, LocationExpression.create().addOffset((int) offset));
                        // The member's location is the field's offset within the struct, taken
                        // from the element info.
                        typeDataMember.setName(fieldName);
                        typeDataMember.setType(fieldTypeEntry);
                        debugContext.log("New struct member DIE name: %s type: %s", fieldName, fieldTypeEntry);
                        type.addChild(typeDataMember);
                    }
                }
                // Visiting the struct's element info calls `visitStructFieldInfo` once per field
                // found in it.
                final StructFieldVisitor visitor = new StructFieldVisitor();
                typeInfo.accept(visitor);
            }
            // The pointer's target is set last, after all members were added to the structure.
            pointerType.setPointedType(type);
            return pointerType;
        }
    }

    /**
     * Hands each compiled method and its result to the action in the code cache's ordered
     * sequence.
     */
    @Override
    public void forEachCompilation(BiConsumer<ResolvedJavaMethod, CompilationResult> action) {
        codeCache.getOrderedCompilations().forEach(pair -> action.accept(pair.getLeft(), pair.getRight()));
    }

    /**
     * The backend is looked up per method, and the convention uses the method's own calling
     * convention kind, so methods with different kinds get different register assignments.
     */
    @Override
    public CallingConvention getCallingConvention(ResolvedJavaMethod method, JavaType returnType, JavaType[] argumentTypes) {
        SubstrateBackend substrateBackend = runtimeConfiguration.lookupBackend(method);
        RegisterConfig registerConfig = substrateBackend.getProviders().getCodeCache().getRegisterConfig();
        return registerConfig.getCallingConvention(((SharedMethod) method).getCallingConventionKind().toType(false), returnType, argumentTypes, substrateBackend);
    }

    /**
     * The code address offset of the hosted method serves as its index.
     */
    @Override
    public int getMethodIndex(ResolvedJavaMethod method) {
        return ((HostedMethod) method).getCodeAddressOffset();
    }

    /**
     * Walks two `wrapped` levels of the hosted method and, if the result is a substitution,
     * returns the annotated method it stands for.
     */
    @Override
    public ResolvedJavaMethod getOriginalMethod(ResolvedJavaMethod method) {
        HostedMethod hostedMethod = (HostedMethod) method;
        ResolvedJavaMethod targetMethod = hostedMethod.wrapped.wrapped;
        if (targetMethod instanceof SubstitutionMethod) {
            /* Unwrap the substitution. */
            targetMethod = ((SubstitutionMethod) targetMethod).getAnnotated();
        }
        return targetMethod;
    }

    /**
     * Requires the code mark set factory to be registered as an image singleton; the lookup fails
     * otherwise.
     */
    @Override
    public CodeMarkSet.CodeMarkSetFactory getCodeMarkSets() {
        return ImageSingletons.lookup(CodeMarkSet.CodeMarkSetFactory.class);
    }

    /**
     * Only valid for conventions produced by `getCallingConvention`, whose results are substrate
     * calling conventions.
     */
    @Override
    public JavaKind[] getArgumentKinds(CallingConvention callingConvention) {
        return ((SubstrateCallingConvention) callingConvention).getArgumentStorageKinds();
    }

    /**
     * Reads the reference encoding again from the singleton on each call.
     */
    @Override
    public CompressEncoding getCompressEncoding() {
        return ReferenceAccess.singleton().getCompressEncoding();
    }

    /**
     * Follows enclosing types to the top-level type, since source files are named after it; if
     * resolving an enclosing type fails with a linkage error, the last type reached is returned.
     */
    private static ResolvedJavaType outermostType(ResolvedJavaType resolvedType) {
        ResolvedJavaType result = resolvedType;
        try {
            while (result.getEnclosingType() != null) {
                result = result.getEnclosingType();
            }
        } catch (LinkageError e) {
            // bail out with result
        }
        return result;
    }

    /**
     * Builds a relative source path from module name, package directories and the outermost type's
     * source file name, e.g. `java.base/java/util/Map.java` for a method of `java.util.Map.Entry`
     * on a system with `/` as separator.
     */
    @Override
    public String getFullFileName(ResolvedJavaMethod method) {
        ResolvedJavaType resolvedJavaType = outermostType(method.getDeclaringClass());
        Class<?> cls = OriginalClassProvider.getJavaClass(resolvedJavaType);
        StringBuilder builder = new StringBuilder();
        String moduleName = cls.getModule().getName();
        // Classes in an unnamed module have a null module name, and no module directory is added
        // then.
        if (moduleName != null) {
            if (!moduleName.isEmpty()) {
                builder.append(moduleName);
                builder.append(File.separatorChar);
            }
        }
        String className = cls.getName();
        // The package is everything before the last dot; for a class without a package
        // `lastIndexOf` gives -1, clamped to 0, so nothing is added.
        String packageName = className.substring(0, Math.max(0, className.lastIndexOf('.'))).replace('.', File.separatorChar);
        if (packageName.length() > 0) {
            builder.append(packageName);
            builder.append(File.separatorChar);
        }
        // The file name comes from the outermost type, so nested and inner classes map to their
        // top-level class's source file.
        builder.append(resolvedJavaType.getSourceFileName());
        return builder.toString();
    }

    /**
     * Call targets must be hosted methods; a call counts as foreign when its target carries the
     * foreign call target annotation.
     */
    @Override
    public boolean isForeignCall(Call call) {
        return AnnotationAccess.isAnnotationPresent((HostedMethod) call.target, SubstrateForeignCallTarget.class);
    }

    public static class DebugOptions {
        /**
         * Directory holding the GDB helper script whose contents are inlined into the script
         * section; the default null leaves the helper uninlined.
         */
        public static final HostedOptionKey<String> UseInlinedPythonHelper = new HostedOptionKey<>(null);
    }
}
