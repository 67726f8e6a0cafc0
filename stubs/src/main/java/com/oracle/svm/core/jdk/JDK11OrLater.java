// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jdk;

import java.util.function.BooleanSupplier;

/** Holds when the image is built for JDK 11 or later. */
public class JDK11OrLater implements BooleanSupplier {
    @Override
    public boolean getAsBoolean() {
        return Runtime.version().feature() >= 11;
    }
}
