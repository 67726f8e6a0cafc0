/*
 * Enumerates three build flavours, each with a name suffix and an int code, and maps names to
 * constants in two ways.
 */
package com.oracle.svm.enterprise.gc.g1;

public enum VmBuildType {
    Product("", 0),
    FastDebug("-fastdebug", 1),
    Debug("-debug", 2);

    private final String suffix;
    private final int code;

    public static VmBuildType fromEnumName(String enumName) {
        // Needs the exact constant name, such as FastDebug; Enum.valueOf throws
        // IllegalArgumentException for anything else.
        return Enum.valueOf(VmBuildType.class, enumName);
    }

    VmBuildType(String suffix, int code) {
        this.suffix = suffix;
        this.code = code;
    }

    public String getSuffix() {
        return this.suffix;
    }

    public int getCode() {
        return this.code;
    }

    public static VmBuildType fromLowercaseName(String lowercaseName) {
        switch (lowercaseName) {
            case "product":
                return VmBuildType.Product;
            case "fastdebug":
                return VmBuildType.FastDebug;
            case "debug":
                return VmBuildType.Debug;
            default:
                // Unlike fromEnumName, an unknown name yields null rather than an exception, so
                // callers must check the result.
                return null;
        }
    }
}
