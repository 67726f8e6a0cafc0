package com.oracle.svm.enterprise.hosted.obfuscation;

import com.oracle.svm.hosted.ImageClassLoader;

import java.util.Optional;

final class ObfuscationUtils {

    /**
     * Holds a type and its array depth. For example, {@code [[[Ljava.lang.String;} would be stored as
     * {@code java.lang.String} and array depth {@code 3}.
     *
     * @param strippedName the type name without array notation
     * @param depth        the depth of the array, 0 if not an array
     */
    record TypeWithArrayDepth(String strippedName, int depth) {
        private static final char ARRAY_INDICATOR = '[';

        static TypeWithArrayDepth create(String className) {
            return createWithCheck(className).orElseThrow();
        }

        static Optional<TypeWithArrayDepth> createWithCheck(String className) {
            // Counts leading brackets: for "[[Lfoo.Bar;" depth is 2 and the name starts after the
            // L at index 3.
            if (className.startsWith(String.valueOf(ARRAY_INDICATOR))) {
                int arrayDepth = 1;
                for (int i = 1; i < className.length(); i++) {
                    if (className.charAt(i) != ARRAY_INDICATOR) {
                        break;
                    }
                    arrayDepth++;
                }
                // determine where the substring that is just the class begins
                int classNameStart = arrayDepth + 1;
                // A name with no characters after the bracket and type marker cannot hold a class
                // name.
                if (className.length() <= classNameStart) {
                    // ends with something like "[[[;" - cannot parse further
                    return Optional.empty();
                }
                // Drops the leading type marker and the trailing semicolon; a primitive array like
                // "[I" gives an empty name.
                return Optional.of(new TypeWithArrayDepth(className.substring(arrayDepth + 1, className.length() - 1), arrayDepth));
            } else {
                return Optional.of(new TypeWithArrayDepth(className, 0));
            }
        }

        boolean isArrayType() {
            return depth > 0;
        }
    }

    /**
     * Example: "a.b.C" gives "a.b"; a name without a dot has no package and yields empty.
     */
    static Optional<String> getPackageName(String className) {
        int pos = className.lastIndexOf('.');
        return pos >= 0
                ? Optional.of(className.substring(0, pos))
                : Optional.empty();
    }

    static boolean isArrayType(String className) {
        return className.startsWith("[");
    }

    static boolean isPrimitiveType(String className) {
        return ImageClassLoader.forPrimitive(className) != null;
    }

    /**
     * Checks only the last character against the primitive descriptor letters, so "[[I" is true
     * while "[Ljava.lang.String;" ends in ';' and is false.
     */
    static boolean isPrimitiveTypeArray(String className) {
        if (className == null) {
            return false;
        }
        if (isArrayType(className)) {
            String primitiveTypesDescriptors = "ZBCDFIJS";
            char lastChar = className.charAt(className.length() - 1);
            return primitiveTypesDescriptors.indexOf(lastChar) != -1;
        }
        return false;
    }
}
