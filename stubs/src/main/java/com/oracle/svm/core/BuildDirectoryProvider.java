// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

public class BuildDirectoryProvider {
    private final java.nio.file.Path home;

    public BuildDirectoryProvider(java.nio.file.Path home) {
        this.home = home;
    }

    /** The registered provider, else one for the home of the running JDK. */
    public static BuildDirectoryProvider singleton() {
        if (org.graalvm.nativeimage.ImageSingletons.contains(BuildDirectoryProvider.class)) {
            return org.graalvm.nativeimage.ImageSingletons.lookup(BuildDirectoryProvider.class);
        }
        return new BuildDirectoryProvider(java.nio.file.Path.of(System.getProperty("java.home")));
    }

    /** The home folder of the builder's distribution. */
    public java.nio.file.Path getHome() {
        return home;
    }
}
