// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen;

/** The names that the runtime of the generated code declares. */
public final class RuntimeConstants {
    public static final String NULL = "$null";
    public static final String UNDEFINED = "$undefined";
    public static final String CLASS_META_SYMBOL = "$classMeta";
    public static final String JS_CLASS_SYMBOL = "$jsClass";
    public static final String GET_CLASS_PROTOTYPE = "$getClassPrototype";
    public static final String RUNTIME_SYMBOL = "$runtime";
    public static final String RUNTIME_HUBS = "$hubs";

    private RuntimeConstants() {
    }

    /** {@code const name = value;} with an annotation before it and a comment after it. */
    public static final class ConstantDeclaration {
        public final String annotation;
        public final String name;
        public final String value;
        public final String comment;

        public ConstantDeclaration(String annotation, String name, String value, String comment) {
            this.annotation = annotation;
            this.name = name;
            this.value = value;
            this.comment = comment;
        }
    }
}
