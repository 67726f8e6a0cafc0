// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;

import jdk.vm.ci.meta.JavaType;

/**
 * The types, methods and fields of the image as its compiler sees them: one hosted element for each
 * element of the analysis universe it is built from.
 */
public class HostedUniverse implements com.oracle.graal.pointsto.infrastructure.Universe {
    private final PointsToAnalysis bb;
    private final Map<AnalysisType, HostedType> types = new LinkedHashMap<>();
    private final Map<AnalysisMethod, HostedMethod> methods = new LinkedHashMap<>();
    private final Map<AnalysisField, HostedField> fields = new LinkedHashMap<>();

    /**
     * Makes the hosted elements of every type, method and field that the analysis holds; those that
     * the analysis meets later get theirs when they are first looked up.
     */
    public HostedUniverse(PointsToAnalysis bb) {
        this.bb = bb;
        AnalysisUniverse aUniverse = bb.getUniverse();
        new ArrayList<>(aUniverse.getTypes()).forEach(this::lookup);
        new ArrayList<>(aUniverse.getMethods()).forEach(this::lookup);
        new ArrayList<>(aUniverse.getFields()).forEach(this::lookup);
    }

    public Collection<HostedMethod> getMethods() {
        return new ArrayList<>(methods.values());
    }

    public Collection<HostedField> getFields() {
        return new ArrayList<>(fields.values());
    }

    public PointsToAnalysis getBigBang() {
        return bb;
    }

    /** Orders types by their Java names. */
    public static final java.util.Comparator<HostedType> TYPE_COMPARATOR = java.util.Comparator.comparing(t -> t.toJavaName(true));

    public Collection<HostedType> getTypes() {
        return new ArrayList<>(types.values());
    }

    /**
     * The hosted type of an analysis type (or the hosted type itself), or null. The analysis takes
     * the types it is asked for as they come, so one it took after this universe was made gets its
     * hosted type now.
     */
    public HostedType lookup(JavaType type) {
        if (type instanceof HostedType hosted) {
            return hosted;
        }
        HostedType result = types.get(type);
        if (result == null && type instanceof AnalysisType analysisType) {
            // Type IDs here follow the order of first lookup, from 0. The builder numbers its
            // types on its own, so the IDs differ.
            result = analysisType.isArray() ? new HostedArrayClass(this, analysisType, types.size()) : new HostedInstanceClass(this, analysisType, types.size());
            types.put(analysisType, result);
        }
        return result;
    }

    /** The hosted field of an analysis field (or the hosted field itself), or null; made now as types are. */
    public HostedField lookup(jdk.vm.ci.meta.JavaField field) {
        if (field instanceof HostedField hosted) {
            return hosted;
        }
        HostedField result = fields.get(field);
        if (result == null && field instanceof AnalysisField analysisField) {
            result = new HostedField(this, analysisField);
            fields.put(analysisField, result);
        }
        return result;
    }

    /** The hosted method of an analysis method (or the hosted method itself), or null. */
    public HostedMethod lookup(jdk.vm.ci.meta.JavaMethod method) {
        if (method instanceof HostedMethod hosted) {
            return hosted;
        }
        HostedMethod result = methods.get(method);
        if (result == null && method instanceof AnalysisMethod analysisMethod) {
            result = new HostedMethod(this, analysisMethod);
            methods.put(analysisMethod, result);
        }
        return result;
    }

    @Override
    public HostedType lookup(AnalysisType type) {
        return lookup((JavaType) type);
    }
}
