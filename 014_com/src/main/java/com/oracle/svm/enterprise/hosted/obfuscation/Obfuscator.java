/*
 * Assigns generated names to modules, packages, classes, source files, methods and fields, storing
 * each in a per-kind map so a repeated original gets the same replacement. Every encode method
 * first asks the ignore list and returns its input unchanged when the symbol is out of scope or
 * its action forbids renaming; class encoding may also encode the package. After
 * setAnalysisUniverse, rendering the JSON mapping or the summary first prunes the maps to
 * reachable symbols and records counts. From then on, any encode call fails ensureNotFinalized.
 * New names come from one generator under a lock and are redrawn while they hit a denylist.
 */
package com.oracle.svm.enterprise.hosted.obfuscation;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.core.encoder.SymbolEncoder;
import com.oracle.svm.core.jni.access.JNIAccessibleField;
import com.oracle.svm.core.jni.access.JNIReflectionDictionary;
import com.oracle.svm.enterprise.hosted.obfuscation.ObfuscationUtils.TypeWithArrayDepth;
import com.oracle.svm.hosted.ProgressReporter;
import com.oracle.svm.hosted.reflect.ReflectionDataBuilder;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits.BuildtimeAccessOnly;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits.NoLayeredCallbacks;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.VMError;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import jdk.graal.compiler.util.json.JsonBuilder.ArrayBuilder;
import jdk.graal.compiler.util.json.JsonBuilder.ObjectBuilder;
import jdk.graal.compiler.util.json.JsonWriter;

import org.graalvm.collections.Pair;
import org.graalvm.collections.UnmodifiableMapCursor;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.impl.RuntimeReflectionSupport;

@SingletonTraits(access = BuildtimeAccessOnly.class, layeredCallbacks = NoLayeredCallbacks.class)
final class Obfuscator implements SymbolEncoder {

    private final ObfuscationData obfuscationData;
    /**
     * Serves as the denylist for module names, so a generated module name never equals a module
     * name in this set.
     */
    private final Set<String> allModuleNames;
    private final ObfuscationIgnoreList ignoreList;
    /**
     * Maps each package of a reachable class to that package's simple class names; encodeClassName
     * uses the set for the class's package as a denylist.
     */
    private final Map<String, Set<String>> packageToSimpleClassNames;

    // Used for rendering the obfuscation mapping JSON file.
    private record ClassName(String packageName, String simpleName) implements Comparable<ClassName> {

        private static final String emptyPackageName = "";

        /**
         * Omits the dot when the package is null or emptyPackageName, so
         * ClassName(emptyPackageName, "Foo") renders as "Foo" and ClassName("a.b", "C") as
         * "a.b.C".
         */
        String getName() {
            assert simpleName != null;
            return (packageName == null || packageName.equals(emptyPackageName) ? "" : packageName + ".") + simpleName;
        }

        /**
         * The simple name is everything after the last dot, so "a.b.C$D" gives "C$D"; the package
         * comes from getPackageName, or emptyPackageName when it yields nothing.
         */
        static ClassName create(String className) {
            int pos = className.lastIndexOf('.');
            String packageName = ObfuscationUtils.getPackageName(className).orElse(emptyPackageName);
            String simpleName = pos >= 0 ? className.substring(pos + 1) : className;
            return new ClassName(packageName, simpleName);
        }

        @Override
        public int compareTo(ClassName o) {
            return getName().compareTo(o.getName());
        }
    }

    // A symbol qualified by the name of the class it belongs to.
    private record ClassNamespace(String className, String word) implements Comparable<ClassNamespace> {

        /**
         * Both checks fail fast; the word check's message names the class to show which symbol was
         * null.
         */
        static ClassNamespace create(Class<?> clazz, String word) {
            Objects.requireNonNull(clazz);
            Objects.requireNonNull(word, "word was null for class " + clazz.getName());
            return new ClassNamespace(clazz.getName(), word);
        }

        @Override
        public String toString() {
            // Example: className "a.B" and word "m" give "a.B.m"; compareTo orders by this text.
            return className + '.' + word;
        }

        @Override
        public int compareTo(ClassNamespace o) {
            return toString().compareTo(o.toString());
        }
    }

