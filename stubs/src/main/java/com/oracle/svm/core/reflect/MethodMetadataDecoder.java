// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.reflect;

/** Reads the metadata of the image's methods; the builder installs one as an image singleton. */
public interface MethodMetadataDecoder {
    /** Every method reachable in the image. */
    MethodDescriptor[] getAllReachableMethods();

    /** A method by its declaring class, name and parameter types. */
    final class MethodDescriptor {
        private final Class<?> declaringClass;
        private final String name;
        private final Class<?>[] parameterTypes;

        public MethodDescriptor(Class<?> declaringClass, String name, Class<?>[] parameterTypes) {
            this.declaringClass = declaringClass;
            this.name = name;
            this.parameterTypes = parameterTypes;
        }

        public Class<?> getDeclaringClass() {
            return declaringClass;
        }

        public String getName() {
            return name;
        }

        public Class<?>[] getParameterTypes() {
            return parameterTypes;
        }
    }
}
