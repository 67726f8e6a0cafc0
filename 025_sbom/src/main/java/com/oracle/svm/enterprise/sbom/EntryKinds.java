package com.oracle.svm.enterprise.sbom;

import java.util.List;

/**
 * The kinds of the type entries in an SBOM.
 */
final class EntryKinds {
    static final String CLASS = "class";
    static final String INTERFACE = "interface";
    static final String RECORD = "record";
    static final String ENUM = "enum";
    static final String ANNOTATION = "annotation";

    /** The order in which the kinds are listed. */
    static final class Ordering {
        static List<String> names() {
            // A new immutable list is returned on each call.
            return List.of(CLASS, INTERFACE, RECORD, ENUM, ANNOTATION);
        }
    }

    static String of(Class<?> cls) {
        // Annotation types are also interfaces, so they must be tested first. Records and enums
        // are tested before falling back to the class kind.
        if (cls.isAnnotation()) {
            return ANNOTATION;
        } else if (cls.isInterface()) {
            return INTERFACE;
        } else if (cls.isRecord()) {
            return RECORD;
        } else if (cls.isEnum()) {
            return ENUM;
        }
        return CLASS;
    }
}
