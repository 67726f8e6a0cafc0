package com.oracle.svm.enterprise.hosted.webimage;

import jdk.graal.compiler.options.EnumOptionKey;

public class EnterpriseWebImageOptions {
    // Checkstyle: allow enum
    /**
     * Binary formats for objects constructed at build-time.
     */

    public enum BinaryFormat {
        /**
         * NONE is the default, so binary constant output is used only when the option is set.
         */
        NONE,
        BIN,
        BASE64,
    }

    /**
     * Determines which binary format is used for objects constructed at build-time.
     */
    public static final EnumOptionKey<BinaryFormat> ConstantBinaryFormat = new EnumOptionKey<>(BinaryFormat.NONE);
    // Checkstyle: disallow enum
}
