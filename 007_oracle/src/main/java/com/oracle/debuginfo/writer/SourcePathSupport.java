package com.oracle.debuginfo.writer;

/**
 * Where the source files of the image's classes go in the folder of collected sources.
 */
public final class SourcePathSupport {
    private SourcePathSupport() {
    }

    /**
     * The folder for the sources of the classes of {@code javaClass}'s loader: the loader's name,
     * or null for the boot loader and for loaders without a name.
     */
    public static String classLoaderPrefix(Class<?> javaClass) {
        ClassLoader loader = javaClass.getClassLoader();
        // Null for the boot loader; getName also returns null for a loader created without a name.
        return loader == null ? null : loader.getName();
    }
}
