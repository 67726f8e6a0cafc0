/*
 * Wraps the fields of a type as report entries of kind "field". collectFields takes the type's own
 * instance fields together with its static fields and records each field's name and fully
 * qualified type name. getLabel then renders owner, field name and type.
 */
package com.oracle.svm.enterprise.sbom;

import com.oracle.graal.pointsto.meta.AnalysisType;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.vm.ci.meta.ResolvedJavaField;

final class MethodInfo implements SbomUtils.Named {

    private final Class<?> owner;
    private final String fieldName;
    private final String fieldType;
    static final String fieldKind = "field";

    private MethodInfo(Class<?> declaringClass, String fieldName, String fieldType) {
        this.owner = declaringClass;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }

    static Set<MethodInfo> collectFields(Class<?> owner, AnalysisType type) {
        return Arrays.stream(
            Stream.concat(
                Arrays.stream(type.getInstanceFields(false)),
                Arrays.stream(type.getStaticFields())
            ).toArray(ResolvedJavaField[]::new)
        ).map(f -> new MethodInfo(owner, f.getName(), f.getType().toJavaName(true))).collect(Collectors.toSet());
    }

    @Override
    public String getName() {
        return fieldKind;
    }

    @Override
    public String getLabel() {
        // For example, a field count of type int gives the owner's qualified name followed by
        // .count:int.
        String suffix = String.format("%s:%s", fieldName, fieldType);
        return ClassInfo.qualifiedNameOf(owner) + "." + suffix;
    }
}
