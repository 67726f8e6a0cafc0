/*
 * Holds one boolean option key, CrashAtIsFatal, whose default value is false.
 */
package com.oracle.svm.graal.hotspot.libgraal;

import jdk.graal.compiler.options.OptionKey;

public class LibGraalFeature {

    public static class Options {
        public static final OptionKey<Boolean> CrashAtIsFatal = new OptionKey<>(false);
    }
}