    /**
     * Counts of reachable in-scope symbols per kind, captured once during pruning; fields keeps
     * the set itself because getFieldRatio intersects it with JNI and reflection registrations.
     */
    private record ReachableInScopeSymbols(int modules, int packages, int sourceFiles, int types, int methods, Set<ClassNamespace> fields) {
    }

    /**
     * One generator serves all maps; each loop pass in generateSymbol draws one candidate from it.
     */
    private final ObfuscatedSymbolGenerator symbolGenerator = new ObfuscatedSymbolGenerator();

    // Maps between original and obfuscated symbols.
    private final Map<ClassNamespace, String> sourceFileMap = new HashMap<>();
    private final Map<String, String> moduleMap = new HashMap<>();
    private final Map<String, String> packageMap = new HashMap<>();
    private final Map<ClassName, String> typeMap = new HashMap<>();
    private final Map<ClassNamespace, String> methodMap = new HashMap<>();
    private final Map<ClassNamespace, String> fieldMap = new HashMap<>();

    // Used for filling the obfuscation mapping JSON file and obfuscation summary.
    private AnalysisUniverse universe;
    /**
     * A non-null value marks the instance as finalized: pruning has happened and
     * ensureNotFinalized refuses further encoding.
     */
    private ReachableInScopeSymbols reachableInScopeSymbols;

    Obfuscator(ObfuscationData data, ObfuscationIgnoreList ignoreList) {
        this.obfuscationData = data;
        this.allModuleNames = data.allModuleNames();
        this.ignoreList = ignoreList;
        // Computed once at construction from the reachable classes and not updated afterwards.
        this.packageToSimpleClassNames = computePackageNameToClassNamesMap(data.reachableClasses());
    }

    @Override
    public String encodeModule(String moduleName) {
        ensureNotFinalized();
        // Null passes through; only an in-scope module whose action is FULL gets a new name.
        if (moduleName == null || ignoreList.isModuleOutOfScope(moduleName) || ignoreList.getModuleObfuscationAction(moduleName) != ObfuscationAction.FULL) {
            return moduleName;
        }
        return generateSymbol(moduleMap, moduleName, allModuleNames);
    }

    @Override
    public String encodePackage(String packageName) {
        ensureNotFinalized();
        // Null and empty package names are returned as they are, so a class with no package keeps
        // no package prefix.
        if (packageName == null || packageName.isEmpty() || ignoreList.isPackageOutOfScope(packageName) || ignoreList.getPackageObfuscationAction(packageName) != ObfuscationAction.FULL) {
            return packageName;
        }
        return generateSymbol(packageMap, packageName);
    }

    @Override
    public String encodeClass(String className) {
        ensureNotFinalized();
        // Empty for null, unparseable or out-of-scope names, which are all returned unchanged.
        Optional<TypeWithArrayDepth> optionalTypeWithArrayDepth = classNameToEncode(className);
        if (optionalTypeWithArrayDepth.isEmpty()) {
            return className;
        }

        TypeWithArrayDepth typeWithArrayDepth = optionalTypeWithArrayDepth.get();
        // Array descriptors keep their brackets and the L...; wrapper, and only the element class
        // is renamed. Example: "[[La.B;" has depth 2, so the result is "[[L" plus the encoded
        // element name plus ";".
        if (typeWithArrayDepth.isArrayType()) {
            assert className.charAt(typeWithArrayDepth.depth()) == 'L' && className.endsWith(";");
            return "[".repeat(typeWithArrayDepth.depth()) + 'L' + encodeClassName(typeWithArrayDepth.strippedName()) + ';';
        } else {
            // A non-array name must equal its stripped form, as the assertion checks.
            assert className.equals(typeWithArrayDepth.strippedName());
            return encodeClassName(typeWithArrayDepth.strippedName());
        }
    }

