// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.encoder;

public interface SymbolEncoder {

    static SymbolEncoder singleton() {
        return null;
    }

    default Object encodeClass(String arg0) {
        return null;
    }

    default Object encodePackage(String arg0) {
        return null;
    }

    default Object encodeModule(String arg0) {
        return null;
    }
}
