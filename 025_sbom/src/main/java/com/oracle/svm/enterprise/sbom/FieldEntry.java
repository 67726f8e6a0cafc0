/*
 * Turns the fields of an analyzed type into name/value entries of kind field, one per instance or
 * static field. collectFields joins both field arrays and wraps each field with the owner class,
 * the field name and the field type's Java name. getValue later renders these as owner.name:type.
 */
package com.oracle.svm.enterprise.sbom;

import com.oracle.graal.pointsto.meta.AnalysisType;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.vm.ci.meta.ResolvedJavaField;

/**
 * Represents an instance or static field declared by an analyzed type.
 */
final class FieldEntry implements CycloneDxWriter.NamedValue {
    private final Class<?> owner;
    private final String fieldName;
    private final String fieldType;
    static final String KIND = "field";

    private FieldEntry(Class<?> type, String fieldName, String fieldType) {
        this.owner = type;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }

    static Set<FieldEntry> collectFields(Class<?> owner, AnalysisType type) {
        return Arrays.stream(
                        Stream.concat(
                        Arrays.stream(type.getInstanceFields(false)),
                        Arrays.stream(type.getStaticFields())
                        ).toArray(ResolvedJavaField[]::new)
                ).map(f -> new FieldEntry(owner, f.getName(), f.getType().toJavaName(true)))
                .collect(Collectors.toSet());
    }

    @Override
    public String getName() {
        return KIND;
    }

    @Override
    public String getValue() {
        // For a field count of type int, the value ends in .count:int, preceded by whatever
        // ClassNames.javaName gives for the owner.
        String name = String.format("%s:%s", fieldName, fieldType);
        return ClassNames.javaName(owner) + '.' + name;
    }
}
