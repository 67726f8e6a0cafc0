/*
 * Identifies a method for profiling by an id, a name and one int array holding the declaring class
 * type id, the return type id and then the parameter type ids. Two constructors build it from an
 * AnalysisMethod or a HostedMethod through createSignature, and equals and hashCode compare all
 * three parts, array contents included.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public class ProfilingMethod {
    public static final int DECLARING_CLASS_TYPE_ID_POSITION = 0;
    public static final int RETURN_TYPE_ID_POSITION = 1;
    /**
     * Parameter ids start after the two fixed slots.
     */
    public static final int PARAMETERS_STARTING_POSITION = 2;

    protected final int id;
    protected final String name;

    /**
     * Signature is stored in a single array.
     * The declaring class type id is at `DECLARING_CLASS_TYPE_ID_POSITION`, the return type id at
     * `RETURN_TYPE_ID_POSITION`, and everything from `PARAMETERS_STARTING_POSITION` onwards are the
     * parameter type ids in order.
     */
    protected final int[] signature;

    @Platforms(Platform.HOSTED_ONLY.class)
    public static void registerTypes(Consumer<Class<?>> register) {
        register.accept(ProfilingMethod.class);
    }

    public ProfilingMethod(int id, String name, int[] signature) {
        this.id = id;
        this.name = name;
        this.signature = signature;
    }

    /**
     * The id comes from the wrapped analysis method, while the class, return and parameter ids are
     * hosted type IDs, so this signature need not equal the one built from the same
     * AnalysisMethod.
     */
    public ProfilingMethod(HostedMethod method) {
        this(method.wrapped.getId(),
                method.getName(),
                createSignature(
                        method.getDeclaringClass().getTypeID(),
                        method.getSignature().getReturnType().getTypeID(),
                        parametersFor(method)));
    }

    public ProfilingMethod(AnalysisMethod method) {
        this(method.getId(),
                method.getName(),
                createSignature(
                        method.getDeclaringClass().getId(),
                        method.getSignature().getReturnType().getId(),
                        parametersFor(method)));
    }

    private static int[] parametersFor(AnalysisMethod method) {
        // Passing null to toParameterList leaves out the receiver, so only declared parameters are
        // listed, in order.
        return method.getSignature().toParameterList(null).stream().mapToInt(AnalysisType::getId).toArray();
    }

    private static int[] parametersFor(HostedMethod method) {
        return method.getSignature().toParameterList(null).stream().mapToInt(HostedType::getTypeID).toArray();
    }

    private static int[] createSignature(int declaringClassTypeID, int returnTypeID, int... parameterIDs) {
        // Example: for two parameter ids 7 and 9, the array has length 4 and reads [declaring,
        // return, 7, 9].
        int[] signature = new int[PARAMETERS_STARTING_POSITION + parameterIDs.length];
        signature[DECLARING_CLASS_TYPE_ID_POSITION] = declaringClassTypeID;
        signature[RETURN_TYPE_ID_POSITION] = returnTypeID;
        System.arraycopy(parameterIDs, 0, signature, PARAMETERS_STARTING_POSITION, parameterIDs.length);
        return signature;
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    /**
     * Returns the stored array itself; changing it changes this object's hash and equality.
     */
    public int[] signature() {
        return signature;
    }

    @Override
    public int hashCode() {
        int result = id;
        // Multiplication binds tighter than XOR, so this is (31 * result) ^ hash; with id 1, the
        // first step gives 31 ^ name.hashCode().
        result = 31 * result ^ name.hashCode();
        result = 31 * result ^ Arrays.hashCode(signature);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a plain ProfilingMethod.
        if (o == null || getClass() != o.getClass()) return false;
        ProfilingMethod that = (ProfilingMethod) o;
        return id == that.id &&
                Objects.equals(name, that.name) &&
                Arrays.equals(signature, that.signature);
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
