// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.function;

/** A function pointer to an entry point, named by its class, method name and parameter types. */
public final class CEntryPointLiteral<T extends CFunctionPointer> {
    private final Class<?> definingClass;
    private final String methodName;
    private final Class<?>[] parameterTypes;

    private CEntryPointLiteral(Class<?> definingClass, String methodName, Class<?>[] parameterTypes) {
        this.definingClass = definingClass;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
    }

    public static <T extends CFunctionPointer> CEntryPointLiteral<T> create(Class<?> definingClass, String methodName, Class<?>... parameterTypes) {
        return new CEntryPointLiteral<>(definingClass, methodName, parameterTypes);
    }

    /** The address of the entry point, which exists only in a built image. */
    public T getFunctionPointer() {
        throw new UnsupportedOperationException("the entry point " + definingClass.getName() + "." + methodName + " has an address only in a built image");
    }
}
