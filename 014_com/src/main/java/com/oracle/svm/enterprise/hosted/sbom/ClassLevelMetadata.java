package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.graal.pointsto.constraints.UnsupportedFeatureException;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.util.JVMCIReflectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.graal.compiler.java.LambdaUtils;
import jdk.vm.ci.meta.ResolvedJavaField;

/**
 * Maps modules, files, classes, fields, constructors and methods in use in the application.
 */
final class ClassLevelMetadata {

    private ClassLevelMetadata() {

    }

    /**
     * Represents a module of {@link FileMetadata} and its contained {@link ClassMetadata}.
     *
     * @param moduleName the name of the module
     * @param files      a map from {@link FileName} to {@link FileMetadata} for all files in a
     *                   module.
     */
    static final class ModuleMetadata implements CycloneDXFormat.PropertyEntry {
        /**
         * The module is reported under the property name "library", with the module name as its
         * value.
         */
        private static final String type = "library";
        private final String moduleName;
        private final HashMap<FileMetadata.FileName, FileMetadata> files = new HashMap<>();

        /**
         * Set of all closed-source modules that are not to be considered as part of the open-source
         * software project.
         */
        private static final Set<String> closedSourceModules = getClosedSourceModules();

        /**
         * If a module contains this substring, the module does not contain open-source code.
         */
        private static final String closedSourceModuleIdentifier = "enterprise";

        private ModuleMetadata(String moduleName, FileMetadata firstFile) {
            this.moduleName = moduleName;
            this.files.put(firstFile.getFileName(), firstFile);
        }

        static Optional<ModuleMetadata> create(AnalysisType analysisType) {
            // Types from closed-source modules produce no metadata at all, so their files and
            // classes never appear in the output.
            if (isClosedSourceCode(analysisType)) {
                return Optional.empty();
            }

            Optional<FileMetadata> optionalFileMetadata = FileMetadata.create(analysisType);
            if (optionalFileMetadata.isEmpty()) {
                return Optional.empty();
            }

            ModuleMetadata moduleMetadata = new ModuleMetadata(SBOMProducer.getModuleName(analysisType), optionalFileMetadata.get());
            return Optional.of(moduleMetadata);
        }

        private static boolean isClosedSourceCode(AnalysisType analysisType) {
            return ModuleMetadata.closedSourceModules.contains(SBOMProducer.getModuleName(analysisType));
        }

        void addModuleMetadata(ModuleMetadata other) {
            // Merging is only valid within a single module, and equals/hashCode compare the module
            // name alone.
            assert this.moduleName.equals(other.moduleName);

            for (var otherEntry : other.files.entrySet()) {
                FileMetadata.FileName otherFileName = otherEntry.getKey();
                FileMetadata otherFileMetadata = otherEntry.getValue();

                // Two types declared in the same source file produce equal FileNames. Their
                // classes are unioned into the existing entry instead of one replacing the other.
                if (this.files.containsKey(otherFileName)) {
                    /* Merge reachable classes of files with the same file name. */
                    this.files.get(otherFileName).addMetadataFromFileMetadata(otherFileMetadata);
                } else {
                    this.files.put(otherFileName, otherFileMetadata);
                }
            }
        }

