/*
 * Maps numeric ids to analysis types and methods and back, for profiling code that passes them
 * around as plain objects. The id-to-element maps are filled once in the constructor, while
 * element-to-id reads `getId()` directly. An id that was not in the given collections resolves to
 * null, and if two elements share an id the one put later wins. Each `Object` overload casts its
 * argument, so it fails if given anything other than an analysis type or method.
 */
package com.oracle.svm.enterprise.hosted.pgo.adapters;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.profiling.adapters.ProfilingIdAdapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class ProfileIdAdapter implements ProfilingIdAdapter {

    private final Map<Integer, AnalysisType> typesById;
    private final Map<Integer, AnalysisMethod> methodsById;

    public ProfileIdAdapter(Collection<AnalysisType> types, Collection<AnalysisMethod> methods) {
        this.typesById = new HashMap<>();
        this.methodsById = new HashMap<>();
        types.forEach(t -> typesById.put(t.getId(), t));
        methods.forEach(m -> methodsById.put(m.getId(), m));
    }

    public AnalysisType typeForId(int id) {
        return typesById.get(id);
    }

    public AnalysisMethod methodForId(int id) {
        return methodsById.get(id);
    }

    public int typeId(AnalysisType t) {
        return t.getId();
    }

    public int methodId(AnalysisMethod m) {
        return m.getId();
    }

    @Override
    public int methodIdOf(Object method) {
        return methodId((AnalysisMethod) method);
    }

    @Override
    public int typeIdOf(Object type) {
        return typeId((AnalysisType) type);
    }

    @Override
    public Object methodOf(int methodId) {
        return methodForId(methodId);
    }

    @Override
    public Object typeOf(int typeId) {
        return typeForId(typeId);
    }
}
