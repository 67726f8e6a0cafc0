// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.reflect;

/** Reads the reflection metadata encoded in the image; the builder installs one as an image singleton. */
public interface RuntimeMetadataDecoder {
    /** Every class that has metadata. */
    Class<?>[] parseAllClasses();

    /** What the metadata says of an element of a class. */
    abstract class ElementDescriptor {
        private final Class<?> declaringClass;

        protected ElementDescriptor(Class<?> declaringClass) {
            this.declaringClass = declaringClass;
        }

        public Class<?> getDeclaringClass() {
            return declaringClass;
        }
    }

    final class FieldDescriptor extends ElementDescriptor {
        private final String name;

        public FieldDescriptor(Class<?> declaringClass, String name) {
            super(declaringClass);
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    final class MethodDescriptor extends ElementDescriptor {
        private final String name;
        private final String[] parameterTypeNames;

        public MethodDescriptor(Class<?> declaringClass, String name, String[] parameterTypeNames) {
            super(declaringClass);
            this.name = name;
            this.parameterTypeNames = parameterTypeNames;
        }

        public String getName() {
            return name;
        }

        public String[] getParameterTypeNames() {
            return parameterTypeNames;
        }
    }

    final class ConstructorDescriptor extends ElementDescriptor {
        private final String[] parameterTypeNames;

        public ConstructorDescriptor(Class<?> declaringClass, String[] parameterTypeNames) {
            super(declaringClass);
            this.parameterTypeNames = parameterTypeNames;
        }

        public String[] getParameterTypeNames() {
            return parameterTypeNames;
        }
    }
}