    private Optional<TypeWithArrayDepth> classNameToEncode(String className) {
        if (className == null) {
            return Optional.empty();
        }
        // createWithCheck is empty for names it cannot parse.
        Optional<TypeWithArrayDepth> optionalStrippedName = TypeWithArrayDepth.createWithCheck(className);
        if (optionalStrippedName.isEmpty()) {
            // invalid class name
            return Optional.empty();
        }
        TypeWithArrayDepth typeWithArrayDepth = optionalStrippedName.get();
        // Scope is judged on the stripped element name, so an array of an out-of-scope class stays
        // untouched.
        if (ignoreList.isClassOutOfScope(typeWithArrayDepth.strippedName())) {
            return Optional.empty();
        }
        return Optional.of(typeWithArrayDepth);
    }

    public String encodeSourceFile(String sourceFileName, Class<?> clazz) {
        ensureNotFinalized();
        // The source file names already in the class's package form the denylist; a package
        // missing from the metadata gets an empty denylist.
        PackageMetadata packageMetadata = obfuscationData.packageNameToMetadata().get(clazz.getPackageName());
        return encodeSymbolRelatedToClass(sourceFileName, clazz, sourceFileMap, packageMetadata != null ? packageMetadata.sourceFileNames() : Set.of());
    }

    public String encodeMethod(String methodName, Class<?> clazz) {
        ensureNotFinalized();
        return encodeSymbolRelatedToClass(methodName, clazz, methodMap);
    }

    public String encodeField(String fieldName, Class<?> clazz) {
        ensureNotFinalized();
        return encodeSymbolRelatedToClass(fieldName, clazz, fieldMap);
    }

    private String encodeSymbolRelatedToClass(String symbol, Class<?> clazz, Map<ClassNamespace, String> map) {
        return encodeSymbolRelatedToClass(symbol, clazz, map, Set.of());
    }

    private String encodeSymbolRelatedToClass(String symbol, Class<?> clazz, Map<ClassNamespace, String> map, Set<String> denylist) {
        // A null symbol passes through. Keys include the class name, so the same method name in
        // two classes gets two independent replacements.
        if (symbol == null || ignoreList.isClassOutOfScope(clazz.getName())) {
            return symbol;
        }
        TypeWithArrayDepth typeWithArrayDepth = TypeWithArrayDepth.create(clazz.getName());
        // Only NONE blocks renaming of members; any other action allows it.
        if (ignoreList.getClassObfuscationAction(typeWithArrayDepth.strippedName()) == ObfuscationAction.NONE) {
            return symbol;
        }
        // Reuses the stored name when this class and symbol pair was encoded before.
        return generateSymbol(map, ClassNamespace.create(clazz, symbol), denylist);
    }

    public void setAnalysisUniverse(AnalysisUniverse universe) {
        this.universe = universe;
    }

    String renderObfuscationMappings() {
        // Pruning first keeps the JSON to reachable symbols and also finalizes the instance.
        pruneUnreachableMappings();
        var mappingRenderer = new ObfuscationMappingRenderer();
        return mappingRenderer.renderMappings();
    }

    List<ObfuscationInformation.SummaryEntry> getObfuscationSummary() {
        pruneUnreachableMappings();
        var summaryBuilder = new ObfuscationSummary();
        return summaryBuilder.getObfuscationSummary();
    }

