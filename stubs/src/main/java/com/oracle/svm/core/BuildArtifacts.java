// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

/** The files a build produces, by kind. */
public class BuildArtifacts {
    public enum ArtifactType {
        BUILD_INFO,
        DEBUG_INFO,
        EXECUTABLE
    }

    private static final BuildArtifacts SINGLETON = new BuildArtifacts();

    private final java.util.Map<ArtifactType, java.util.List<java.nio.file.Path>> artifacts = new java.util.EnumMap<>(ArtifactType.class);

    public static BuildArtifacts singleton() {
        return SINGLETON;
    }

    public void add(ArtifactType type, java.nio.file.Path artifact) {
        artifacts.computeIfAbsent(type, t -> new java.util.ArrayList<>()).add(artifact);
    }
}
