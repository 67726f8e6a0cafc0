/*
 * Maps analysis types and methods to integer ids and back for the profiling converter interface.
 * The reverse maps are filled once in the constructor, while the forward direction reads the id
 * straight from the object. An id not seen at construction therefore resolves to null.
 */
package com.oracle.svm.enterprise.hosted.pgo.adapters;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.profiling.adapters.Converter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts analysis types and methods to and from their ids.
 */
public final class IdProfilingAdapter implements Converter {
    private final Map<Integer, AnalysisType> typesById = new HashMap<>();
    private final Map<Integer, AnalysisMethod> methodsById = new HashMap<>();

    public IdProfilingAdapter(Collection<AnalysisType> universeTypes, Collection<AnalysisMethod> universeMethods) {
        // If two entries share an id, the one visited later replaces the earlier.
        universeTypes.forEach(t -> typesById.put(t.getId(), t));
        universeMethods.forEach(m -> methodsById.put(m.getId(), m));
    }

    public AnalysisType typeById(int id) {
        return typesById.get(id);
    }

    public AnalysisMethod methodById(int id) {
        return methodsById.get(id);
    }

    public int typeId(AnalysisType type) {
        return type.getId();
    }

    public int methodId(AnalysisMethod method) {
        return method.getId();
    }

    @Override
    public int mToInt(Object method) {
        // The untyped converter methods cast their argument, so anything other than an analysis
        // method or type throws ClassCastException.
        return methodId((AnalysisMethod) method);
    }

    @Override
    public int tToInt(Object type) {
        return typeId((AnalysisType) type);
    }

    @Override
    public Object intToM(int id) {
        return methodById(id);
    }

    @Override
    public Object intToT(int id) {
        return typeById(id);
    }
}
