/*
 * Produces DWARF debug information for a native image. The writer half answers the generic
 * debug-info machinery's questions: compiled methods, calling conventions, code offsets, source
 * paths, foreign-call targets, and extra ELF sections describing the build. The inner
 * DebugInfoBuilder walks every hosted type and creates type DIEs on demand. Each object or array
 * type becomes a pointer DIE whose target structure is recorded in dieOwners, so that populate can
 * attach both to the compilation unit. When references are compressed, a second, "_z_."-prefixed
 * variant of each object or array type carries a decoding expression. Static fields are grouped by
 * declaring class and consumed as each class's full structure is built.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.dwarf.info.ArrayTypeDie;
import com.oracle.dwarf.info.BaseTypeDie;
import com.oracle.dwarf.info.ConstantVariable;
import com.oracle.dwarf.info.TypeDie;
import com.oracle.dwarf.info.MemberEntry;
import com.oracle.dwarf.info.PointerType;
import com.oracle.dwarf.info.LocatedVariable;
import com.oracle.dwarf.info.StructureType;
import com.oracle.dwarf.info.SubrangeTypeDie;
import com.oracle.dwarf.info.TypedefDie;
import com.oracle.dwarf.expr.Encoding;
import com.oracle.dwarf.expr.Language;
import com.oracle.dwarf.expr.ExprBuilder;
import com.oracle.dwarf.section.DebugSection;
import com.oracle.dwarf.sections.GdbScriptsSection;
import com.oracle.dwarf.section.DebugLineSection;
import com.oracle.dwarf.section.RelocationContext;
import com.oracle.objectfile.SectionName;
import com.oracle.dwarf.sections.StringListSection;
import com.oracle.debuginfo.writer.ArchitectureSupport;
import com.oracle.debuginfo.writer.DebugInfoWriter;
import com.oracle.debuginfo.writer.SourcePathSupport;
import com.oracle.debuginfo.writer.support.DebugInfoConfig;
import com.oracle.graal.pointsto.infrastructure.OriginalClassProvider;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.objectfile.BuildDependency;
import com.oracle.objectfile.LayoutDecision;
import com.oracle.objectfile.LayoutDecisionMap;
import com.oracle.objectfile.ObjectFile;
import com.oracle.svm.core.StaticFieldsSupport;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.code.SubstrateCallingConvention;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionType;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.meta.SubstrateObjectConstant;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.CompressedHub;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import jdk.graal.compiler.core.target.Backend;
import jdk.graal.compiler.debug.DebugContext;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.function.CodePointer;
import org.graalvm.nativeimage.c.struct.CPointerTo;
import org.graalvm.nativeimage.c.struct.CStruct;
import org.graalvm.nativeimage.c.struct.RawStructure;
import org.graalvm.nativeimage.AnnotationAccess;
import org.graalvm.word.PointerBase;
import org.graalvm.word.SignedWord;
import org.graalvm.word.WordBase;

/**
 * The writer extends the generic DebugInfoWriter, which drives section creation through
 * addSections, createDebugInfoBuilder and createDebugInfoFactory. The writer also supplies the
 * hosted-image answers through the overridden accessor methods at the end of the class. Its final
 * fields are captured once in the constructor and read by the inner builder through the enclosing
 * instance.
 */
public final class NativeImageDebugInfoWriter extends DebugInfoWriter {
    private final TargetDescription target;
    private final ObjectLayout objectLayout;
    private final HostedUniverse hostedUniverse;
    private final AnalysisUniverse analysisUniverse;
    private final RuntimeConfiguration runtimeConfiguration;
    private final NativeImageCodeCache codeCache;
    private final NativeImageHeap imageHeap;
    private final NativeLibraries nativeLibraries;
    /**
     * These are the heap entries of the two holder objects for static fields. The address of a
     * static field with a location is computed from the holder's address plus the field's
     * location. Object-kind fields use the object holder and all other kinds use the primitive
     * holder.
     */
    private final NativeImageHeap.ObjectInfo staticObjectFieldsInfo;
    private final NativeImageHeap.ObjectInfo staticPrimitiveFieldsInfo;
    private final List<Path> classpath;
    private final List<String> arguments;
    private final Path imagePath;
    /**
     * The shift of this encoding is used as the extend and shift amount wherever a compressed
     * reference must be decoded into an address.
     */
    private final CompressEncoding compressEncoding;
    /**
     * These are the object-header bits that createInstanceDie masks or shifts away when a hub
     * reference is decoded. A value of zero means there are no reserved bits to handle.
     */
    private final int reservedBitsMask;
    /**
     * referenceSize is the size of a heap reference in the object layout, which may be smaller
     * when references are compressed. pointerSize is the platform size of an Object-kind value.
     * Compressed-variant pointer DIEs use the first size and full-variant pointer DIEs use the
     * second.
     */
    private final byte referenceSize;
    private final byte pointerSize;

    public static class DebugOptions {
        /**
         * This option names a directory from which svmhelpers.py is read and embedded. When the
         * option is unset, the GDB scripts section is created with a null code string.
         */
        public static final HostedOptionKey<String> UseInlinedPythonHelper = new HostedOptionKey<>(null);
    }

    /**
     * TypeSizeKey is a value key of element type plus total byte size. The struct visitor uses it
     * so that every inline C array with the same component type and total size shares one
     * ArrayTypeDie.
     */
    public static final class TypeSizeKey {
        public final JavaType type;
        public final int size;

        public TypeSizeKey(JavaType type, int size) {
            this.type = type;
            this.size = size;
        }

        /**
         * The size and the type hash are combined with the usual prime 31 scheme. A null type
         * contributes 0, which keeps the result consistent with equals treating two null types as
         * equal.
         */
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + size;
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            return result;
        }

        /**
         * Equality requires the exact same runtime class, the same size and equal types, where two
         * null types count as equal. A subclass instance is never equal to a plain key.
         */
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
            final TypeSizeKey other = (TypeSizeKey) obj;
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

