// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.encoder;

import org.graalvm.nativeimage.ImageSingletons;

/** Encodes the names of classes, packages and modules; by default each name stays as it is. */
public interface SymbolEncoder {

    static SymbolEncoder singleton() {
        return ImageSingletons.lookup(SymbolEncoder.class);
    }

    default Object encodeClass(String arg0) {
        return arg0;
    }

    default Object encodePackage(String arg0) {
        return arg0;
    }

    default Object encodeModule(String arg0) {
        return arg0;
    }

    default String encodeMethod(String methodName, Class<?> clazz) {
        return methodName;
    }
}
