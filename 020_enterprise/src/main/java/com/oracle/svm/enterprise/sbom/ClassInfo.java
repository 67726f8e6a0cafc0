/*
 * Gathers what analysis reached for one class (its methods, fields and constructors) and exposes
 * them, plus the class itself, as one set of Named entries. create skips array types. The class
 * reports its kind label as its name and its Class.getName value as its qualified name.
 */
package com.oracle.svm.enterprise.sbom;

import com.oracle.graal.pointsto.meta.AnalysisType;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Information about a particular class usage.
 *
 * Stores the methods, fields and constructors of this class.
 */
final class ClassInfo implements SbomUtils.Named {

    /**
     * Labels used as the name of a class entry, one for each kind of type.
     */
    static class ClassKind {
        private static final String classLabel = "class";
        private static final String interfaceLabel = "interface";
        private static final String recordLabel = "record";
        private static final String enumLabel = "enum";
        private static final String annotationLabel = "annotation";

        /**
         * Returns the five labels in declaration order.
         */
        static List<String> allLabels() {
            return List.of(classLabel, interfaceLabel, recordLabel, enumLabel, annotationLabel);
        }

        private static String labelOf(Class<?> clazz) {
            // Annotation types are also interfaces, so they are checked inside the interface
            // branch: an @interface gives "annotation" and a plain interface gives "interface".
            // Any type that is not an interface, record or enum, including abstract classes, gives
            // "class".
            if (clazz.isInterface()) {
                return clazz.isAnnotation() ? annotationLabel : interfaceLabel;
            } else if (clazz.isRecord()) {
                return recordLabel;
            } else if (clazz.isEnum()) {
                return enumLabel;
            } else { /* default */
                return classLabel;
            }
        }
    }

    private final Class<?> clazz;
    private final Set<MethodInfo> methods;
    private final Set<FieldInfo> fields;
    private final Set<ConstructorInfo> constructors;

    private ClassInfo(Class<?> clazz,
                    Set<MethodInfo> methods,
                    Set<FieldInfo> fields,
                    Set<ConstructorInfo> constructors) {
        this.clazz = clazz;
        this.methods = methods;
        this.fields = fields;
        this.constructors = constructors;
    }

    /**
     * Returns empty only for array types; every other type yields an entry, even one with no
     * members.
     */
    static Optional<ClassInfo> create(Class<?> clazz, AnalysisType analysisType) {
        if (analysisType.isArray()) { /* filter out array type */
            return Optional.empty();
        }

        var methods = MethodInfo.collectFields(clazz, analysisType);
        var fields = FieldInfo.collect(clazz, analysisType);
        var constructors = ConstructorInfo.collectMethods(analysisType);
        return Optional.of(new ClassInfo(clazz, methods, fields, constructors));
    }

    /**
     * The class entry itself is added to the union, so the set holds the members plus this object,
     * with duplicates removed by equals.
     */
    Set<SbomUtils.Named> allMembers() {
        Set<SbomUtils.Named> union = Stream.concat(Stream.concat(methods.stream(), fields.stream()),
                        constructors.stream())
                        .collect(Collectors.toSet());
        union.add(this);
        return union;
    }

    @Override
    public String getName() {
        // Returns the kind label rather than a simple name, for example "record" for a record
        // class.
        return ClassKind.labelOf(clazz);
    }

    @Override
    public String qualifiedName() {
        return qualifiedNameOf(clazz);
    }

    /**
     * Class.getName gives the binary name, so a nested class appears as a.b.Outer$Inner.
     */
    static String qualifiedNameOf(Class<?> clazz) {
        return clazz.getName();
    }
}
