// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

public class NativeImageClassLoaderSupport {

    /**
     * No exports are added in this stub.
     */
    public void propagateQualifiedExports(String arg0, String arg1) {
    }

    private com.oracle.svm.shared.option.LocatableMultiOptionValue.ValueWithOrigin<String> preserveAllOrigin;
    private com.oracle.svm.shared.option.LocatableMultiOptionValue.ValueWithOrigin<String> preserveClassPathOrigin;

    /** Where -H:Preserve=all was given, if it was. */
    public java.util.Optional<com.oracle.svm.shared.option.LocatableMultiOptionValue.ValueWithOrigin<?>> preserveAllOrigin() {
        return java.util.Optional.ofNullable(preserveAllOrigin);
    }

    /** Where the whole class path was preserved, if it was. */
    public java.util.Optional<com.oracle.svm.shared.option.LocatableMultiOptionValue.ValueWithOrigin<?>> preserveClassPathOrigin() {
        return java.util.Optional.ofNullable(preserveClassPathOrigin);
    }

    /**
     * This finder finds no modules.
     */
    private final java.lang.module.ModuleFinder modulePathsFinder = java.lang.module.ModuleFinder.of();

    public java.lang.module.ModuleFinder getModulePathsFinder() {
        return modulePathsFinder;
    }
}