        Map<FileMetadata, List<CycloneDXFormat.PropertyEntry>> getFiles() {
            return this.files.values().stream().collect(
                    Collectors.toMap(v -> v, FileMetadata::getPropertyEntries));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ModuleMetadata that = (ModuleMetadata) o;
            // Identity is the module name alone, so one module's metadata spread over several
            // instances compares equal.
            return moduleName.equals(that.moduleName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(moduleName);
        }

        @Override
        public String getName() {
            return ModuleMetadata.type;
        }

        @Override
        public String getValue() {
            return moduleName;
        }

        private static Set<String> getClosedSourceModules() {
            return ModuleLayer.boot().modules().stream().map(Module::getName)
                    .filter(m -> m.contains(closedSourceModuleIdentifier))
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Represents a {@code file} and its contained {@link ClassMetadata}.
     *
     * @param fileName a record of the full-qualified file path relative to the source root
     * @param classes  a set of {@link ClassMetadata} for a {@link FileMetadata file}.
     */
    static final class FileMetadata implements CycloneDXFormat.PropertyEntry {
        private final FileName fileName;
        private final Set<ClassMetadata> classes;
        private static final char filePathSeparator = '/';
        static final String type = "file";

        /**
         * The full-qualified name of a file, not including the name of the source code folder, e.g.,
         * "src/main/java", and not prepending '/'. E.g. {@code com/example/Main.java}.
         */
        private record FileName(String name) {

        }

        private FileMetadata(FileName fileName) {
            this.fileName = fileName;
            this.classes = new HashSet<>();
        }

        /**
         * Creates a {@link FileMetadata file} comprised of a single {@link ClassMetadata}.
         */
        private static Optional<FileMetadata> create(AnalysisType analysisType) {
            /* Exclude lambdas and primitive types. */
            if (LambdaUtils.isLambdaType(analysisType)) {
                return Optional.empty();
            }

            if (analysisType.isPrimitive()) {
                return Optional.empty();
            }

            Optional<ClassMetadata> optionalClassMetadata = ClassMetadata.create(analysisType);
            if (optionalClassMetadata.isEmpty()) {
                return Optional.empty();
            }

            /* Skip types without a known source file. */
            Optional<FileName> optionalFileName = sourceFilePathRelativeToComponentSourceRoot(analysisType);
            if (optionalFileName.isEmpty()) {
                return Optional.empty();
            }
            FileMetadata fileMetadata = new FileMetadata(optionalFileName.get());

            ClassMetadata classMetadata = optionalClassMetadata.get();
            fileMetadata.classes.add(classMetadata);

            return Optional.of(fileMetadata);
        }

        /**
         * Returns the full-qualified source file path of a source file relative to the main source code
         * root folder.
         */
        private static Optional<FileName> sourceFilePathRelativeToComponentSourceRoot(AnalysisType analysisType) {
            // The path is built from the package name plus the source file name. For example,
            // package com.example with Main.java gives "com/example/Main.java". A type in the
            // unnamed package yields a leading "/".
            String prefix = JVMCIReflectionUtil.getPackageName(analysisType).replace('.', filePathSeparator) + filePathSeparator;
            String sourceFileName = analysisType.getSourceFileName();
            // A type without a recorded source file cannot be placed in a file entry and is
            // skipped.
            if (sourceFileName == null) {
                return Optional.empty();
            }
            var fileName = new FileName(prefix + sourceFileName);
            return Optional.of(fileName);
        }

        private void addMetadataFromFileMetadata(FileMetadata fileMetadata) {
            assert this.fileName.equals(fileMetadata.fileName);
            // The union relies on ClassMetadata equality. ClassMetadata does not override equals,
            // so two instances for the same type are both kept.
            this.classes.addAll(fileMetadata.classes);
        }

        List<CycloneDXFormat.PropertyEntry> getPropertyEntries() {
            // Entries are sorted, which requires every PropertyEntry to be mutually comparable.
            // This ordering is what makes the output stable across HashSet iteration.
            return this.classes.stream().flatMap(v -> v.getPropertyEntries().stream())
                    .sorted().collect(Collectors.toList());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FileMetadata that = (FileMetadata) o;
            return fileName.equals(that.fileName);
        }

        @Override
        public int hashCode() {
            // Identity is the relative file path alone, matching the map keys used in
            // ModuleMetadata.
            return Objects.hashCode(fileName);
        }

        @Override
        public String getName() {
            return FileMetadata.type;
        }

        @Override
        public String getValue() {
            return this.getFileName().name();
        }

        private FileName getFileName() {
            return fileName;
        }
    }

    /**
     * Represents a class and a set of its contained {@link FieldMetadata fields},
     * {@link ConstructorMetadata constructors} and {@link MethodMetadata methods}.
     *
     * @param aType        the mapped Java {@link AnalysisType type}
     * @param fields       see {@link FieldMetadata}
     * @param constructors see {@link ConstructorMetadata}
     * @param methods      see {@link MethodMetadata}
     */
    static final class ClassMetadata implements CycloneDXFormat.PropertyEntry {

        private final AnalysisType aType;
        private final Set<FieldMetadata> fields;
        private final Set<ConstructorMetadata> constructors;
        private final Set<MethodMetadata> methods;

        static class Types {
            private static final String clazzType = "class";
            private static final String interfaceType = "interface";
            private static final String recordType = "record";
            private static final String enumType = "enum";
            private static final String annotationType = "annotation";

            static List<String> getTypes() {
                return List.of(clazzType, interfaceType, recordType, enumType, annotationType);
            }

            private static String toClassMetadataType(AnalysisType analysisType) {
                if (analysisType.isInterface()) {
                    // The checks run in this order because annotations are also interfaces, so the
                    // annotation test must come first.
                    return analysisType.isAnnotation() ? annotationType : interfaceType;
                }
                if (analysisType.isRecord()) {
                    return recordType;
                }
                if (analysisType.isEnum()) {
                    return enumType;
                }
                return clazzType;
            }
        }

        private ClassMetadata(AnalysisType aType, Set<FieldMetadata> fields, Set<ConstructorMetadata> constructors, Set<MethodMetadata> methods) {
            this.aType = aType;
            this.fields = fields;
            this.constructors = constructors;
            this.methods = methods;
        }

        /**
         * Creates a {@link ClassMetadata class}.
         */
        private static Optional<ClassMetadata> create(AnalysisType analysisType) {
            /* Skip java.lang.Class itself. */
            if (analysisType.toClassName().equals("java.lang.Class")) {
                return Optional.empty();
            }

            /* Skip array types. */
            if (analysisType.isArray()) {
                return Optional.empty();
            }

            Set<FieldMetadata> fields = FieldMetadata.createFields(analysisType);
            Set<ConstructorMetadata> constructors = ConstructorMetadata.createConstructors(analysisType);
            Set<MethodMetadata> methods = MethodMetadata.createMethods(analysisType);

            var classMetadata = new ClassMetadata(analysisType, fields, constructors, methods);
            return Optional.of(classMetadata);
        }

        private Set<CycloneDXFormat.PropertyEntry> getPropertyEntries() {
            // The class itself is added alongside its members, so each file lists class entries
            // together with their fields, constructors and methods.
            Set<CycloneDXFormat.PropertyEntry> entries = Stream.concat
                    (Stream.concat(fields.stream(), constructors.stream()), methods.stream())
                    .collect(Collectors.toSet());
            entries.add(this);

            return entries;
        }

        @Override
        public String getName() {
            return Types.toClassMetadataType(this.aType);
        }

        @Override
        public String getValue() {
            return this.aType.toClassName();
        }
    }

    /**
     * Represents a field and its {@link AnalysisType type}.
     *
     * @param fieldName the name of the field
     * @param staticType the Java type name of a field.
     */
    static final class FieldMetadata implements CycloneDXFormat.PropertyEntry {
        private final AnalysisType aType;
        private final String fieldName;
        private final String staticType;
        static final String type = "field";

        private FieldMetadata(AnalysisType aType, String fieldName, String staticType) {
            this.aType = aType;
            this.fieldName = fieldName;
            this.staticType = staticType;
        }

        /**
         * Create a set of the instance and static {@link FieldMetadata fields} in a
         * {@link AnalysisType type}.
         */
        private static Set<FieldMetadata> createFields(AnalysisType analysisType) {
            // Instance fields exclude inherited ones, and static fields are added on top. Fields
            // are not filtered by reachability.
            return Arrays.stream(Stream.concat(Arrays.stream(analysisType.getInstanceFields(false)),
                            Arrays.stream(analysisType.getStaticFields()))
                    .toArray(ResolvedJavaField[]::new))
                    .map(v -> new FieldMetadata(analysisType, v.getName(), v.getType().toJavaName(true)))
                    .collect(Collectors.toSet());
        }

        @Override
        public String getName() {
            return FieldMetadata.type;
        }

        @Override
        public String getValue() {
            // For example, a field count of type int on com.example.Main renders as
            // "com.example.Main.count:int".
            String field = String.format("%s:%s", this.fieldName, this.staticType);
            return this.aType.toClassName() + "." + field;
        }
    }

    /**
     * Represents a constructor with parameter types in human-readable form.
     */
    static final class ConstructorMetadata implements CycloneDXFormat.PropertyEntry {
        private final AnalysisType aType;
        private final ParameterTypes parameterTypes;
        static final String type = "constructor";

        private ConstructorMetadata(AnalysisType aType, ParameterTypes parameterTypes) {
            this.aType = aType;
            this.parameterTypes = parameterTypes;
        }

        /**
         * Create a set of reachable {@link ConstructorMetadata constructors} in a {@link AnalysisType
         * type}. Declared in source code as follows:
         *
         * <pre>{@code
         * public class ExampleClass {
         *     public ExampleClass(int param1, int param2, String param3) {
         *         // Constructor body
         *     }
         * }
         * }</pre>
         */
        private static Set<ConstructorMetadata> createConstructors(AnalysisType analysisType) {
            try {
                // Only reachable constructors are listed. If the type cannot enumerate its
                // constructors, the class still appears, with no constructors.
                return Arrays.stream(analysisType.getDeclaredConstructors(false))
                        .filter(AnalysisMethod::isReachable)
                        .map(v -> create(analysisType, v))
                        .collect(Collectors.toSet());
            } catch (UnsupportedOperationException e) {
                return Set.of();
            }
        }

        private static ConstructorMetadata create(AnalysisType analysisType, AnalysisMethod constructor) {
            return new ConstructorMetadata(analysisType, ParameterTypes.create(constructor));
        }

        @Override
        public String getName() {
            return ConstructorMetadata.type;
        }

        @Override
        public String getValue() {
            // For example, a constructor taking (int, String) on com.example.Main renders as
            // "com.example.Main(int, java.lang.String)".
            return String.format("%s(%s)", this.aType.toClassName(), this.parameterTypes);
        }

        /**
         * Internal record representing parameter types.
         */
        private record ParameterTypes(List<AnalysisType> parameters) {
            private static final String separator = ", ";

            static ParameterTypes create(AnalysisMethod analysisMethod) {
                List<AnalysisType> parameters = new ArrayList<>(analysisMethod.toParameterList());
                // If it's an instance method, the first parameter is the receiver type and should
                // be removed
                if (!analysisMethod.isStatic() && !parameters.isEmpty()) {
                    parameters.removeFirst();
                }
                return new ParameterTypes(parameters);
            }

            @Override
            public String toString() {
                return this.parameters.stream()
                        .map(v -> v.toJavaName(true))
                        .collect(Collectors.joining(separator));
            }
        }
    }

    /**
     * Represents a method.
     *
     * @param analysisMethod a native-image reachability {@link AnalysisMethod}
     */
    static final class MethodMetadata implements CycloneDXFormat.PropertyEntry {
        private final AnalysisMethod analysisMethod;
        static final String type = "method";

        private MethodMetadata(AnalysisMethod analysisMethod) {
            this.analysisMethod = analysisMethod;
        }

        /**
         * Create a set of reachable {@link MethodMetadata methods} in a {@link AnalysisType
         * type}. Declared in source code as follows:
         *
         * <pre>{@code
         * public class ExampleClass {
         *     public void exampleMethod(int param1, String param2) {
         *         // Method body
         *     }
         * }
         * }</pre>
         */
        private static Set<MethodMetadata> createMethods(AnalysisType analysisType) {
            try {
                List<AnalysisMethod> declaredMethod = Arrays
                        .stream(analysisType.getDeclaredMethods(false))
                        .toList();

                List<AnalysisMethod> analysisMethods = new ArrayList<>(declaredMethod);
                AnalysisMethod classInitializer = analysisType.getClassInitializer();
                // The class initializer is not among the declared methods and is added only when
                // reachable.
                if (classInitializer != null && classInitializer.isReachable()) {
                    analysisMethods.add(classInitializer);
                }
                Stream<AnalysisMethod> methodStream = analysisMethods.stream()
                        .filter(v -> {
                            if (analysisType.isAnnotation()) {
                                // Annotation members are kept if they are reachable or invoked.
                                return v.isReachable() || v.isInvoked();
                            } else if (analysisType.isInterface() || analysisType.isAbstract()) {
                                /* Keep methods with at least one reachable implementation. */
                                return v.collectMethodImplementations(true).stream().anyMatch(AnalysisMethod::isReachable);
                            } else {
                                return v.isReachable();
                            }
                        });

                return methodStream.map(MethodMetadata::new).collect(Collectors.toSet());
            } catch (UnsupportedOperationException | UnsupportedFeatureException | UserError.UserException e) {
                // If members cannot be enumerated, the class is still reported, just without
                // methods.
                return Set.of();
            }
        }

        @Override
        public String getName() {
            return MethodMetadata.type;
        }

        @Override
        public String getValue() {
            // The format gives the holder, name, parameters and return type. For example, run(int)
            // returning void on com.example.Main renders as "com.example.Main.run(int):void".
            return this.analysisMethod.format("%H.%n(%P):%R");
        }
    }
}