    @Platforms(Platform.HOSTED_ONLY.class)
    public NativeImageDebugInfoWriter(DebugContext debug, ObjectFile objectFile, RelocationContext sectionLayout,
                    Path imagePath, ObjectLayout objectLayout, MetaAccessProvider metaAccess,
                    NativeImageCodeCache codeCache, NativeImageHeap imageHeap,
                    HostedUniverse hostedUniverse, RuntimeConfiguration runtimeConfiguration,
                    TargetDescription target, NativeLibraries nativeLibraries, List<Path> classpath,
                    List<String> arguments, List<String> sourceRoots, Path outputPath) {
        // The architecture support is chosen from the target architecture before any field of this
        // class is assigned. The superclass must therefore not depend on the fields set below
        // during construction.
        super(debug, objectFile, sectionLayout, metaAccess, outputPath, sourceRoots, ArchitectureSupport.forArchitecture(target.arch));
        this.objectLayout = objectLayout;
        this.hostedUniverse = hostedUniverse;
        // The analysis universe is kept so that getSourcePath can map a resolved type back to its
        // Java class through the snippet reflection provider.
        this.analysisUniverse = hostedUniverse.getBigBang().getUniverse();
        this.runtimeConfiguration = runtimeConfiguration;
        this.codeCache = codeCache;
        this.imageHeap = imageHeap;
        // Both holder objects are looked up in the image heap once here. Their ObjectInfo
        // addresses become the base addresses for located static-field variables.
        this.staticObjectFieldsInfo = imageHeap.getObjectInfo(StaticFieldsSupport.getStaticObjectFields());
        this.staticPrimitiveFieldsInfo = imageHeap.getObjectInfo(StaticFieldsSupport.getStaticPrimitiveFields());
        this.nativeLibraries = nativeLibraries;
        this.classpath = classpath;
        this.arguments = arguments;
        this.imagePath = imagePath;
        this.target = target;
        this.compressEncoding = ReferenceAccess.singleton().getCompressEncoding();
        // The reference size comes from the configured object layout, while the pointer size comes
        // from the target's platform kind for Object. The two sizes may differ, so they are kept
        // apart.
        this.referenceSize = (byte) ConfigurationValues.getObjectLayout().getReferenceSize();
        this.pointerSize = getKindSize(JavaKind.Object);
        this.reservedBitsMask = Heap.getHeap().getObjectHeader().getReservedBitsMask();
    }

    /**
     * getKindSize maps a JavaKind to the platform kind of the target architecture and returns its
     * byte size, narrowed to a byte. For example, an Int kind maps to a 4-byte platform kind and
     * yields 4. Every DIE size in this class flows through this method.
     */
    private byte getKindSize(JavaKind kind) {
        return (byte) target.arch.getPlatformKind(kind).getSizeInBytes();
    }

