/*
 * Classifies a type name string as numeric 0 or 1 flags, plus a dot-segment count, so that each
 * can serve directly as a model input.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import java.util.List;

public class TypeEncoder {

    private static final String voidId = "void";
    private static final List<String> primitiveTypeIds = List.of("byte", "short", "boolean", "char", "int", "long", "float", "double");
    /**
     * Built from Class.getName, so entries are fully qualified. For example, "java.lang.Integer"
     * matches, while "Integer" gives 0.
     */
    private static final List<String> primitiveWrappersIds = List.of(Boolean.class.getName(), Byte.class.getName(), Short.class.getName(), Character.class.getName(), Integer.class.getName(), Long.class.getName(), Float.class.getName(), Double.class.getName());
    /**
     * Each prefix ends with a dot, so "javax.swing.JList" matches "javax." while
     * "javafx.scene.Node" matches no prefix.
     */
    private static final List<String> jdkPrefixes = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.");

    /**
     * A null name throws a NullPointerException here, as it does in the other checks.
     */
    public static int isVoid(String typeName) {
        return typeName.equals(voidId) ? 1 : 0;
    }

    public static int isPrimitive(String typeName) {
        return primitiveTypeIds.contains(typeName) ? 1 : 0;
    }

    public static int isPrimitiveWrapper(String typeName) {
        return primitiveWrappersIds.contains(typeName) ? 1 : 0;
    }

    public static int isFromJdk(String typeName) {
        for (String prefix : jdkPrefixes) {
            if (typeName.startsWith(prefix)) {
                return 1;
            }
        }
        return 0;
    }

    public static int hierarchyDepth(String typeName) {
        // Counts the dot-separated segments. For example, "java.util.List" gives 3 and "int" gives
        // 1.
        return typeName.split("\\.").length;
    }
}
