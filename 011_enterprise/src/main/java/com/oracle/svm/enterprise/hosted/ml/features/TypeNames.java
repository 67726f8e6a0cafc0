/*
 * Static 0/1 tests and a depth count over fully qualified type names, so names can be used as
 * numeric features.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import java.util.List;

public class TypeNames {
    private static final String VOID_NAME = "void";

    /**
     * Exact keyword spellings; "void" is tested separately by isVoid.
     */
    private static final List<String> PRIMITIVE_NAMES =
            List.of("byte", "short", "boolean", "char", "int", "long", "float", "double");

    /**
     * Names come from Class.getName, e.g. "java.lang.Integer", so simple names such as "Integer"
     * do not match.
     */
    private static final List<String> BOXED_NAMES =
            List.of(Boolean.class.getName(), Byte.class.getName(), Short.class.getName(), Character.class.getName(),
                    Integer.class.getName(), Long.class.getName(), Float.class.getName(), Double.class.getName());

    /**
     * Each prefix ends in a dot, so "java." does not match "javax.foo"; the "javax." prefix
     * catches it instead.
     */
    private static final List<String> SYSTEM_PACKAGE_PREFIXES =
            List.of("java.", "javax.", "jdk.", "sun.", "com.sun.");

    public static int isVoid(String typeName) {
        return typeName.equals(VOID_NAME) ? 1 : 0;
    }

    public static int isPrimitive(String typeName) {
        return PRIMITIVE_NAMES.contains(typeName) ? 1 : 0;
    }

    public static int isBoxed(String typeName) {
        return BOXED_NAMES.contains(typeName) ? 1 : 0;
    }

    public static int isSystemType(String typeName) {
        for (var prefix : SYSTEM_PACKAGE_PREFIXES) {
            if (typeName.startsWith(prefix)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Counts dot-separated segments, including the simple name: "java.lang.String" gives 3, and a
     * name without dots such as "int" gives 1.
     */
    public static int packageDepth(String typeName) {
        return typeName.split("\\.").length;
    }
}