    /**
     * After the superclass sections are added, ELF images also get an embedded helper-script
     * section and five string-list sections. These record the Java version, the GraalVM version,
     * the classpath, the build arguments and the system properties. Other object formats get only
     * the superclass sections.
     */
    @Override
    protected void addSections(List<DebugSection> sections) {
        super.addSections(sections);
        if (objectFile.getFormat() == ObjectFile.Format.ELF) {
            String name = "svmhelpers.py";
            String code = null;
            String useInlinedPythonHelper = DebugOptions.UseInlinedPythonHelper.getValue();
            // The helper is read from <option value>/svmhelpers.py as UTF-8. An IOException aborts
            // the build through shouldNotReachHere instead of silently embedding no script.
            if (useInlinedPythonHelper != null) {
                try {
                    byte[] fileData = Files.readAllBytes(Paths.get(useInlinedPythonHelper, name));
                    code = new String(fileData, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw VMError.shouldNotReachHere(e);
                }
            }
            sections.add(new GdbScriptsSection(objectFile, name, code));
            sections.add(new StringListSection(objectFile, "debug.svm.imagebuild.java.version",
                            Collections.singletonList(System.getProperty("java.version"))));
            sections.add(new StringListSection(objectFile, "debug.svm.imagebuild.version",
                            Collections.singletonList(System.getProperty("org.graalvm.version"))));
            sections.add(new StringListSection(objectFile, "debug.svm.imagebuild.classpath",
                            classpath.stream().map(Path::toString).collect(Collectors.toList())));
            sections.add(new StringListSection(objectFile, "debug.svm.imagebuild.arguments", arguments));
            // The properties are sorted by key string so that the section content does not depend
            // on the iteration order of Properties. Each entry is rendered as "key = value".
            List<String> sortedProperties = System.getProperties().entrySet().stream()
                            .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                            .map(entry -> entry.getKey() + " = " + entry.getValue())
                            .collect(Collectors.toList());
            sections.add(new StringListSection(objectFile, "debug.svm.imagebuild.java.properties", sortedProperties));
        }
    }

    @Override
    protected DebugInfoSection createDebugInfoBuilder(DebugLineSection descriptor) {
        // The builder is an inner class, so it reads the writer's layout, universe and heap fields
        // directly.
        return new DebugInfoBuilder(debug, objectFile, sectionLayout, descriptor);
    }

    @Override
    protected DebugInfoFactory createDebugInfoFactory() {
        return new DebugInfoFactory(debug, objectFile, sectionLayout, this);
    }

    /**
     * The builder creates and caches every type DIE in this unit. It registers a pointer or
     * typedef DIE before recursing into its members, so a self-referential type finds its own DIE
     * in the cache instead of looping. A compressed variant is always created before a full one,
     * because the hub member of every structure refers to the compressed variant of the hub type.
     */
    private final class DebugInfoBuilder extends DebugInfoSection {

        /**
         * This prefix marks the names of the compressed-reference variants so that a debugger can
         * tell them apart from the full-pointer structures of the same Java type.
         */
        private static final String PREFIX = "_z_.";
        /**
         * A value here is either a single TypeDie, used for word, primitive, C struct and C
         * pointer types, or a DiePair, used for array and instance types. The null key holds the
         * shared 4-byte "base" integer type.
         */
        private final Map<ResolvedJavaType, Object> typeDies;
        /**
         * This cache holds the element array DIEs, keyed by the array type, or by the hybrid class
         * for hybrid layouts. Both reference variants of a type share one entry.
         */
        private final Map<JavaType, TypeDie> arrayDies;
        /**
         * dieOwners maps a pointer or typedef DIE to the DIE it refers to. populate follows this
         * chain to add the referenced structures and pointers, which are not stored in typeDies,
         * to the unit.
         */
        private final Map<TypeDie, TypeDie> dieOwners;
        /**
         * This cache holds the fixed-length arrays that describe inline C array fields, so that
         * equal element type and size pairs produce a single DIE.
         */
        private final Map<TypeSizeKey, TypeDie> inlineArrayDies;
        private final ObjectFile.Element dataElement;
        private final ObjectFile.Element rodataElement;
        /**
         * Static fields are grouped by declaring class. Entries are removed as addFieldMembers
         * emits them, and populate requires the map to be empty at the end.
         */
        private final Map<HostedType, List<HostedField>> staticFieldsByType;

        DebugInfoBuilder(DebugContext debug, ObjectFile objectFile, RelocationContext sectionLayout, DebugLineSection descriptor) {
            super(debug, objectFile, sectionLayout, descriptor, NativeImageDebugInfoWriter.this);
            this.typeDies = new HashMap<>();
            this.arrayDies = new HashMap<>();
            this.dieOwners = new HashMap<>();
            this.inlineArrayDies = new HashMap<>();

            // The producer attribute needs the GraalVM version property. Without it, the build
            // fails here before any DIE is created.
            String producerVersion = System.getProperty("org.graalvm.version");
            JVMCIError.guarantee(producerVersion != null,
                            "Value used as DW_AT_producer attribute cannot be determined");
            // The producer string has the form "SVM_AOT <version> arch=<architecture name>".
            String producer = String.format("SVM_AOT %s arch=%s", producerVersion, target.arch.getName());
            // The compilation unit records the build's working directory, the image path as its
            // name, and Java as its language.
            getUnit().getDie().
                            setCompDir(System.getProperty("user.dir")).
                            withName(imagePath.toString()).
                            setLanguage(Language.DW_LANG_Java).
                            setProducer(producer);

            // The data and rodata elements are looked up by their format-specific section names.
            // getDependencies uses them to order this section's content after their address
            // decisions.
            dataElement = objectFile.elementForName(SectionName.DATA.getFormatDependentName(objectFile.getFormat()));
            rodataElement = objectFile.elementForName(SectionName.RODATA.getFormatDependentName(objectFile.getFormat()));
            staticFieldsByType = hostedUniverse.getFields().stream()
                            .filter(f -> Modifier.isStatic(f.getModifiers()))
                            .collect(Collectors.groupingBy(HostedField::getDeclaringClass));
        }

        @Override
        protected void populate() {
            // The superclass contents are populated first, and then the type DIEs are added on top
            // of them.
            super.populate();

            // consider all reachable types
            for (HostedType type : getHostedTypes()) {
                // Each type is requested as a full debug type. For array and instance types,
                // createTypeDie first builds the compressed variant, so both variants end up in
                // typeDies.
                typeDie(type, true);
            }
            // Every static field must have been emitted by the non-compressed structure of its
            // declaring class. A leftover entry means some class's full structure was never built,
            // and the build fails rather than dropping those fields.
            VMError.guarantee(staticFieldsByType.isEmpty(), "Incomplete debuginfo generation for static fields");
            if (!typeDies.isEmpty()) {
                List<TypeDie> dies = getAllDies();
                // With compressed references, one extra pointer DIE is added that points to a
                // "_z_.class" structure. That structure decodes with the encoding shift and holds
                // only the hub member.
                if (isCompressed()) {
                    PointerType pointerType = new PointerType(this);
                    pointerType.setByteSize(pointerSize);
                    ExprBuilder attr = ExprBuilder.create();
                    attr.extend(false, compressEncoding.getShift());
                    StructureType structType = new StructureType(this, attr);
                    structType.withName(PREFIX + "class");
                    addHubMember(structType);
                    dieOwners.put(pointerType, structType);
                    pointerType.setTargetType(structType);
                    dies.add(pointerType);
                }
                // Each collected DIE is added to the unit, and then the dieOwners chain is
                // followed until it ends. For example, a C pointer adds typedef, then the pointer;
                // an instance adds pointer, then structure. The owned DIEs are reachable only
                // through these chains.
                for (TypeDie die : dies) {
                    getUnit().getDie().addChild(die);

                    for (TypeDie owner = die; (owner = dieOwners.get(owner)) != null;) {
                        getUnit().getDie().addChild(owner);
                    }
                }
            }
        }

        @Override
        public Set<BuildDependency> getDependencies(Map<ObjectFile.Element, LayoutDecisionMap> decisionMaps) {
            // The section content must be decided only after the data and rodata virtual addresses
            // are known, so both decisions are added as dependencies of this section's content.
            Set<BuildDependency> deps = super.getDependencies(decisionMaps);
            LayoutDecision ourContent = decisionMaps.get(getElement()).getDecision(LayoutDecision.Kind.CONTENT);
            deps.add(BuildDependency.createOrGet(ourContent, decisionMaps.get(dataElement).getDecision(LayoutDecision.Kind.VADDR)));
            deps.add(BuildDependency.createOrGet(ourContent, decisionMaps.get(rodataElement).getDecision(LayoutDecision.Kind.VADDR)));
            return deps;
        }

        @Override
        public byte[] getOrDecideContent(Map<ObjectFile.Element, LayoutDecisionMap> alreadyDecided, byte[] contentHint) {
            // The text element's decided address and size are read as Integer values. For example,
            // address 0x400000 with size 0x1000 gives a unit pc range from 0x400000 to 0x401000.
            int code_address = (Integer) alreadyDecided.get(textElement).getDecidedValue(LayoutDecision.Kind.VADDR);
            int file_size = (Integer) alreadyDecided.get(textElement).getDecidedValue(LayoutDecision.Kind.SIZE);
            int code_start = code_address;
            int code_end = code_address + file_size;
            // The pc range is set before the superclass encodes the content, so that the unit DIE
            // carries the final range.
            getUnit().getDie().setPcRange(code_start, code_end);
            return super.getOrDecideContent(alreadyDecided, contentHint);
        }

        @Override
        protected TypeDie typeDie(JavaType type, boolean fullDebugType) {
            // Analysis types are mapped to their hosted counterparts, so both kinds share one
            // cache. Any other JavaType implementation is rejected.
            HostedType hostedType;
            if (type instanceof HostedType) {
                hostedType = (HostedType) type;
            } else if (type instanceof AnalysisType) {
                hostedType = hostedUniverse.lookup(type);
            } else {
                throw VMError.shouldNotReachHere("Access only through hosted universe.");
            }
            // A cache hit returns at once. Otherwise the DIE is created inside a "TypeDIECreation"
            // debug scope, and any throwable is passed through debug.handle.
            TypeDie die = lookupDie(hostedType, fullDebugType);
            if (die != null) {
                return die;
            }
            try (DebugContext.Scope scope = debug.scope("TypeDIECreation")) {
                TypeDie die1 = createTypeDie(hostedType, fullDebugType);
                return die1;
            } catch (Throwable ex) {
                throw debug.handle(ex);
            }
        }

        /**
         * lookupDie returns a single-variant DIE for either request. For a DiePair, it returns the
         * requested variant, which may still be null if only the other variant has been created so
         * far.
         */
        private TypeDie lookupDie(ResolvedJavaType type, boolean fullDebugType) {
            Object die = typeDies.get(type);
            if (die == null) {
                return null;
            }
            if (die instanceof TypeDie) {
                return (TypeDie) die;
            }
            assert die instanceof DiePair;
            DiePair pair = (DiePair) die;
            if (fullDebugType) {
                return pair.fullDie;
            } else {
                return pair.compressedDie;
            }
        }

        /**
         * putDie is only for single-variant types, and the assertion guards against registering
         * the same type twice.
         */
        private void putDie(ResolvedJavaType type, TypeDie die) {
            assert !typeDies.containsKey(type);
            typeDies.put(type, die);
        }

        /**
         * The pair is created on first use, and the selected slot is filled. true fills the full
         * variant and false fills the compressed variant. An existing plain TypeDie entry would
         * fail the assertion or the cast.
         */
        private void putDieSelected(ResolvedJavaType type, TypeDie die, boolean selected) {
            Object value = typeDies.computeIfAbsent(type, (t) -> new DiePair());
            assert value instanceof DiePair;
            DiePair pair = (DiePair) value;
            if (selected) {
                pair.fullDie = die;
            } else {
                pair.compressedDie = die;
            }
        }

        private Collection<HostedType> getHostedTypes() {
            return Collections.unmodifiableCollection(hostedUniverse.getTypes());
        }

        /**
         * getAllDies gathers plain DIEs, both filled variants of every pair, element arrays and
         * inline arrays. It returns a new mutable list, which populate then extends. The order
         * follows HashMap iteration.
         */
        private List<TypeDie> getAllDies() {
            List<TypeDie> result = new ArrayList<>();

            for (Object value : typeDies.values()) {
                if (value instanceof TypeDie) {
                    result.add((TypeDie) value);
                    continue;
                }
                assert value instanceof DiePair;
                DiePair pair = (DiePair) value;
                if (pair.compressedDie != null) {
                    result.add(pair.compressedDie);
                }
                if (pair.fullDie != null) {
                    result.add(pair.fullDie);
                }
            }
            result.addAll(arrayDies.values());
            result.addAll(inlineArrayDies.values());
            return result;
        }

        /**
         * The shared base type is a 4-byte signed integer named "base", created on the first call
         * and stored under the null key. It types array lengths and subrange bounds.
         */
        private TypeDie getBaseType() {
            BaseTypeDie baseType = (BaseTypeDie) lookupDie(null, false);
            if (baseType == null) {
                baseType = new BaseTypeDie(this);
                baseType.setByteSize((byte) 4).
                                setEncoding(Encoding.DW_ATE_signed).withName("base");
                putDie(null, baseType);
            }
            return baseType;
        }

        /**
         * The checks run in a fixed order: void yields null, word types are handled before
         * primitives, and the remaining types are arrays or instances. For a full request, the
         * compressed variant is built first if it is missing, because the struct and hub members
         * depend on compressed DIEs.
         */
        private TypeDie createTypeDie(ResolvedJavaType type, boolean fullDebugType) {
            JavaKind kind = getStorageKind2(type);
            if (kind == JavaKind.Void) {
                return null;
            } else if (metaAccess.lookupJavaType(WordBase.class).isAssignableFrom(type)) {
                return createWordDie(type);
            } else if (type.isPrimitive()) {
                return createPrimitiveBaseType(type);
            } else if (type.isArray()) {
                if (fullDebugType) {
                    if (lookupDie(type, false) == null) {
                        createArrayPointerDie(type, false);
                    }
                }
                return createArrayPointerDie(type, fullDebugType);
            } else {
                if (fullDebugType) {
                    if (lookupDie(type, false) == null) {
                        createInstanceDie(type, false);
                    }
                }
                return createInstanceDie(type, fullDebugType);
            }
        }

        /**
         * A primitive type becomes a base type whose size and encoding come from its storage kind.
         * For example, int becomes a 4-byte type named "int".
         */
        private TypeDie createPrimitiveBaseType(ResolvedJavaType type) {
            String name = type.toJavaName();
            debug.log("New BaseType for PrimitiveType %s", name);
            JavaKind kind = getStorageKind2(type);
            BaseTypeDie baseDie = new BaseTypeDie(this);
            baseDie.setByteSize(getKindSize(kind));
            baseDie.setEncoding(getEncoding(kind)).withName(name);
            putDie(type, baseDie);
            return baseDie;
        }

        private TypeDie createArrayPointerDie(ResolvedJavaType type, boolean fullDebugType) {
            String name = type.toJavaName();
            debug.log("New PointerType-to-StructureType for ArrayType %s", name);
            // baseSize is the offset of element 0 for this component kind in the object layout.
            JavaKind kind = getStorageKind2(type.getComponentType());
            int baseSize = getArrayBaseOffset(kind);
            PointerType pointerType = new PointerType(this);
            // The pointer is registered before the structure is built, so that an array type whose
            // elements refer back to it finds this DIE.
            pointerType.setByteSize(fullDebugType ? pointerSize : referenceSize);
            putDieSelected(type, pointerType, fullDebugType);

            ExprBuilder attr = ExprBuilder.create();
            // Only the compressed variant with compression enabled gets a decode step and a
            // prefixed name. attr is still empty here, so the first argument to extend is false.
            if (!fullDebugType && isCompressed()) {
                attr.extend(!attr.isEmpty(), compressEncoding.getShift());
                name = PREFIX + name;
            }
            StructureType structType = new StructureType(this, attr);
            structType.withName(name);
            // The structure size is the length offset plus one element of the component kind. For
            // example, a length offset of 8 with int elements would give 12.
            structType.setByteSize(getArrayElementOffset(kind));
            addHubMember(structType);

            MemberEntry lengthMember = new MemberEntry(this, ExprBuilder.create().
                            plusUconst(getArrayLengthOffset()));
            lengthMember.withName("__length__").
                            setType(getBaseType());
            structType.addChild(lengthMember);
            // The element array DIE is cached per array type, so both variants of the same array
            // type share it.
            TypeDie elementType = createArrayDie(type, type.getComponentType(), baseSize);
            MemberEntry arrayMember = new MemberEntry(this, ExprBuilder.create().
                            plusUconst(baseSize));
            arrayMember.withName("__array__").setType(elementType);
            structType.addChild(arrayMember);
            dieOwners.put(pointerType, structType);
            pointerType.setTargetType(structType);
            return pointerType;
        }

        /**
         * The subrange upper bound of -1 marks the length as unknown to the debugger. The element
         * DIE is reached by dereferencing at baseSize, and elements use the compressed variant of
         * the component type.
         */
        private TypeDie createArrayDie(ResolvedJavaType arrayType, JavaType componentType, int baseSize) {
            assert arrayType.isArray();
            ArrayTypeDie arrayDie = (ArrayTypeDie) arrayDies.get(arrayType);
            if (arrayDie != null) {
                return arrayDie;
            }
            SubrangeTypeDie subrange = new SubrangeTypeDie(this);
            subrange.setType(getBaseType());
            subrange.setUpperBound(-1);
            arrayDie = new ArrayTypeDie(this, ExprBuilder.create().derefOffset(baseSize));
            arrayDie.setType(typeDie(componentType, false));
            // The byte size set here is the size of one element's storage kind. For object
            // components, that is the platform Object size.
            arrayDie.setByteSize(getKindByteSize(getStorageKind2(componentType)));
            arrayDie.addChild(subrange);
            arrayDies.put(arrayType, arrayDie);
            return arrayDie;
        }

        private TypeDie createInstanceDie(ResolvedJavaType type, boolean fullDebugType) {
            debug.log("New PointerType-to-StructureType for InstanceType %s", type.toJavaName());
            PointerType pointerType = new PointerType(this);
            pointerType.setByteSize(fullDebugType ? pointerSize : referenceSize);
            // The pointer is registered first, so fields that refer to this same class resolve to
            // it during addFieldMembers.
            putDieSelected(type, pointerType, fullDebugType);

            ExprBuilder attr = ExprBuilder.create();
            VMError.guarantee(attr.isEmpty());
            // Without compression, only the DynamicHub structure gets an expression, which masks
            // the reserved header bits out of the hub reference.
            if (!isCompressed() && type.equals(getDynamicHubType())) {
                // uncompressed hub references: strip the reserved header bits
                attr.mask(reservedBitsMask);
                VMError.guarantee(!attr.isEmpty());
            }
            String name;
            ResolvedJavaType hubType = type;
            boolean insertSpecialPrefix = !fullDebugType && isCompressed();

            if (insertSpecialPrefix) {
                // For the compressed variant of the hub wrapper type, the decoding depends on
                // where the reserved bits lie. The structure is then named after DynamicHub and
                // lists DynamicHub's fields.
                boolean isHub = type.equals(getHubWrapperType());
                int encodingShift = compressEncoding.getShift();
                if (isHub) {
                    if (reservedBitsMask != 0) {
                        // Here every reserved bit lies below the encoding shift. For example, with
                        // shift 3 and mask 0x7, 0x7 >>> 3 is 0, so the value is shifted right by
                        // 3.
                        if (reservedBitsMask >>> encodingShift == 0) {
                            // all reserved bits lie within the low shift bits
                            attr.shr(encodingShift);
                        } else if (reservedBitsMask < objectLayout.getAlignment()) {
                            // all reserved bits lie below the object alignment
                            attr.mask(reservedBitsMask);
                        } else {
                            // In the remaining case the mask must be a run of low bits. For
                            // example, with shift 3, mask 0x3F and alignment 8, mask + 1 is 0x40,
                            // so the value is shifted right by log2(0x40) = 6.
                            assert encodingShift > 0 : "shift below results in a compressed value";
                            assert CodeUtil.isPowerOf2(reservedBitsMask + 1) : "only the lowest bits may be set";
                            attr.shr(CodeUtil.log2(reservedBitsMask + 1));
                        }
                    }
                    hubType = getDynamicHubType();
                }
                // The extend step is flagged true only when an earlier mask or shift was added to
                // the expression.
                attr.extend(!attr.isEmpty(), encodingShift);
                name = PREFIX + hubType.toJavaName();
            } else {
                name = hubType.toJavaName();
            }

            StructureType structType = new StructureType(this, attr);
            structType.withName(name);
            addHubMember(structType);
            // The compressed variant passes true, so static fields are attached only once, to the
            // full structure of the declaring class.
            addFieldMembers(hubType, structType, insertSpecialPrefix);
            dieOwners.put(pointerType, structType);
            pointerType.setTargetType(structType);
            return pointerType;
        }

        private void addHubMember(StructureType structType) {
            // The hub member sits at the layout's hub offset in every object and array structure
            // built here.
            MemberEntry hubMember = new MemberEntry(this, ExprBuilder.create().plusUconst(getHubOffset()));
            hubMember.withName("__hub__");
            // With compression enabled, the member is typed as the hub wrapper type. The exception
            // is a structure whose name equals the name the DynamicHub type reports, which uses
            // DynamicHub itself. Either way the compressed variant is requested.
            JavaType type = isCompressed() && !structType.getName().equals(getDynamicHubType().getName()) ? getHubWrapperType() : getDynamicHubType();
            hubMember.setType(typeDie(type, false));
            structType.addChild(hubMember);
        }

        private void addFieldMembers(ResolvedJavaType type, StructureType structType, boolean decodeCompressed) {
            HostedType hostedType = (HostedType) type;
            HybridLayout<?> hybridLayout = null;
            HostedField hybridArrayField = null;
            // Interfaces get the size of one Object kind in the layout. Hybrid classes get their
            // total size for zero array elements, and other classes get their instance size.
            if (hostedType.isInterface()) {
                structType.setByteSize(objectLayout.sizeInBytes(JavaKind.Object));
            } else if (HybridLayout.isHybrid(hostedType)) {
                hybridLayout = new HybridLayout<>((HostedInstanceClass) hostedType, objectLayout);
                hybridArrayField = hybridLayout.getArrayField();
                structType.setByteSize(NumUtil.safeToInt(hybridLayout.getTotalSize(0)));
            } else {
                structType.setByteSize(((HostedInstanceClass) hostedType).getInstanceSize());
            }

            // Only the full structure of the class emits static fields. remove ensures that each
            // field is emitted once and leaves the emptiness check in populate meaningful.
            if (!decodeCompressed) {
                List<HostedField> staticFields = staticFieldsByType.remove(hostedType);
                if (staticFields != null) {
                    for (HostedField staticField : staticFields) {
                        TypeDie staticMemberType = typeDie(staticField.getType(), false);
                        // A field with a location is described as a variable located at its holder
                        // object's address plus the field location. The shift settings tell the
                        // consumer how to decode it under compression.
                        if (staticField.hasLocation()) {
                            MemberEntry staticMember = new MemberEntry(this).withName(staticField.getName()).setType(staticMemberType);
                            structType.addChild(staticMember);
                            LocatedVariable relocation = new LocatedVariable(this, staticMember);
                            NativeImageHeap.ObjectInfo objectInfo;
                            if (staticField.getStorageKind() == JavaKind.Object) {
                                objectInfo = staticObjectFieldsInfo;
                            } else {
                                objectInfo = staticPrimitiveFieldsInfo;
                            }
                            relocation.setLocation(objectInfo.getAddress(staticField.getLocation()));
                            relocation.setShifted(isCompressed());
                            relocation.setShiftAmount(compressEncoding.getShift());
                            getUnit().getDie().addChild(relocation);
                        } else {
                            // A static field without a location is read as a constant with a null
                            // receiver. Primitive constants become constant variables, and object
                            // constants are emitted only when they live in the image heap.
                            JavaConstant constantValue = staticField.readValue(null);
                            if (constantValue.getJavaKind() != JavaKind.Object) {
                                MemberEntry staticMember;
                                structType.addChild(staticMember = new MemberEntry(this).withName(staticField.getName()).setType(staticMemberType));
                                ConstantVariable constant = new ConstantVariable(this, staticMember);
                                long l;
                                switch (constantValue.getJavaKind()) {
                                    case Double:
                                        // A double is stored as its raw 64-bit IEEE bit pattern.
                                        l = Double.doubleToLongBits(constantValue.asDouble());
                                        break;
                                    case Float:
                                        // Float values are stored with their 32-bit float bit
                                        // pattern, matching the 4-byte member type.
                                        l = Float.floatToIntBits(constantValue.asFloat());
                                        break;
                                    default:
                                        // The other primitive kinds are stored through asLong.
                                        l = constantValue.asLong();
                                        break;
                                }
                                constant.setConstValue(l);
                                getUnit().getDie().addChild(constant);
                            } else {
                                // An object constant that is absent from the image heap gets no
                                // member at all. A heap object is recorded at its own address and
                                // flagged as held in a register.
                                Object object = SubstrateObjectConstant.asObject(constantValue);
                                NativeImageHeap.ObjectInfo objectInfo = imageHeap.getObjectInfo(object);
                                if (objectInfo != null) {
                                    MemberEntry staticMember = new MemberEntry(this).withName(staticField.getName()).setType(staticMemberType);
                                    structType.addChild(staticMember);
                                    LocatedVariable relocation = new LocatedVariable(this, staticMember);
                                    relocation.setLocation(objectInfo.getAddress());
                                    relocation.setShifted(isCompressed());
                                    relocation.setShiftAmount(compressEncoding.getShift());
                                    relocation.setInRegister(true);
                                    getUnit().getDie().addChild(relocation);
                                }
                            }
                        }
                    }
                }
            }

            // The walk includes inherited instance fields. Fields without a location, and the
            // hybrid array field, which is described separately below, are skipped. Each member's
            // offset is the field's location in the object.
            for (HostedField field : hostedType.getInstanceFields(true)) {
                if (!field.hasLocation() || field.equals(hybridArrayField)) {
                    continue;
                }
                MemberEntry fieldMember = new MemberEntry(this, ExprBuilder.create().
                                plusUconst(field.getLocation()));
                fieldMember.withName(field.getName());
                fieldMember.setType(typeDie(field.getType(), false));
                structType.addChild(fieldMember);
            }

            // A hybrid class describes its embedded array with a length member at the layout's
            // array length offset and an element array at the hybrid layout's array base offset.
            if (hybridLayout != null) {
                HostedType componentType = hybridArrayField.getType().getComponentType();
                MemberEntry lengthMember = new MemberEntry(this, ExprBuilder.create().
                                plusUconst(objectLayout.getArrayLengthOffset()));
                lengthMember.withName("__hybrid_array_length__").
                                setType(getBaseType());
                structType.addChild(lengthMember);

                TypeDie elementType = createHybridArrayDie(hostedType, hybridLayout, componentType);
                MemberEntry arrayMember = new MemberEntry(this, ExprBuilder.create().
                                plusUconst(hybridLayout.getArrayBaseOffset()));
                arrayMember.withName("__hybrid_array__").setType(elementType);
                structType.addChild(arrayMember);
            }
        }

        /**
         * This works like createArrayDie, but the cache key is the hybrid class and the element
         * DIE is read at the hybrid layout's array base offset.
         */
        private TypeDie createHybridArrayDie(HostedType hybridType, HybridLayout<?> hybridLayout, HostedType componentType) {
            ArrayTypeDie arrayDie = (ArrayTypeDie) arrayDies.get(hybridType);
            if (arrayDie != null) {
                return arrayDie;
            }
            SubrangeTypeDie subrange = new SubrangeTypeDie(this);
            subrange.setType(getBaseType());
            subrange.setUpperBound(-1);
            arrayDie = new ArrayTypeDie(this, ExprBuilder.create().
                            derefOffset(hybridLayout.getArrayBaseOffset())).
                            setType(typeDie(componentType, false)).
                            setByteSize(getKindByteSize(componentType.getStorageKind()));
            arrayDie.addChild(subrange);
            arrayDies.put(hybridType, arrayDie);
            return arrayDie;
        }

        private TypeDie createWordDie(ResolvedJavaType type) {
            // @CPointerTo becomes a typedef to a pointer, and @CStruct or @RawStructure becomes a
            // pointer to a structure. Any other word type becomes a base type of Long size.
            if (AnnotationAccess.isAnnotationPresent(type, CPointerTo.class)) {
                return createCPointerDie(type);
            } else if (AnnotationAccess.isAnnotationPresent(type, CStruct.class) || AnnotationAccess.isAnnotationPresent(type, RawStructure.class)) {
                return createStructDie(type);
            }
            Encoding encoding = null;
            // CodePointer is checked first and always yields an address encoding. After that,
            // PointerBase also yields an address, SignedWord yields signed, and everything else
            // yields unsigned.
            if (metaAccess.lookupJavaType(CodePointer.class).isAssignableFrom(type)) {
                encoding = Encoding.DW_ATE_address;
            }
            String name = type.toJavaName();
            debug.log("New BaseType for WordType %s", name);
            if (encoding == null) {
                if (metaAccess.lookupJavaType(PointerBase.class).isAssignableFrom(type)) {
                    encoding = Encoding.DW_ATE_address;
                } else if (metaAccess.lookupJavaType(SignedWord.class).isAssignableFrom(type)) {
                    encoding = Encoding.DW_ATE_signed;
                } else {
                    encoding = Encoding.DW_ATE_unsigned;
                }
            }
            BaseTypeDie baseType = new BaseTypeDie(this);
            baseType.setByteSize(getKindSize(JavaKind.Long)).setEncoding(encoding).withName(name);
            putDie(type, baseType);
            return baseType;
        }

        private TypeDie createCPointerDie(ResolvedJavaType type) {
            String name = type.toJavaName();
            debug.log("New @CPointer DIE for %s", name);
            // typedef to a pointer to the pointed-to type
            PointerType pointerTarget = new PointerType(this);
            // The typedef is cached before the pointed-to type is resolved, so a pointer type that
            // refers to itself terminates.
            TypedefDie pointerDef = new TypedefDie(this, pointerTarget);
            putDie(type, pointerDef);
            PointerTypeInfoVisitor infoVisitor = new PointerTypeInfoVisitor().analyze(type);
            // The typedef name combines the pointed-to name from the native info with the Java
            // name. The element type falls back to byte when no matching accessor exists.
            pointerDef.setName(String.format("CPointer(%s) %s", infoVisitor.getPointerToName(), name));
            TypeDie fieldTypeDie = typeDie(infoVisitor.getFieldType(), false);
            assert fieldTypeDie != null;
            pointerTarget.setByteSize(getKindSize(JavaKind.Object));
            pointerTarget.setTargetType(fieldTypeDie);
            // The typedef owns the pointer. The pointed-to DIE comes from typeDie, so it is
            // already in typeDies and needs no owner link.
            dieOwners.put(pointerDef, pointerTarget);
            return pointerDef;
        }

        private TypeDie createStructDie(ResolvedJavaType type) {
            String name = type.toJavaName();
            debug.log("New struct DIE for %s", name);
            PointerType pointerType = new PointerType(this);
            pointerType.setByteSize(getKindSize(JavaKind.Object));
            // The pointer is cached before the fields are visited, so a field that refers back to
            // this struct finds it.
            putDie(type, pointerType);
            StructureType structDie = new StructureType(this, null);
            if (AnnotationAccess.isAnnotationPresent(type, CStruct.class)) {
                structDie.withName("CStruct " + name);
            } else if (AnnotationAccess.isAnnotationPresent(type, RawStructure.class)) {
                structDie.withName("RawStructure " + name);
            }
            dieOwners.put(pointerType, structDie);
            // The members come from the native library's element info. A type without info gets an
            // empty named structure.
            ElementInfo elementInfo = nativeLibraries.findElementInfo(type);
            if (elementInfo != null) {
                final class StructFieldVisitor extends InfoTreeVisitor {
                    @Override
                    protected void visitStructFieldInfo(StructFieldInfo field) {
                        String fieldName = field.getName();
                        Integer fieldOffset = (Integer) field.getOffsetInfo().getProperty();
                        int fieldSize = (Integer) field.getSizeInfo().getProperty();
                        debug.log("Visit StructFieldInfo name: %s size: %d", fieldName, fieldSize);
                        TypeDie fieldDie = null;
                        ResolvedJavaType fieldType = null;
                        ResolvedJavaType getterSetterFieldType = null;
                        for (ElementInfo child : field.getChildren()) {
                            if (child instanceof AccessorInfo) {
                                AccessorInfo accessorInfo = (AccessorInfo) child;
                                if (accessorInfo.getAccessorKind() == AccessorInfo.AccessorKind.ADDRESS) {
                                    debug.log("Found CFieldAddress: check return type ...");
                                    fieldType = (ResolvedJavaType) accessorInfo.getReturnType();
                                    debug.log("Field type of CFieldAddress field is %s", fieldType);
                                    break;
                                }
                            }
                        }
                        if (fieldType == null) {
                            for (ElementInfo child : field.getChildren()) {
                                if (child instanceof AccessorInfo) {
                                    AccessorInfo accessorInfo = (AccessorInfo) child;
                                    if (accessorInfo.getAccessorKind() != AccessorInfo.AccessorKind.GETTER) {
                                        continue;
                                    }
                                    debug.log("Found getter: check return type ...");
                                    JavaType returnType = accessorInfo.getReturnType();
                                    if (getKindSize(returnType.getJavaKind()) == fieldSize) {
                                        debug.log("Getter type size matches -> use return type as fieldType");
                                        getterSetterFieldType = (ResolvedJavaType) returnType;
                                        break;
                                    }
                                }
                            }
                            if (getterSetterFieldType == null) {
                                for (ElementInfo child : field.getChildren()) {
                                    if (child instanceof AccessorInfo) {
                                        AccessorInfo accessorInfo = (AccessorInfo) child;
                                        if (accessorInfo.getAccessorKind() != AccessorInfo.AccessorKind.SETTER) {
                                            continue;
                                        }
                                        debug.log("Found setter: check parameter type ...");
                                        JavaType valueParamterType = accessorInfo.getValueParameterType();
                                        if (getKindSize(valueParamterType.getJavaKind()) == fieldSize) {
                                            debug.log("Setter type size matches -> use parameter type as fieldType");
                                            getterSetterFieldType = (ResolvedJavaType) valueParamterType;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (fieldType != null) {
                            // An ADDRESS accessor returning a @CPointerTo type describes an inline
                            // array. The element count is the field size divided by the element
                            // size. For example, a 16-byte field of 4-byte elements gives 4
                            // elements, with an upper bound of 3.
                            if (fieldType.getAnnotation(CPointerTo.class) != null) {
                                JavaType proxyComponentType = new PointerTypeInfoVisitor().analyze(fieldType).getFieldType();
                                assert fieldSize % getKindSize(proxyComponentType.getJavaKind()) == 0;
                                int numElements = fieldSize / getKindSize(proxyComponentType.getJavaKind());
                                debug.log("New inline array of elements of type: %s, numElems: %d", proxyComponentType, numElements);
                                final TypeSizeKey containerKey = new TypeSizeKey(proxyComponentType, fieldSize);
                                fieldDie = inlineArrayDies.get(containerKey);
                                if (fieldDie == null) {
                                    ArrayTypeDie containerDie = new ArrayTypeDie(DebugInfoBuilder.this, null)
                                                    .setType(typeDie(containerKey.type, false)).setByteSize(containerKey.size);
                                    SubrangeTypeDie containerSubrange = new SubrangeTypeDie(DebugInfoBuilder.this);
                                    containerSubrange.setType(getBaseType());
                                    containerSubrange.setUpperBound(numElements - 1);
                                    containerDie.addChild(containerSubrange);
                                    inlineArrayDies.put(containerKey, containerDie);
                                    fieldDie = containerDie;
                                }
                            } else {
                                // Otherwise the ADDRESS type must be a C struct. The member uses
                                // the owned structure DIE rather than the pointer, so the struct
                                // is shown embedded at the field offset.
                                assert fieldType.getAnnotation(CStruct.class) != null || fieldType.getAnnotation(RawStructure.class) != null;
                                TypeDie fieldTypeDie = typeDie(fieldType, false);
                                fieldDie = DebugInfoBuilder.this.dieOwners.get(fieldTypeDie);
                            }
                        } else if (getterSetterFieldType != null) {
                            fieldDie = typeDie(getterSetterFieldType, false);
                        }
                        // A field with no usable ADDRESS, getter or setter type is left out of the
                        // structure.
                        if (fieldDie == null) {
                            debug.log("Skip field: No usable typeinfo for member found");
                            return;
                        }
                        MemberEntry fieldDef = new MemberEntry(DebugInfoBuilder.this, ExprBuilder.create().
                                        plusUconst(fieldOffset));
                        fieldDef.withName(fieldName);
                        fieldDef.setType(fieldDie);
                        debug.log("New struct member DIE name: %s type: %s", fieldName, fieldDie);
                        structDie.addChild(fieldDef);
                    }
                }

                StructFieldVisitor visitor = new StructFieldVisitor();
                elementInfo.accept(visitor);
            }
            pointerType.setTargetType(structDie);
            return pointerType;
        }

        /**
         * The visitor records the pointed-to element's name and size. It then picks a getter
         * return type whose kind size matches, falling back to a matching setter value type.
         */
        private final class PointerTypeInfoVisitor extends InfoTreeVisitor {
            private JavaType fieldType;
            private String pointerToName;
            private int pointerToSize;

            @Override
            protected void visitPointerToInfo(PointerToInfo pointerToInfo) {
                pointerToName = pointerToInfo.getName();
                pointerToSize = (Integer) pointerToInfo.getSizeInfo().getProperty();
                debug.log("New @CPointer DIE has PointerToInfo name to %s of size %d", pointerToName, pointerToSize);
                for (ElementInfo child : pointerToInfo.getChildren()) {
                    if (child instanceof AccessorInfo) {
                        AccessorInfo accessorInfo = (AccessorInfo) child;
                        if (accessorInfo.getAccessorKind() != AccessorInfo.AccessorKind.GETTER) {
                            continue;
                        }
                        debug.log("Found getter: check return type ...");
                        JavaType returnType = accessorInfo.getReturnType();
                        if (getKindSize(returnType.getJavaKind()) == pointerToSize) {
                            debug.log("Getter type size matches -> use return type as fieldType");
                            fieldType = returnType;
                            break;
                        }
                    }
                }
                if (fieldType == null) {
                    for (ElementInfo child : pointerToInfo.getChildren()) {
                        if (child instanceof AccessorInfo) {
                            AccessorInfo accessorInfo = (AccessorInfo) child;
                            if (accessorInfo.getAccessorKind() != AccessorInfo.AccessorKind.SETTER) {
                                continue;
                            }
                            debug.log("Found setter: check parameter type ...");
                            JavaType valueParamterType = accessorInfo.getValueParameterType();
                            if (getKindSize(valueParamterType.getJavaKind()) == pointerToSize) {
                                debug.log("Setter type size matches -> use parameter type as fieldType");
                                fieldType = valueParamterType;
                                break;
                            }
                        }
                    }
                }
            }

            private JavaType getFieldType() {
                if (fieldType == null) {
                    fieldType = metaAccess.lookupJavaType(byte.class);
                }
                return fieldType;
            }

            private Object getPointerToName() {
                return pointerToName;
            }

            /**
             * analyze resets the chosen type and the name before each use, so one instance can be
             * reused. A type with no element info keeps the defaults, and getFieldType then gives
             * byte.
             */
            private PointerTypeInfoVisitor analyze(JavaType type) {
                fieldType = null;
                pointerToName = "";
                ElementInfo elementInfo = nativeLibraries.findElementInfo((ResolvedJavaType) type);
                if (elementInfo != null) {
                    elementInfo.accept(this);
                }
                return this;
            }
        }

        private byte getKindByteSize(JavaKind kind) {
            return getKindSize(kind);
        }

        /**
         * This offset is the length offset plus one element of the kind. createArrayPointerDie
         * uses it as the array structure's byte size.
         */
        private int getArrayElementOffset(JavaKind kind) {
            return getArrayLengthOffset() + getKindSize(kind);
        }

        private JavaKind getStorageKind2(JavaType type) {
            // Analysis types answer directly. Any other type is cast to HostedType, so a different
            // implementation would throw a ClassCastException.
            return type instanceof AnalysisType ? ((AnalysisType) type).getStorageKind() : ((HostedType) type).getStorageKind();
        }

        private int getArrayBaseOffset(JavaKind kind) {
            return objectLayout.getArrayBaseOffset(kind);
        }

        private int getArrayLengthOffset() {
            return objectLayout.getArrayLengthOffset();
        }

        private int getHubOffset() {
            return objectLayout.getHubOffset();
        }

        private ResolvedJavaType getDynamicHubType() {
            return metaAccess.lookupJavaType(DynamicHub.class);
        }

        private ResolvedJavaType getHubWrapperType() {
            return metaAccess.lookupJavaType(CompressedHub.class);
        }
    }

    /**
     * DiePair holds the two reference variants of one array or instance type. Either slot stays
     * null until that variant is requested.
     */
    private static final class DiePair {
        TypeDie fullDie;
        TypeDie compressedDie;
    }

    @Override
    public Map<? extends ResolvedJavaMethod, CompilationResult> getCompilations() {
        return codeCache.getCompilations();
    }

    @Override
    public CallingConvention getCallingConvention(ResolvedJavaMethod m, JavaType returnType, JavaType[] argumentTypes) {
        // The backend and its register configuration are chosen per method. Entry points use the
        // native callee convention, and all other methods use the Java callee convention.
        SubstrateBackend backend = runtimeConfiguration.lookupBackend(m);
        RegisterConfig registerConfig = ((Backend) backend).getProviders().getCodeCache().getRegisterConfig();
        SubstrateCallingConventionType callingConventionType = ((SharedMethod) m).isEntryPoint() ? SubstrateCallingConventionType.NativeCallee : SubstrateCallingConventionType.JavaCallee;
        return registerConfig.getCallingConvention(callingConventionType, returnType, argumentTypes, backend);
    }

    @Override
    public int getCodeOffset(ResolvedJavaMethod m) {
        return ((HostedMethod) m).getCodeAddressOffset();
    }

    @Override
    public ResolvedJavaMethod unwrapMethod(ResolvedJavaMethod m) {
        // The hosted method is unwrapped two levels. A substitution reports the annotated method,
        // so the debug info names the method that carries the substitution annotation.
        HostedMethod hostedMethod = (HostedMethod) m;
        // substitutions resolve to the annotated method
        if (hostedMethod.wrapped.wrapped instanceof SubstitutionMethod) {
            return ((SubstitutionMethod) hostedMethod.wrapped.wrapped).getAnnotated();
        }
        return hostedMethod.wrapped.wrapped;
    }

    @Override
    public DebugInfoConfig getImageSingletons() {
        return ImageSingletons.lookup(DebugInfoConfig.class);
    }

    @Override
    public JavaKind[] getArgumentKinds(CallingConvention callingConvention) {
        SubstrateCallingConvention cc = (SubstrateCallingConvention) callingConvention;
        return cc.getArgumentStorageKinds();
    }

    @Override
    public CompressEncoding getReferenceEncoding() {
        // The encoding is re-queried from the ReferenceAccess singleton, which is the same source
        // as the compressEncoding field.
        return ReferenceAccess.singleton().getCompressEncoding();
    }

    /**
     * The loop climbs enclosing types until none is left. If resolving an enclosing type throws a
     * LinkageError, the last type reached is used instead.
     */
    private static ResolvedJavaType getOutermostType(ResolvedJavaType thisType) {
        ResolvedJavaType outer = thisType;
        try {
            while (outer.getEnclosingType() != null) {
                outer = (ResolvedJavaType) outer.getEnclosingType();
            }
        } catch (LinkageError e) {
            // enclosing type not resolvable: use the outermost type found so far
        }
        return outer;
    }

    @Override
    public String getSourcePath(ResolvedJavaMethod m) {
        // The path is computed for the outermost enclosing type, so nested classes map to their
        // top-level class's source file.
        ResolvedJavaType thisType = getOutermostType(m.getDeclaringClass());
        Class<?> javaClass = OriginalClassProvider.getJavaClass(analysisUniverse.getOriginalSnippetReflection(), thisType);
        StringBuilder sb = new StringBuilder();
        // A non-empty class-loader prefix becomes the first path component.
        String loaderName = SourcePathSupport.classLoaderPrefix(javaClass);
        if (loaderName != null && !loaderName.isEmpty()) {
            sb.append(loaderName).append(File.separatorChar);
        }
        String name = javaClass.getName();
        // The package is the class name up to the last dot. For example, "com.example.Outer" with
        // source file Outer.java gives "com/example/Outer.java" when the separator is '/'. In the
        // default package, lastIndexOf returns -1, clamped to 0, so the path is just the file
        // name.
        int lastDot = Math.max(0, name.lastIndexOf('.'));
        String pkgName = name.substring(0, lastDot).replace('.', File.separatorChar);
        if (pkgName.length() > 0) {
            sb.append(pkgName).append(File.separatorChar);
        }
        return sb.append(thisType.getSourceFileName()).toString();
    }

    @Override
    public boolean isForeignCallTarget(Call call) {
        // A call counts as a foreign call when its target hosted method carries the
        // SubstrateForeignCallTarget annotation.
        return ((HostedMethod) call.target).getAnnotation(SubstrateForeignCallTarget.class) != null;
    }
}