    private void pruneUnreachableMappings() {
        VMError.guarantee(universe != null, "The AnalysisUniverse must be set via 'setAnalysisUniverse' before calling 'renderObfuscationMappings' or 'getObfuscationSummary'.");
        // Runs its work once; whichever of rendering or summary comes second reuses the earlier
        // result.
        if (reachableInScopeSymbols != null) {
            // mappings are already pruned
            return;
        }

        Set<String> modulesToConsider = new HashSet<>();
        Set<String> packagesToConsider = new HashSet<>();
        Set<ClassNamespace> sourceFilesToConsider = new HashSet<>();

        // Keeps the reachable types that classNameToEncode accepts, meaning parseable and in
        // scope; the method and field filters below reuse this list.
        List<AnalysisType> reportedReachableTypes = ProgressReporter.reportedReachableTypes(universe).stream().filter(t -> classNameToEncode(t.toClassName()).isPresent()).toList();

        Set<ClassName> typesToConsider = reportedReachableTypes.stream().map(t -> ClassName.create(t.toClassName())).collect(Collectors.toUnmodifiableSet());
        reportedReachableTypes.forEach(t -> {
            Module module = t.getJavaClass().getModule();
            // Unnamed modules are skipped, as they have no name to map.
            if (module != null && module.isNamed()) {
                modulesToConsider.add(module.getName());
            }

            // The array prefix is stripped before taking the package, so an array counts toward
            // its element's package.
            String packageName = ClassName.create(TypeWithArrayDepth.create(t.toClassName()).strippedName()).packageName();
            if (!packageName.isEmpty()) {
                packagesToConsider.add(packageName);
            }

            String sourceFileName = t.getSourceFileName();
            if (sourceFileName != null) {
                sourceFilesToConsider.add(ClassNamespace.create(t.getJavaClass(), sourceFileName));
            }
        });
        // A method counts only if its declaring type is not primitive and passed the type filter
        // above; methods are keyed by name, so overloads collapse into one entry.
        Set<ClassNamespace> methodsToConsider = ProgressReporter.reportedReachableMethods(universe).stream()
                        .filter(m -> !m.getDeclaringClass().isPrimitive() && reportedReachableTypes.contains(m.getDeclaringClass()))
                        .map(m -> ClassNamespace.create(m.getDeclaringClass().getJavaClass(), m.getName()))
                        .collect(Collectors.toUnmodifiableSet());

        // Fields are gathered with the same filter as methods; the set goes into the summary.
        Set<ClassNamespace> fields = ProgressReporter.reportedReachableFields(universe).stream()
                        .filter(f -> !f.getDeclaringClass().isPrimitive() && reportedReachableTypes.contains(f.getDeclaringClass()))
                        .map(f -> ClassNamespace.create(f.getDeclaringClass().getJavaClass(), f.getName()))
                        .collect(Collectors.toUnmodifiableSet());

        // Remove all entries from the symbol maps that are not reachable.
        moduleMap.keySet().retainAll(modulesToConsider);
        // retainAll on a keySet removes those entries from the backing map, so names created for
        // symbols that turned out unreachable drop out of the output and the counts.
        packageMap.keySet().retainAll(packagesToConsider);
        typeMap.keySet().retainAll(typesToConsider);
        sourceFileMap.keySet().retainAll(sourceFilesToConsider);
        methodMap.keySet().retainAll(methodsToConsider);

        // Assigning this also finalizes the instance; later encode calls fail.
        reachableInScopeSymbols = new ReachableInScopeSymbols(
                        modulesToConsider.size(),
                        packagesToConsider.size(),
                        sourceFilesToConsider.size(),
                        typesToConsider.size(),
                        methodsToConsider.size(),
                        fields);
    }

    /**
     * Called first by every public encode method, so nothing is added to the maps after pruning.
     */
    private void ensureNotFinalized() {
        VMError.guarantee(reachableInScopeSymbols == null, "symbols cannot be encoded after mapping file rendering or summary generation.");
    }

    /**
     * Encodes a stripped class name, which is the type name without array brackets and 'L' prefix.
     * Ensure the stripped class name does not start with 'L' or end with ';'.
     */
    private String encodeClassName(String strippedClassName) {
        // With NONE the name is kept; CLASS_SIMPLE_NAME renames only the simple name; FULL renames
        // the simple name and passes the package to encodePackage.
        ObfuscationAction obfuscationLevel = ignoreList.getClassObfuscationAction(strippedClassName);
        if (obfuscationLevel == ObfuscationAction.NONE) {
            return strippedClassName;
        }
        ClassName className = ClassName.create(strippedClassName);
        String packageName = className.packageName();

        // Real simple names in the same package form the denylist, so a new name cannot clash with
        // an existing class there; typeMap is keyed by the whole ClassName, so a.X and b.X get
        // separate names.
        Set<String> existingClassNames = packageToSimpleClassNames.getOrDefault(packageName, Set.of());
        String obfuscatedSimpleName = generateSymbol(typeMap, className, existingClassNames);

        if (obfuscationLevel == ObfuscationAction.CLASS_SIMPLE_NAME) {
            // Example: with package part "a.b" and generated name "q", the result is "a.b.q".
            return new ClassName(packageName, obfuscatedSimpleName).getName();
        }
        assert obfuscationLevel == ObfuscationAction.FULL;
        // encodePackage applies its own scope and action checks, so the package may still stay as
        // it is under FULL.
        String obfuscatedPackageName = encodePackage(packageName);
        return new ClassName(obfuscatedPackageName, obfuscatedSimpleName).getName();
    }

