// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import com.oracle.graal.pointsto.BigBang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.vm.ci.hotspot.HotSpotJVMCIRuntime;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * All types, methods and fields the analysis knows: one analysis element for each JVMCI element
 * of the host that it has met, made when it is first looked up.
 */
public class AnalysisUniverse {
    protected final List<AnalysisMethod> methods = new ArrayList<>();
    protected final List<AnalysisField> fields = new ArrayList<>();
    protected final List<AnalysisType> types = new ArrayList<>();
    private final Map<ResolvedJavaType, AnalysisType> typesByWrapped = new HashMap<>();
    private final Map<ResolvedJavaMethod, AnalysisMethod> methodsByWrapped = new HashMap<>();
    private final Map<ResolvedJavaField, AnalysisField> fieldsByWrapped = new HashMap<>();
    private BigBang bigbang;

    public Collection<AnalysisMethod> getMethods() {
        return methods;
    }

    /** The fields the analysis holds now; those it meets later are not added to the list handed out. */
    public synchronized Collection<AnalysisField> getFields() {
        return List.copyOf(fields);
    }

    public BigBang getBigbang() {
        return bigbang;
    }

    public void setBigbang(BigBang bigbang) {
        this.bigbang = bigbang;
    }

    /** The methods the call tree of the analysis starts at: the roots that were registered. */
    public static Collection<AnalysisMethod> getCallTreeRoots(AnalysisUniverse arg0) {
        return arg0.getMethods().stream().filter(AnalysisMethod::isDirectRootMethod).toList();
    }

    /** The VM that hosts the analysis. */
    public com.oracle.graal.pointsto.api.HostVM hostVM() {
        return ((com.oracle.graal.pointsto.PointsToAnalysis) bigbang).getHostVM();
    }

    /** Turns the builder's own objects into constants and back. */
    public jdk.graal.compiler.api.replacements.SnippetReflectionProvider getOriginalSnippetReflection() {
        return com.oracle.svm.hosted.c.GraalAccess.getOriginalSnippetReflection();
    }

    /** The types the analysis holds now; those it meets later are not added to the list handed out. */
    public synchronized List<AnalysisType> getTypes() {
        return List.copyOf(types);
    }

    /** The analysis type of a host type (an analysis type is its own), or null for null. */
    public synchronized AnalysisType lookup(ResolvedJavaType type) {
        if (type == null || type instanceof AnalysisType) {
            return (AnalysisType) type;
        }
        AnalysisType result = typesByWrapped.get(type);
        if (result == null) {
            Class<?> javaClass = type.isPrimitive() ? type.getJavaKind().toJavaClass() : HotSpotJVMCIRuntime.runtime().getMirror(type);
            result = new AnalysisType(this, type, javaClass, types.size());
            typesByWrapped.put(type, result);
            types.add(result);
        }
        return result;
    }

    /** The analysis method of a host method (an analysis method is its own), or null for null. */
    public synchronized AnalysisMethod lookup(ResolvedJavaMethod method) {
        if (method == null || method instanceof AnalysisMethod) {
            return (AnalysisMethod) method;
        }
        AnalysisMethod result = methodsByWrapped.get(method);
        if (result == null) {
            result = new PointsToAnalysisMethod(this, method, methods.size());
            methodsByWrapped.put(method, result);
            methods.add(result);
        }
        return result;
    }

    /** The analysis field of a host field (an analysis field is its own), or null for null. */
    public synchronized AnalysisField lookup(ResolvedJavaField field) {
        if (field == null || field instanceof AnalysisField) {
            return (AnalysisField) field;
        }
        AnalysisField result = fieldsByWrapped.get(field);
        if (result == null) {
            result = new AnalysisField(this, field, fields.size());
            fieldsByWrapped.put(field, result);
            fields.add(result);
        }
        return result;
    }

    AnalysisMethod[] lookup(ResolvedJavaMethod[] hostMethods) {
        AnalysisMethod[] result = new AnalysisMethod[hostMethods.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = lookup(hostMethods[i]);
        }
        return result;
    }

    AnalysisField[] lookup(ResolvedJavaField[] hostFields) {
        AnalysisField[] result = new AnalysisField[hostFields.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = lookup(hostFields[i]);
        }
        return result;
    }

    /** The host type an analysis type wraps; any other type is itself. */
    static ResolvedJavaType unwrap(ResolvedJavaType type) {
        return type instanceof AnalysisType analysisType ? analysisType.getWrapped() : type;
    }

    /** The host method an analysis method wraps; any other method is itself. */
    static ResolvedJavaMethod unwrap(ResolvedJavaMethod method) {
        return method instanceof AnalysisMethod analysisMethod ? analysisMethod.getWrapped() : method;
    }

    private com.oracle.graal.pointsto.heap.ImageHeapScanner heapScanner;

    /**
     * Never set in this stub, so this always gives null.
     */
    public com.oracle.graal.pointsto.heap.ImageHeapScanner getHeapScanner() {
        return heapScanner;
    }
}
