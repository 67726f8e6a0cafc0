package com.oracle.svm.enterprise.sbom;

/**
 * Names of classes as the SBOM lists them.
 */
final class ClassNames {
    /** The name as Java source writes it, with {@code $} for nested classes. */
    static String javaName(Class<?> cls) {
        // For arrays this gives forms like "java.lang.String[]", unlike Class.getName.
        return cls.getTypeName();
    }
}