    // Generates a symbol without a denylist.
    private <T> String generateSymbol(Map<T, String> map, T originalSymbol) {
        return generateSymbol(map, originalSymbol, Set.of());
    }

    // Ensures that there are no naming conflicts when generating obfuscated names.
    private synchronized <T> String generateSymbol(Map<T, String> map, T originalSymbol, Set<String> denyList) {
        String s = map.get(originalSymbol);
        if (s != null) {
            return s;
        } else {
            String obfuscatedSymbol;
            do {
                obfuscatedSymbol = symbolGenerator.generateSymbol();
            } while (denyList.contains(obfuscatedSymbol));
            map.put(originalSymbol, obfuscatedSymbol);
            return obfuscatedSymbol;
        }
    }

    /**
     * Groups names by package: "a.X" and "a.Y" both land in the set under a's package key.
     * Map.copyOf makes the outer map unmodifiable; the inner sets are the HashSets built here.
     */
    private static Map<String, Set<String>> computePackageNameToClassNamesMap(Set<String> classNames) {
        var map = new HashMap<String, Set<String>>();
        classNames.stream()
                        .map(ClassName::create)
                        .forEach(cn -> map.compute(cn.packageName(), (s, curSet) -> {
                            var set = (curSet == null) ? new HashSet<String>() : curSet;
                            set.add(cn.simpleName());
                            return set;
                        }));
        return Map.copyOf(map);
    }

    private final class ObfuscationMappingRenderer {

        /**
         * One JSON category: its key plus original-to-new pairs sorted by the original name.
         */
        record Entry(String obfuscationCategory, List<Pair<String, String>> mappings) {
            static Entry create(String obfuscationCategory, Map<String, String> map) {
                List<Pair<String, String>> sortedList = map.entrySet().stream()
                                .map(e -> Pair.create(e.getKey(), e.getValue()))
                                .sorted(Comparator.comparing(Pair::getLeft))
                                .toList();
                return new Entry(obfuscationCategory, sortedList);
            }

            /**
             * Turns keys into strings first; two keys that render alike must map to the same
             * value, which is asserted, and the first is kept.
             */
            static <K> Entry create(String obfuscationCategory, Map<K, String> map, Function<K, String> keyMapper) {
                Map<String, String> stringMap = map.entrySet().stream()
                                .collect(Collectors.toUnmodifiableMap(e -> keyMapper.apply(e.getKey()), Map.Entry::getValue, (existingValue, newValue) -> {
                                    assert existingValue.equals(newValue);
                                    return existingValue;
                                }));
                return create(obfuscationCategory, stringMap);
            }
        }

        String renderMappings() {
            StringWriter writer = new StringWriter();
            // Try-with-resources closes the object builder before the writer, so the JSON object
            // is complete before the text is read.
            try (JsonWriter jsonWriter = new JsonWriter(writer); ObjectBuilder objectBuilder = jsonWriter.objectBuilder()) {
                for (Entry entry : createEntries()) {
                    writeEntry(objectBuilder, entry);
                }
            } catch (IOException e) {
                // An exception must be thrown to let the build fail. Otherwise, it will be
                // unnoticed when this toolchain functionality breaks.
                throw VMError.shouldNotReachHere("Obfuscation mapping file could not be created: " + e);
            }
            // Read after the try block, once the closing brace has been written.
            return writer.toString();
        }

        private static void writeEntry(ObjectBuilder objectBuilder, Entry entry) throws IOException {
            // Each category becomes a key whose value is an array of two-element [original, new]
            // arrays.
            try (ArrayBuilder obfuscationMappingsArray = objectBuilder.append(entry.obfuscationCategory()).array()) {
                for (Pair<String, String> mappingPair : entry.mappings()) {
                    try (ArrayBuilder mappingPairArray = obfuscationMappingsArray.nextEntry().array()) {
                        mappingPairArray.append(mappingPair.getLeft());
                        mappingPairArray.append(mappingPair.getRight());
                    }
                }
            }
        }

