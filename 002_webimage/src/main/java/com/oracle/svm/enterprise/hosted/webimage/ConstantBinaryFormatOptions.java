/*
 * Declares the enum-valued option that chooses how build-time objects are encoded; it defaults to
 * NONE.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import jdk.graal.compiler.options.EnumOptionKey;

public class ConstantBinaryFormatOptions {
    public enum BinaryFormat {
        NONE,
        BIN,
        BASE64;

        /**
         * Enum.valueOf is case-sensitive. It throws IllegalArgumentException for a name that
         * matches no constant and NullPointerException for null.
         */
        public static BinaryFormat fromString(String name) {
            return valueOf(BinaryFormat.class, name);
        }
    }

    //@formatter:off
    public static final EnumOptionKey<BinaryFormat> CONSTANT_BINARY_FORMAT = new EnumOptionKey<>(BinaryFormat.NONE);
    //@formatter:on

}
