/*
 * Captures a method's identity for profiling as an id, a name and an int signature array of type
 * ids, with the declaring class at index 0, the return type at 1 and the parameters from index 2
 * on. Constructors build it from a HostedMethod or an AnalysisMethod, each taking type ids from
 * its own metadata. equals and hashCode cover all three fields, and the signature array is
 * compared by content.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import java.util.Arrays;
import java.util.Objects;

public class ProfilingMethod {

    public static final int DECLARING_CLASS_TYPE_ID_POSITION = 0;
    public static final int RETURN_TYPE_ID_POSITION = 1;
    /**
     * Parameters follow the two fixed slots, so they start at index 2.
     */
    public static final int PARAMETERS_STARTING_POSITION = RETURN_TYPE_ID_POSITION + 1;

    protected final int id;
    protected final String name;
    /**
     * Layout is [declaring class, return type, param0, param1, ...]; the array is stored and
     * handed out by signature() without copying.
     */
    protected final int[] signature;

    public ProfilingMethod(int id, String name, int[] signature) {
        this.id = id;
        this.name = name;
        this.signature = signature;
    }

    /**
     * Placeholder with id -1, an empty name and an empty signature, so even the two fixed slots
     * are absent.
     */
    public ProfilingMethod() {
        this(-1, "", new int[0]);
    }

    /**
     * The method id comes from the wrapped method, while every type id uses HostedType.getTypeID;
     * the return type must be a HostedType or the cast fails.
     */
    public ProfilingMethod(HostedMethod method) {
        this(method.wrapped.getId(), method.getName(),
                createSignature(
                        method.getDeclaringClass().getTypeID(),
                        ((HostedType) method.getSignature().getReturnType()).getTypeID(),
                        parametersFor(method)
                ));
    }

    /**
     * Uses analysis ids for the method and all types; the return type must be an AnalysisType for
     * the cast to succeed.
     */
    public ProfilingMethod(AnalysisMethod method) {
        this(method.getId(), method.getName(),
                createSignature(
                        method.getDeclaringClass().getId(),
                        ((AnalysisType) method.getSignature().getReturnType()).getId(),
                        parametersFor(method)
                ));
    }

    /**
     * toParameterList with a null receiver lists only the declared parameter types, in order, so
     * no receiver slot is added.
     */
    private static int[] parametersFor(AnalysisMethod method) {
        return method
                .getSignature()
                .toParameterList(null)
                .stream()
                .mapToInt(AnalysisType::getId)
                .toArray();
    }

    private static int[] parametersFor(HostedMethod method) {
        return method
                .getSignature()
                .toParameterList(null)
                .stream()
                .mapToInt(HostedType::getTypeID)
                .toArray();
    }

    private static int[] createSignature(int declaringClassTypeId, int returnTypeId, int... parameterTypeIds) {
        // Example: a method declared in type 3 that returns type 5 and takes parameters of types 7
        // and 9 gives [3, 5, 7, 9]; with no parameters the array has length 2.
        final int[] result = new int[PARAMETERS_STARTING_POSITION + parameterTypeIds.length];
        result[DECLARING_CLASS_TYPE_ID_POSITION] = declaringClassTypeId;
        result[RETURN_TYPE_ID_POSITION] = returnTypeId;
        System.arraycopy(parameterTypeIds, 0, result, PARAMETERS_STARTING_POSITION, parameterTypeIds.length);
        return result;
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public int[] signature() {
        return signature;
    }

    @Override
    public int hashCode() {
        // Combines id, name and signature contents, the same fields equals compares;
        // name.hashCode() needs a non-null name.
        return 31 * (31 * id ^ name.hashCode()) ^ Arrays.hashCode(signature);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals a plain
        // ProfilingMethod.
        if (o == null || getClass() != o.getClass()) return false;
        final ProfilingMethod method = (ProfilingMethod) o;
        return id == method.id && Objects.equals(name, method.name) &&
                Arrays.equals(signature, method.signature);
    }

    @Override
    public String toString() {
        return "ProfilingMethod{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", signature=" + Arrays.toString(signature) +
                '}';
    }
}