        /**
         * The categories are written in this fixed order: modules, packages, files, types,
         * methods.
         */
        private List<Entry> createEntries() {
            List<Entry> mappings = new ArrayList<>();
            mappings.add(Entry.create("modules", moduleMap));
            mappings.add(Entry.create("packages", packageMap));
            // Normalize source files to pathname format.
            mappings.add(Entry.create("files", sourceFileMap, k -> k.className().replace('.', File.separatorChar) + ".java"));
            mappings.add(Entry.create("types", typeMap, ClassName::getName));
            // Keys read like "a.B.m"; overloads share one key because methodMap stores one name
            // per method name and class.
            mappings.add(Entry.create("methods", methodMap, k -> String.format("%s.%s", k.className(), k.word())));
            return List.copyOf(mappings);
        }
    }

    private final class ObfuscationSummary {
        List<ObfuscationInformation.SummaryEntry> getObfuscationSummary() {

            var moduleRatio = new ObfuscationInformation.SummaryEntry("Module name(s)",
                            moduleMap.size(),
                            reachableInScopeSymbols.modules());

            var packageRatio = new ObfuscationInformation.SummaryEntry("Package name(s)",
                            packageMap.size(),
                            reachableInScopeSymbols.packages());

            var sourceFileRatio = new ObfuscationInformation.SummaryEntry("Source file name(s)",
                            sourceFileMap.size(),
                            reachableInScopeSymbols.sourceFiles());

            var typeRatio = new ObfuscationInformation.SummaryEntry("Type name(s)",
                            typeMap.size(),
                            reachableInScopeSymbols.types());

            var methodRatio = new ObfuscationInformation.SummaryEntry("Method name(s)",
                            methodMap.size(),
                            reachableInScopeSymbols.methods());

            // Fields are counted apart because their renamed count is derived from registrations
            // rather than from a map size.
            var fieldRatio = getFieldRatio("Field name(s)", reachableInScopeSymbols.fields);

            return List.of(moduleRatio, packageRatio, sourceFileRatio, typeRatio, methodRatio, fieldRatio);
        }

        /**
         * Fields registered for JNI or runtime reflection count as not renamed; the rest count as
         * renamed. Example: 10 reachable fields, 3 JNI-registered and 2 reflection-registered with
         * one field in both, give 10 - 4 = 6.
         */
        private static ObfuscationInformation.SummaryEntry getFieldRatio(String type, Set<ClassNamespace> reachableFields) {
            Set<ClassNamespace> nonObfuscatedFields = new HashSet<>();

            // Generated JNI fields map
            JNIReflectionDictionary.currentLayer().getClasses().forEach(jniAccessibleClass -> {
                UnmodifiableMapCursor<CharSequence, JNIAccessibleField> fieldsCursor = jniAccessibleClass.getFields();
                while (fieldsCursor.advance()) {
                    final String fieldName = fieldsCursor.getKey().toString();
                    ClassNamespace classNamespace = ClassNamespace.create(jniAccessibleClass.getClassObject(), fieldName);
                    // Only reachable in-scope fields matter; the set removes duplicates for fields
                    // found through both JNI and reflection.
                    if (reachableFields.contains(classNamespace)) {
                        nonObfuscatedFields.add(classNamespace);
                    }
                }
            });

            // Runtime reflection fields map
            ReflectionDataBuilder databuilder = (ReflectionDataBuilder) ImageSingletons.lookup(RuntimeReflectionSupport.class);

            // Assumes the registered RuntimeReflectionSupport is a ReflectionDataBuilder; each key
            // is a declaring type whose inner map keys are its registered fields.
            databuilder.getReflectionFields()
                            .forEach((key, value) -> {
                                for (AnalysisField field : value.keySet()) {
                                    ClassNamespace classNamespace = ClassNamespace.create(key.getJavaClass(), field.getName());
                                    if (reachableFields.contains(classNamespace)) {
                                        nonObfuscatedFields.add(classNamespace);
                                    }
                                }
                            });
            // The second number is the total of reachable in-scope fields, so the entry reads as
            // renamed out of total.
            return new ObfuscationInformation.SummaryEntry(type, reachableFields.size() - nonObfuscatedFields.size(), reachableFields.size());
        }
    }
}
