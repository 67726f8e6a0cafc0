// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

public class SubstrateUtil {
    /** The name of the host's architecture, as the builder names it. */
    public static String getArchitectureName() {
        String arch = System.getProperty("os.arch");
        return arch.equals("x86_64") ? "amd64" : arch;
    }

    /** Whether the code runs in the builder: the stand-ins run in the builder's JVM. */
    public static boolean HOSTED = true;

    /** Whether the image is the compiler's own library; this stand-in builds applications only. */
    public static boolean isBuildingLibgraal() {
        return false;
    }

    /** Views obj as toType; the builder folds this for a substitution and the class it targets. */
    /** The primitive class of a box class, a primitive class itself, else the default. */
    public static Class<?> toUnboxedClassWithDefault(Class<?> clazz, Class<?> defaultClass) {
        Class<?> unboxed = java.lang.invoke.MethodType.methodType(clazz).unwrap().returnType();
        return unboxed.isPrimitive() ? unboxed : defaultClass;
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object obj, Class<T> toType) {
        return (T) obj;
    }

    public static boolean isPowerOf2(long value) {
        return value > 0 && (value & (value - 1)) == 0;
    }
}
